package com.aldenor;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourMLXml;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: the content stand-in with the sample content, the app pointed at it through its
 * setting, the sample documents, and waiting for background work.
 */
public final class SampleContent {

    private SampleContent() {
    }

    /** Starts the stand-in, points the app's setting at it and checks the server. */
    public static ContentServer startServer() throws Exception {
        ContentServer server = new ContentServer(ContentServer.SAMPLE_CONTENT).start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ServerManager.PREFERENCE_SERVER_URI, server.getUri()).commit();
        assertTrue(ServerManager.getInstance().checkServer(app) != null);
        return server;
    }

    /** Cancels the singleton's tasks and drops it, so that each test starts from a new one. */
    public static void resetDownloadManager() throws Exception {
        DownloadManager.getInstance().cancelDownloadAssetTask();
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Downloads the sample tour, which also saves it, as the start does. */
    public static Tour downloadSampleTour() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Tour tour = document(Tour.class, "tour.xml");
        final int[] done = {0};
        DownloadManager.getInstance().downloadTourAssets(app, tour, new DataFilesPersistence(app), new DownloadAssetHandler() {
            @Override
            public void onDownloadedAllAssets() {
                done[0]++;
            }
        });
        await(() -> done[0] > 0);
        return tour;
    }

    public static <T> T document(Class<T> type, String name) throws Exception {
        return TourMLXml.read(type, new File(ContentServer.SAMPLE_CONTENT, name));
    }

    public static Tour tour(String xml) throws Exception {
        return TourMLXml.read(Tour.class, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public static byte[] media(String name) throws Exception {
        return Files.readAllBytes(new File(ContentServer.SAMPLE_CONTENT, "media/" + name).toPath());
    }

    /** Waits until the condition holds, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
