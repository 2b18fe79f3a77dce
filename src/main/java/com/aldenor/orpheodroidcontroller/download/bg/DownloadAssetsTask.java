/*
 * Downloads queued assets on a background thread in queue order, writing each source under the
 * assets folder and unzipping zip-format sources. doInBackground peeks the head and hands it to
 * launchDownloadAsset, which calls downloadSource for each source and then removes the entry.
 * Progress, completion, failure and cancel go to the handler, mostly from the background thread. A
 * shared cancel flag, set by cancelDownload or when a loop finds the thread control cancelled,
 * stops the byte loop, then the source loop, then the queue loop. A file already on disk is
 * resumed by appending.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.os.AsyncTask;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.tourml.ThreadControl;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Source;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.PriorityQueue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadAssetsTask extends AsyncTask<String, Integer, Object> {

    //region Private fields
    private static final String TAG = "DownloadAssetTask";
    /**
     * Only read by isPause.
     */
    private boolean pause=false;
    /**
     * Set by cancelDownload or by any loop that sees the thread control cancelled; once set,
     * doInBackground returns false.
     */
    private boolean cancel=false;
    /**
     * Set when a source's format contains "zip" and cleared after that source is extracted.
     */
    private boolean extractNeeded = false;
    private int bufferSize = 1024;
    private int downloadAssetProgress = 0;
    private File destination;
    private String destinationAssetsPath;
    private String destinationZipsPath;
    /**
     * Set only when a source failed and no cancel happened; onPostExecute hands it to the handler.
     */
    private Exception error;
    private IDataPersistence dataPersistence;
    private DownloadAssetHandler handler;
    private ThreadControl tControl;
    PriorityQueue<DownloadAsset> priorityQueue;
    boolean allAssetsDownloaded = true;
    boolean success = true;
    /**
     * Set by downloadSource when the file on disk already has the full size.
     */
    boolean handlerCalled = false;

    //endregion

    //region Constructors

    public DownloadAssetsTask(String destinationAssetsPath,String destinationZipsPath,PriorityQueue<DownloadAsset> priorityQueue,IDataPersistence dataPersistence, DownloadAssetHandler handler) {
        // The queue is kept by reference, so removals here also empty the caller's queue.
        this.priorityQueue = priorityQueue;
        tControl = new ThreadControl();
        cancel = false;
        this.dataPersistence = dataPersistence;
        this.handler = handler;
        this.destinationAssetsPath = destinationAssetsPath;
        this.destinationZipsPath = destinationZipsPath;
    }

    public PriorityQueue<DownloadAsset> getPriorityQueue() {
        return priorityQueue;
    }

    //endregion

    //region Override
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground and creates both folders if they are absent.
        File destinationAssets = new File(destinationAssetsPath+"/");
        if (!destinationAssets.exists()) destinationAssets.mkdirs();
        File destinationZips = new File(destinationZipsPath+"/");
        if (!destinationZips.exists()) destinationZips.mkdirs();



    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

    }
    @Override
    protected Object doInBackground(String... param) {
        allAssetsDownloaded = true;
        // The head is peeked, not polled. An entry leaves the queue only once it is processed, so
        // on cancel the unfinished entries stay in the queue that cancelDownload returns. A
        // NOT_REQUIRED head means only entries that are not required are left, and they stay queued.
        while (!this.priorityQueue.isEmpty() && !cancel) {
            DownloadAsset downloadAsset = priorityQueue.peek();
            if(!downloadAsset.getPriority().equals(AssetPriority.NOT_REQUIRED)){
                Log.d("DAT-","asset is somehow required id = "+downloadAsset.getAsset().getId());
                launchDownloadAsset(downloadAsset);
            }
            else break;

        }

        // A cancelled run returns false and sets no error, so no failure is reported.
        if(cancel)return false;

        if(!allAssetsDownloaded) error = new Exception("Some assets have failed to download");

        return null;
    }



    /**
     * Removes the entry at the end. It returns early and leaves the entry queued only when the
     * thread control is found cancelled before a source starts.
     */
    private Object launchDownloadAsset(DownloadAsset downloadAsset) {
        handlerCalled = false;

        // An entry already DOWNLOADED, or an asset with no source list, is reported at 100 with no
        // transfer.
        if(downloadAsset.getDlState() == DLState.DOWNLOADED || downloadAsset.getAsset().getSourceList() == null){
            Log.e("Sys-","DL STATE = DOWNLOADED or source = null");
            downloadAsset.setProgress(100);
            handler.onDownloadedAsset(downloadAsset);
            handler.onDownloadingAsset(downloadAsset);
        }
        else{
            if(tControl.isCancelled()) {
                cancel = true;
                return null;
            }

            for(  Source source : downloadAsset.getAsset().getSourceList()){
                if(tControl.isCancelled()) {
                    cancel = true;
                    return null;
                }
                String uri = source.getUri();
                // A URI ending in "/media/intro.mp3" gives "intro.mp3", which names both the local
                // file and the saved source record.
                String fileName = uri.substring(uri.lastIndexOf('/') + 1, uri.length());

                SourceDB sourceDB = new SourceDB(uri,fileName,destinationAssetsPath+"/"+fileName,source.getFilesize());
                try {
                    success = downloadSource(source,fileName,downloadAsset);
                    // The asset was already reported and removed, so the callbacks below are
                    // skipped for this source and the remaining sources are still handled.
                    if(handlerCalled) {
                        handlerCalled = false;
                        continue;
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    success = false;
                }
                // A failed source marks the run failed, but the remaining sources and entries
                // still download.
                if(!success)allAssetsDownloaded = false;
                if(success && !tControl.isCancelled()) {
                    dataPersistence.saveSource(sourceDB,null);
                    Log.d("DAT-","doInBackground - onDownloaded asset  id = "+downloadAsset.getAsset().getId());
                    handler.onDownloadedAsset(downloadAsset);
                }

            }
        }
        // If downloadSource already removed the entry, this remove finds nothing.
        priorityQueue.remove(downloadAsset);

        return null;
    }



    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if(error!=null)handler.onFailureDownload(error);

    }

    //endregion


    //region Method
    public boolean downloadSource(Source source,String filename, DownloadAsset downloadAsset)throws IOException {
        // Returns true once the file is complete and any extraction has succeeded. It returns
        // false on cancel or failed extraction, and throws IOException on connection or file
        // errors.
        int totalSizeDownload = source.getFilesize();
        int file_length = 0;

        String destinationPath = destinationAssetsPath+"/"+filename;

        String uri = source.getUri();
        // The server URI stored in persistence is replaced with the server currently checked by
        // ServerManager.
        uri = uri.replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri());
        URL url = new URL(uri);

        destination = new File(destinationPath);

        // A file on disk of exactly the expected size is treated as done: it is reported, dequeued
        // and flagged, with no connection made.
        if(destination.exists()){
            Log.e("Sys-","ALREADY EXIST destination size = " + destination.length());
            file_length = ((int) destination.length());
            if(file_length == totalSizeDownload) {
                Log.e("Sys-","DOWNLOADED");
                downloadAsset.setProgress(100);
                handler.onDownloadedAsset(downloadAsset);
                handler.onDownloadingAsset(downloadAsset);
                this.priorityQueue.remove(downloadAsset);
                handlerCalled = true;
                return true;
            }
        }

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();

        Log.e("Sys-", "source uri = " + source.getUri()+" PRIORITY = " + downloadAsset.getPriority());

        if(source.getFormat().contains("zip"))extractNeeded = true;

        // download the file
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

        // Opens in append mode when part of the file exists, so new bytes follow the old ones.
        FileOutputStream fos = new FileOutputStream(destinationPath, file_length !=0);
        BufferedOutputStream bout = new BufferedOutputStream(fos, bufferSize);

        byte[] data = new byte[bufferSize];
        int x;

        downloadAsset.setDlState(DLState.DOWNLOADING);


        // For example, file_length 2500 with bufferSize 1024 skips 1024, then 1024, then 452.
        skipBytesAlreadyDownloaded(file_length, in);

        // Progress is a share of the expected size: 1536 of 2048 bytes gives 75.
        while ((x = in.read(data, 0, bufferSize)) >= 0) {
            bout.write(data, 0, x);
            file_length += x;
            downloadAsset.setProgress((int)((float)file_length /totalSizeDownload*100));
            handler.onDownloadingAsset(downloadAsset);

            // The partial file stays on disk, so a later call appends to it.
            if(tControl.isCancelled()){
                downloadAsset.setDlState(DLState.PAUSED);
                cancel = true;
                bout.close();
                in.close();
                connection.disconnect();
                return false;
            }
        }

        bout.flush();
        bout.close();
        in.close();
        Log.d("Sys-","final file length = "+destination.length());
        connection.disconnect();

        boolean extractSuccess = true;
        // Extraction reads the downloaded file back from the assets folder, and the state becomes
        // DOWNLOADED only if it succeeds.
        if (extractNeeded) {
            extractSuccess =  unzipPack(destinationZipsPath + filename + "/", destinationAssetsPath + "/" + filename);
            Log.d("Sys-","extract sucess = "+extractSuccess);
            extractNeeded = false;
        }

        if(extractSuccess){
            downloadAsset.setDlState(DLState.DOWNLOADED);
        }

        return cancel ? false: extractSuccess;
    }



    /**
     * The whole file is requested again, so the bytes already on disk are read and discarded in
     * bufferSize steps before writing resumes.
     */
    private void skipBytesAlreadyDownloaded(int file_length, BufferedInputStream in) {
        if(file_length > 0){//then skip bytes already downloaded
            int i = 0;
            while(i < file_length){
                if(file_length - i < bufferSize){
                    long toSkip = file_length - i;
                    skipBytes(toSkip,in);
                    return;
                }
                skipBytes(bufferSize,in);
                i += bufferSize;
            }
        }
    }

    /**
     * skip() may skip fewer bytes than asked, so the remainder is retried until the end of the
     * stream, where skip() returns 0.
     */
    private void skipBytes(long dif,BufferedInputStream in) {
        try {
            long res = in.skip(dif);
            if(res > 0 && res != dif){
                skipBytes(dif - res,in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extracts each file entry under extractFolder, creating parent folders, and returns false on
     * any IOException.
     */
    private boolean unzipPack(String extractFolder, String zipFile) {

        new File(extractFolder).mkdir();
        boolean success = false;
        try
        {
            InputStream stream = new FileInputStream(zipFile);
            int size;
            byte[] buf = new byte[16 * 1024];
            String extractRoot = new File(extractFolder).getCanonicalPath() + File.separator;

            ZipInputStream zis = new ZipInputStream(stream);
            ZipEntry entry = zis.getNextEntry();
            while(entry != null)
            {
                if(!entry.isDirectory())
                {
                    String name = entry.getName();
                    File outputFile = new File(extractFolder + name);
                        String outputPath = outputFile.getCanonicalPath();
                        // skip entries that would be written outside the extract folder
                        if (!outputPath.startsWith(extractRoot)) {
                            entry = zis.getNextEntry();
                            continue;
                        }
                        // The canonical path is split at its last slash, so the folder can be
                        // created before the file.
                        name = outputPath.substring(outputPath.lastIndexOf("/") + 1);
                        outputPath = outputPath.substring(0, outputPath.lastIndexOf("/"));

                        File outputDir = new File(outputPath);
                        outputDir.mkdirs();

                        File extractedFile = new File(outputPath, name);
                        extractedFile.createNewFile();
                        FileOutputStream out = new FileOutputStream(extractedFile);
                        Log.e("DEBUG", "Unzipping: " + extractedFile.getCanonicalPath());


                        // read returns -1 at the end of the current entry, after which
                        // getNextEntry moves on.
                        while ((size = zis.read(buf)) > 0)
                        {
                            out.write(buf, 0, size);
                        }
                        out.close();

                }
                else{
                    File newDir = new File(extractFolder+ entry.getName());
                    newDir.mkdir();
                }
                entry = zis.getNextEntry();
            }
            stream.close();
            success = true;
        }
        catch(IOException ex)
        {
            success = false;
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Notifies the handler on the caller's thread and returns the queue with the entries not yet
     * removed.
     */
    public PriorityQueue<DownloadAsset> cancelDownload() {
        tControl.cancel();
        cancel = true;
        handler.onCancelDownload();
        return priorityQueue;
    }

    //endregion


    public boolean isPause() {
        return pause;
    }

    public void pause() {
        pause = true;
        tControl.pause();
    }
    public void stop() {
        // Unlike cancelDownload, no handler call is made and the cancel flag is set only once a
        // loop notices the cancel.
        tControl.cancel();
    }

    public void resume() {
        pause=false;
        tControl.resume();
    }
}
