/*
 * Runs background downloads of tour media. A pluggable download process fills one shared priority
 * queue with the assets for a tour, a stop, an application or a single asset, and an AsyncTask
 * drains that queue into an assets folder and a zips folder under the app's external files
 * directory. Each request stores the caller's handler in a per-group map, resets the shared
 * counters and starts a task. The task reports to one global handler, which routes each callback
 * to the registered handlers by group type and group id. The process type must be set before a
 * request, because it picks which strategy sorts the assets.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * This class manages the downloads at BackGround Level. It's a Singleton class whose instance is obtained with the DownloadManager.getInstance() method.
 * It manages the download of assets into two folders: one for zip files and one for the multimedia files of the assets. The downloading
 * of these files depends on the downloadProcessType of the manager. Inside it uses an AsyncTask to manage the downloads through the DownloadAssetsTask class.
 * DownloadProcessType is an enum of the different process types (PROGRESSIVE, COMPLETE...) and DownloadAssetHandler is an interface that gets notified
 * of the download progress.
 */

public class DownloadManager
{
    /**
     * Tag prefix for the log calls that use it; the routing code logs under its own literal tag
     * instead.
     */
    private final String      TAG= "Sys-";
    /**
     * Strategy that decides which assets go into priorityAssets and returns how many must be
     * fetched; setDownloadProcessType replaces it.
     */
    private DownloadProcess   downloadProcess;
    //
    // The singleton.
    private static DownloadManager instance= null;
    //
    // For the download process.
    private PriorityQueue<DownloadAsset> priorityAssets = new PriorityQueue<>();

    /**
     * Single handler given to every task; it fans callbacks out to the four per-group maps below,
     * so tasks never see the caller's handlers directly.
     */
    private DownloadAssetHandler globalDownloadAssetHandler;
    // The caller's handler of the last started task, which hears failures and cancels.
    private DownloadAssetHandler currentDownloadAssetHandler;

    /**
     * One counter shared by all groups and reset to 0 by each request, so the totals only track
     * the most recent request.
     */
    private int                  numberOfCurrentAssetsDownloaded = 0;
    /**
     * Count returned by the download process for the latest request; completion is detected by
     * equality with the counter above.
     */
    private int                  totalRequiredAssetToDownload = 0;

    /**
     * Only ever appended to here, so it holds every task started since the manager was created.
     */
    private List<DownloadAssetsTask> downloadAssetsTasks = new ArrayList<>();

    /**
     * Kept in line with downloadProcess, which the constructor also builds as a complete process.
     */
    private DownloadProcessType  downloadProcessType = DownloadProcessType.COMPLETE;
    //
    // The hashmaps to save each asset, stop, tour and application with its corresponding handler

    HashMap<Asset, DownloadAssetHandler> assetDownloadAssetHandlerHashMap;
    /**
     * HashMap.put replaces the handler for an equal key, so a repeated request for the same tour,
     * stop, asset or application keeps only its newest handler.
     */
    HashMap<Stop, DownloadAssetHandler> stopDownloadAssetHandlerHashMap;
    HashMap<Tour, DownloadAssetHandler> tourDownloadAssetHandlerHashMap;
    HashMap<Application, DownloadAssetHandler> applicationDownloadAssetHandlerHashMap;
    /**
     * DownloadManager default constructor.
     */
    private DownloadManager ()
    {
        // All strategies are built over the same priorityAssets instance, so what a strategy sorts
        // is exactly what startDownloadAssetsTask later hands to the task.
        this.downloadProcess = new CompleteDownloadProcess(this.priorityAssets);
        this.assetDownloadAssetHandlerHashMap = new HashMap<>();
        this.stopDownloadAssetHandlerHashMap  = new HashMap<>();
        this.tourDownloadAssetHandlerHashMap  = new HashMap<>();
        this.applicationDownloadAssetHandlerHashMap = new HashMap<>();
        this.globalDownloadAssetHandler = new DownloadAssetHandler()
        {
            @Override
            public void onDownloadingAsset(DownloadAsset downloadAsset)
            {
                // Progress for a single asset goes to every handler whose key id equals the
                // asset's group id, since these loops do not break after a match.
                switch (downloadAsset.getGroupType())
                {
                    case TOUR:
                        for (Map.Entry<Tour, DownloadAssetHandler> tourDownloadAssetHandler : tourDownloadAssetHandlerHashMap.entrySet())
                            if ( downloadAsset.getGroupID().equals(tourDownloadAssetHandler.getKey().getId()))
                                tourDownloadAssetHandler.getValue().onDownloadingAsset(downloadAsset);
                    break;
                    case STOP:
                        for (Map.Entry<Stop, DownloadAssetHandler> stopDownloadAssetHandler : stopDownloadAssetHandlerHashMap.entrySet())
                            if (downloadAsset.getGroupID().equals(stopDownloadAssetHandler.getKey().getId()))
                                stopDownloadAssetHandler.getValue().onDownloadingAsset(downloadAsset);
                        break;
                    case ASSET:
                        for (Map.Entry<Asset, DownloadAssetHandler> assetDownloadAssetHandler : assetDownloadAssetHandlerHashMap.entrySet())
                            if (downloadAsset.getGroupID().equals(assetDownloadAssetHandler.getKey().getId()))
                                assetDownloadAssetHandler.getValue().onDownloadingAsset(downloadAsset);
                        break;
                    case APP:
                        for (Map.Entry<Application, DownloadAssetHandler> applicationDownloadAssetHandler : applicationDownloadAssetHandlerHashMap.entrySet())
                            if (downloadAsset.getGroupID().equals(applicationDownloadAssetHandler.getKey().getId()))
                                applicationDownloadAssetHandler.getValue().onDownloadingAsset(downloadAsset);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDownloadedAsset(DownloadAsset downloadAsset)
            {
                // only the first handler matching the group id is notified
                switch (downloadAsset.getGroupType())
                {
                    case TOUR:
                        for (Map.Entry<Tour, DownloadAssetHandler> tourDownloadAssetHandler : tourDownloadAssetHandlerHashMap.entrySet())
                            if ( downloadAsset.getGroupID().equals(tourDownloadAssetHandler.getKey().getId()) )
                            {
                                // The matching tour handler gets both per-asset and overall
                                // progress; the counter is shared, so it also counts assets that
                                // earlier requests delivered.
                                tourDownloadAssetHandler.getValue().onDownloadedAsset(downloadAsset);
                                // check if we downloaded all assets
                                numberOfCurrentAssetsDownloaded++;
                                // Example: with a total of 4, the third delivery gives (int)(3 /
                                // 4f * 100) = 75, and the fourth gives 100 and then
                                // onDownloadedAllAssets. The <= check stops reports above 100.
                                if (numberOfCurrentAssetsDownloaded <= totalRequiredAssetToDownload)
                                {
                                    // notify the progress
                                    int progression = (int) ((float) numberOfCurrentAssetsDownloaded / totalRequiredAssetToDownload * 100.0F);
                                    tourDownloadAssetHandler.getValue().onDownloadingAllAssets(progression);
                                }
                                if (totalRequiredAssetToDownload == numberOfCurrentAssetsDownloaded)
                                {
                                    tourDownloadAssetHandler.getValue().onDownloadedAllAssets();
                                }
                                // Leaves the loop after the first match, so later entries with the
                                // same id are not counted again.
                                break;
                            }
                        break;
                    case STOP:
                        for (Map.Entry<Stop, DownloadAssetHandler> stopDownloadAssetHandler : stopDownloadAssetHandlerHashMap.entrySet())
                            if (downloadAsset.getGroupID().equals(stopDownloadAssetHandler.getKey().getId()))
                            {
                                stopDownloadAssetHandler.getValue().onDownloadedAsset(downloadAsset);
                                // Stop deliveries report no percentage, only the final completion
                                // call.
                                numberOfCurrentAssetsDownloaded++;
                                Log.d("DLM-","Stop- nb dl asset now = "+numberOfCurrentAssetsDownloaded);
                                if (totalRequiredAssetToDownload == numberOfCurrentAssetsDownloaded)
                                {
                                    stopDownloadAssetHandler.getValue().onDownloadedAllAssets();
                                    // Once the total is reached, the counter is set to -1, so the
                                    // next delivery does not equal the total right away; the next
                                    // request resets it to 0.
                                    numberOfCurrentAssetsDownloaded = -1;
                                }
                                break;
                            }
                        break;
                    case ASSET:
                        for (Map.Entry<Asset, DownloadAssetHandler> assetDownloadAssetHandler : assetDownloadAssetHandlerHashMap.entrySet())
                            if (downloadAsset.getGroupID().equals(assetDownloadAssetHandler.getKey().getId()))
                            {
                                Log.d("DLM-"," in case asset found asset id = "+downloadAsset.getAsset().getId());
                                assetDownloadAssetHandler.getValue().onDownloadedAsset(downloadAsset);
                                numberOfCurrentAssetsDownloaded++;
                                Log.d("DLM-"," in case asset found numberOfCurrentAssetsDownloaded = "+numberOfCurrentAssetsDownloaded);
                                Log.d("DLM-"," in case asset found totalRequiredAssetToDownload = "+totalRequiredAssetToDownload);
                                if (totalRequiredAssetToDownload == numberOfCurrentAssetsDownloaded)
                                {
                                    assetDownloadAssetHandler.getValue().onDownloadedAllAssets();
                                    Log.d("DLM-"," in case asset found we call onDownloaded all asset");
                                    // Same handling as for stops: once the single-asset request
                                    // completes, the counter is set to -1 until the next request.
                                    numberOfCurrentAssetsDownloaded = -1;
                                }
                                break;
                            }
                        break;
                    case APP:
                        Log.d("DLM-","In case asset Group = App");
                        for (Map.Entry<Application, DownloadAssetHandler> applicationDownloadAssetHandler : applicationDownloadAssetHandlerHashMap.entrySet())
                            if (downloadAsset.getGroupID().equals(applicationDownloadAssetHandler.getKey().getId()))
                            {
                                Log.d("DLM-","OK");
                                applicationDownloadAssetHandler.getValue().onDownloadedAsset(downloadAsset);
                                numberOfCurrentAssetsDownloaded++;
                                Log.d("DLM-","In case asset Group = App  numberOfCurrentAssetsDownloaded = "+numberOfCurrentAssetsDownloaded);
                                Log.d("DLM-","In case asset Group = App  totalRequiredAssetToDownload = "+totalRequiredAssetToDownload);
                                // Unlike stops and single assets, the counter is not moved after
                                // completion here.
                                if (totalRequiredAssetToDownload == numberOfCurrentAssetsDownloaded)
                                    applicationDownloadAssetHandler.getValue().onDownloadedAllAssets();
                                break;
                            }
                    break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailureDownload(Throwable error)
            {
                // Failures go only to the handler of the most recently started task, not to the
                // group handlers; the field is set in startDownloadAssetsTask, so it is null until
                // a task has started.
                currentDownloadAssetHandler.onFailureDownload(error);
            }

            @Override
            public void onCancelDownload()
            {
                currentDownloadAssetHandler.onCancelDownload();
            }
        };
    }

    /**
     * Only changes the strategy used by later requests; tasks already running keep draining the
     * queue they were given.
     */
    public void setDownloadProcessType(DownloadProcessType downloadProcessType)
    {
        this.downloadProcessType = downloadProcessType;
        switch (downloadProcessType)
        {
            case COMPLETE:
                this.downloadProcess = new CompleteDownloadProcess(this.priorityAssets);
                break;
            case SPECIFIC:
                this.downloadProcess = new SpecificRequiredAssetsDownloadProcess(this.priorityAssets);
                break;
            case PROGRESSIVE:
                this.downloadProcess = new ProgressiveDownloadProcess(this.priorityAssets);
                break;
            // An unknown type is still stored in the field above, while the previous strategy
            // stays in place.
            default:
                break;
        }
    }

    /**
     * Simple getter returning the instance of the DownloadManager that will be created as a Singleton.
     */

    public final static DownloadManager getInstance()
    {
        // Lazy creation under a class lock; the second null check keeps two threads that pass the
        // first check from creating two instances.
        if (DownloadManager.instance == null)
        {
            synchronized (DownloadManager.class)
            {
                if (DownloadManager.instance == null)
                {
                    DownloadManager.instance= new DownloadManager();
                }
            }
        }
        return DownloadManager.instance;

    }

    public String getPathDownloadAssets(Context context)
    {
        // Directory where the task writes the asset media files, under the app-specific external
        // files directory.
        return context.getExternalFilesDir(null).getPath() + "/assets/";
    }

    public String getPathDownloadZips(Context context)
    {
            // Sibling directory where the task writes zip files.
            return context.getExternalFilesDir(null).getPath() + "/zips/";
    }

    /**
     * This function downloads the multimedia files of a tour that the download process selects.
     * @param _tour
     * @param _dataPersistence
     */

    public void downloadTourAssets(Context context, Tour _tour, IDataPersistence _dataPersistence, DownloadAssetHandler _downloadAssetHandler)
    {
        // A null tour is ignored silently, and the handler gets no callback at all.
        if(_tour!=null)
        {
            _downloadAssetHandler.onStartDownload();
            // Running tasks are cancelled and the queue is emptied before sorting, so this tour's
            // assets are not mixed with leftovers from an earlier request.
            cancelDownloadAssetTask();
            priorityAssets.clear();
            totalRequiredAssetToDownload = downloadProcess.sortTourAssets(context, _tour,_dataPersistence);
            tourDownloadAssetHandlerHashMap.put(_tour, _downloadAssetHandler);
            // When the strategy finds nothing to fetch, completion is reported at once and no task
            // starts.
            if (totalRequiredAssetToDownload == 0) _downloadAssetHandler.onDownloadedAllAssets();
            else {
                numberOfCurrentAssetsDownloaded =0;
                startDownloadAssetsTask(context, _dataPersistence, _downloadAssetHandler);
            }
        }
    }

    public void downloadStopAssets (Context context, Tour _tour, Stop _stop, IDataPersistence _dataPersistence, DownloadAssetHandler _downloadAssetHandler)
    {
        if( _stop!=null)
        {
            _downloadAssetHandler.onStartDownload();
            // Running tasks are cancelled, but the queue is not cleared here, so anything still
            // queued stays beside this stop's assets.
            cancelDownloadAssetTask();
            totalRequiredAssetToDownload = downloadProcess.sortStopAssets(context,_tour,_stop,_dataPersistence);
            Log.d("DLM-","download stop asset totalRequiredAssetToDownload = "+totalRequiredAssetToDownload);
            stopDownloadAssetHandlerHashMap.put(_stop,_downloadAssetHandler);
            if(totalRequiredAssetToDownload == 0) _downloadAssetHandler.onDownloadedAllAssets();
            else
            {
                numberOfCurrentAssetsDownloaded =0;
                startDownloadAssetsTask(context, _dataPersistence, _downloadAssetHandler);
            }
        }
    }


    public void downloadApplicationAssets (Context context, Application _application, IDataPersistence _dataPersistence, DownloadAssetHandler _downloadAssetHandler)
    {
        if( _application!=null)
        {
            _downloadAssetHandler.onStartDownload();
            // Running tasks are not cancelled and the queue is not cleared before sorting in this
            // path.
            totalRequiredAssetToDownload = downloadProcess.sortApplicationAssets(context,_application,_dataPersistence);
            applicationDownloadAssetHandlerHashMap.put(_application, _downloadAssetHandler);
            if(totalRequiredAssetToDownload == 0) _downloadAssetHandler.onDownloadedAllAssets();
            else
            {
                numberOfCurrentAssetsDownloaded =0;
                startDownloadAssetsTask(context, _dataPersistence, _downloadAssetHandler);
            }
        }
    }

    // Download a single asset
    public void downloadAsset (Context context, Stop _stop,  Asset _asset, IDataPersistence _dataPersistence,DownloadAssetHandler _downloadAssetHandler)
    {
        if (_asset!=null)
        {
            _downloadAssetHandler.onStartDownload();
            cancelDownloadAssetTask();
            // There is no zero check here; if the strategy queues nothing, startDownloadAssetsTask
            // sees an empty queue and reports completion itself.
            totalRequiredAssetToDownload = downloadProcess.sortAnAsset(context,_stop,_asset,_dataPersistence);
            assetDownloadAssetHandlerHashMap.put(_asset,_downloadAssetHandler);
            numberOfCurrentAssetsDownloaded = 0;
            startDownloadAssetsTask(context,_dataPersistence,_downloadAssetHandler);
        }
    }


    /**
     * Start the DownloadAsset Task if the priorityQueue isn't empty.
     */

    public void startDownloadAssetsTask (Context context, IDataPersistence _dataPersistence, DownloadAssetHandler _downloadAssetHandler)
    {
        // when there are some assets to download
        if (priorityAssets.size() > 0)
        {
            // The queue is re-sorted and the caller's handler recorded before the task is built,
            // so the task starts in priority order and failures reach this caller.
            Log.d(TAG, "My priority que is not null I can launch mt download");
            reorderPriorityQueue();
            currentDownloadAssetHandler = _downloadAssetHandler;
            // The task gets the same queue instance the download process filled, and reports
            // through the global handler, which routes each asset callback to the per-group
            // handlers, and failures and cancels to the caller's handler.
            DownloadAssetsTask downloadAssetsTask = new DownloadAssetsTask(getPathDownloadAssets(context),
                    getPathDownloadZips(context),
                    priorityAssets,
                    _dataPersistence,
                    this.globalDownloadAssetHandler);

            // executeOnExecutor exists only from Honeycomb on. The serial executor runs this app's
            // tasks one after another, so a new task starts only after earlier ones finish or
            // return.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                downloadAssetsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            else
                downloadAssetsTask.execute();
            // The task is recorded so cancelDownloadAssetTask and getCurrentAssetDownloading can
            // reach it later.
            downloadAssetsTasks.add(downloadAssetsTask);
        }
        else
        {
            Log.d(TAG, "My priority que is null onDowAlAs");
            // An empty queue counts as a finished download, so the caller still gets its
            // completion callback.
            _downloadAssetHandler.onDownloadedAllAssets();
        }

    }

    /**
     * Takes every element out of the priority queue and adds them back, so the queue is
     * rebuilt in priority order.
     */

    public void reorderPriorityQueue()
    {
        // A PriorityQueue places elements only when they are inserted, so priorities changed
        // afterwards are not seen until every element is taken out and added back.
        Log.d(TAG,"I reorder mPriQu");
        List<DownloadAsset> downloadAssets = new ArrayList<DownloadAsset>();
        // remove() returns elements in the queue's current order, and adding them back rebuilds
        // the heap from their present priorities.
        while (!priorityAssets.isEmpty())
            downloadAssets.add(priorityAssets.remove());
        for (int i =0; i< downloadAssets.size(); i ++)
            priorityAssets.add( downloadAssets.get(i));
    }

    /**
     * Cancels every download task that was started.
     */

    public void cancelDownloadAssetTask()
    {
        // Each call reaches every task ever started, including ones that have already finished.
        if ( downloadAssetsTasks.size() > 0 )
        {
            for (DownloadAssetsTask downloadAssetsTask : downloadAssetsTasks)
                downloadAssetsTask.cancelDownload();
        }
    }

    public DownloadAsset getCurrentAssetDownloading()
    {
        // Looks at the head of the queue held by the most recently started task without removing
        // it. Before any task has started the list is empty, and get(-1) throws
        // IndexOutOfBoundsException.
        return downloadAssetsTasks.get(downloadAssetsTasks.size()-1).getPriorityQueue().peek();
    }

    public Asset searchTourAssetById (Tour _tour, String _assetId)
    {
        // Linear scan that returns the first asset whose id has the same characters as the given
        // id, or null when none matches.
        for (Asset asset: _tour.getAssetList())
            if (asset.getId().contentEquals(_assetId))
                return asset;
        return null;
    }



}
