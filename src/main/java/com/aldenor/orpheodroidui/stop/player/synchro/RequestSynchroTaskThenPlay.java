/*
 * Runs two steps. doInBackground, on a worker thread, asks an NTP server for the clock offset and
 * fetches the video's start time, storing them in ntpOffset and videoStart. onPostExecute, on the
 * main thread, finds the stop and its audio asset, loads the asset's local file through the
 * persistence layer and starts playing at the matching position. The stopped flag is shared with
 * stopProcessing: once it is set, a later onPostExecute plays nothing.
 */
package com.aldenor.orpheodroidui.stop.player.synchro;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.stop.player.MediaController;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.util.Scanner;

/**
 * Plays the audio of the activity's stop in step with a video that runs elsewhere: reads the time
 * from the NTP server ("host" or "host:port"), the video's start from urlStartVideo (plain text,
 * ms since the epoch on the NTP clock), then plays the stop's audio_media from now - start, on
 * the given player or, when there is none, on a player of its own.
 */
public class RequestSynchroTaskThenPlay extends AsyncTask<Void, Void, Boolean> {

    /**
     * The standard NTP port, used when ntpServer gives no ":port" part.
     */
    private static final int NTP_PORT = 123;
    /**
     * Milliseconds the NTP query may wait for a reply.
     */
    private static final int TIMEOUT = 5000;

    private final Activity activity;
    private final IDataPersistence dataPersistence;
    private final Tour tour;
    private final String ntpServer;
    private final String urlStartVideo;
    private final MediaController mediaController;
    /**
     * Not final: when no player is passed in, onSuccessLoadSource creates one and keeps it here so
     * stopProcessing can stop it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Milliseconds to add to the local clock to get NTP time.
     */
    private long ntpOffset;
    private long videoStart;
    /**
     * Set by stopProcessing and checked in onPostExecute.
     */
    private boolean stopped = false;

    public RequestSynchroTaskThenPlay(Activity activity, IDataPersistence dataPersistence, Tour tour, String ntpServer,
                                      String urlStartVideo, MediaPlayer mediaPlayer, MediaController mediaController) {
        this.activity = activity;
        this.dataPersistence = dataPersistence;
        this.tour = tour;
        this.ntpServer = ntpServer;
        this.urlStartVideo = urlStartVideo;
        this.mediaPlayer = mediaPlayer;
        this.mediaController = mediaController;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // "host" gives one element and "host:port" gives two, and the ternary below chooses the
        // port from that.
        String[] hostPort = ntpServer.split(":");
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(TIMEOUT);
        try {
            TimeInfo time = client.getTime(InetAddress.getByName(hostPort[0]),
                    hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : NTP_PORT);
            time.computeDetails();
            // getOffset is null when computeDetails could not work out an offset; the local clock
            // is then used unchanged.
            ntpOffset = time.getOffset() != null ? time.getOffset() : 0;

            // Replaces the stored server prefix with the URI of the server ServerManager checked,
            // so the start time is read from that server.
            String uri = urlStartVideo.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri());
            try (InputStream in = new URL(uri).openStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // Only the first whitespace-separated token is parsed; an empty or non-numeric
                // body throws and lands in the catch below.
                videoStart = Long.parseLong(scanner.next().trim());
            }
            return true;
        } catch (Exception e) {
            // Any failure of either request returns false, and onPostExecute then does nothing.
            Log.e("SYNC-", "Synchro failed", e);
            return false;
        } finally {
            // Runs on success and on failure, so the UDP socket is always closed.
            client.close();
        }
    }

    @Override
    protected void onPostExecute(Boolean synchronised) {
        // Plays nothing if synchronisation failed or stopProcessing ran while the task was in the
        // background.
        if (!synchronised || stopped) return;
        Stop stop = null;
        // Looks up the stop by the same "stop" intent extra that StopActivity reads; if several
        // stops share the id, the last one wins.
        for (Stop candidate : tour.getStopList()) {
            if (candidate.getId().equals(activity.getIntent().getStringExtra("stop"))) stop = candidate;
        }
        Asset audio = TourMLManager.getInstance().getAsset(tour, stop, "audio_media");
        if (audio == null) return;
        // Plays only the first source of the asset.
        dataPersistence.getSourceByUri(audio.getSourceList().get(0).getUri(), new PersistenceHandler() {
            @Override
            public void onSuccessLoadSource(SourceDB source) {
                try {
                    if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(source.getFilePath());
                    mediaPlayer.prepare();
                    // Seeks to the time that has passed since the video started, on the NTP clock:
                    // with a local time of 1000000, an offset of 200 and a start of 990000, it
                    // seeks to 10200 ms.
                    mediaPlayer.seekTo((int) (System.currentTimeMillis() + ntpOffset - videoStart));
                    mediaPlayer.start();
                    // The spinner is hidden only after start succeeds; if setup throws, it stays
                    // visible.
                    mediaController.getProgressBar().setVisibility(View.GONE);
                } catch (Exception e) {
                    // Playback errors are only logged; the caller gets no callback.
                    Log.e("SYNC-", "Could not play " + source.getFilePath(), e);
                }
            }
        });
    }

    /**
     * Stops the synchronised playback, or keeps it from starting.
     */
    public void stopProcessing() {
        // The flag is set first so that an onPostExecute still waiting to run returns early.
        stopped = true;
        // Null when no player was passed in and playback has not started yet.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }
}
