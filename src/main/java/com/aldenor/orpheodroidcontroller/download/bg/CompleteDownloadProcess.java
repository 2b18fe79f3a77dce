/*
 * Builds the download queue for a complete download, in which every asset of the tour is required.
 * Each method first looks for an entry already queued for the asset. If there is none, it adds a
 * new DownloadAsset in WAITING_IN_QUEUE. If there is one, it rewrites that entry's priority, group
 * and reference instead of adding a second. Entries are grouped by tour, stop or single asset, and
 * the counting methods return how many assets the caller should wait for.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.PriorityQueue;

public class CompleteDownloadProcess extends DownloadProcess {

    private String TAG = "CDP-";

    public CompleteDownloadProcess(PriorityQueue<DownloadAsset> vPriorityQueue) {
        super(vPriorityQueue);
        Log.d(TAG, "Download process = COMPLETE");
    }

    @Override
    public void initializePriorityQueue(IDataPersistence dataPersistence, Tour tour, Asset asset){
        // A new entry joins the TOUR group at REQUIRED. An entry already queued, whatever its
        // group, is moved to the tour at REQUIRED, but its state and asset reference stay as they
        // were.
        DownloadAsset downloadAsset  = searchADownloadAssetInPriorityQueueWithAsset(asset);
        if(downloadAsset == null){
            downloadAsset = new DownloadAsset(asset,AssetPriority.REQUIRED, GroupType.TOUR,tour.getId());
            setAssetRefToDownloadAsset(tour,downloadAsset);
            downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
            mPriorityQueue.add(downloadAsset);
        }
        else{
            downloadAsset.setGroupType(GroupType.TOUR);
            downloadAsset.setGroupID(tour.getId());
            downloadAsset.setPriority(AssetPriority.REQUIRED);
        }
    }
    @Override
    public int defineRequiredTourAssets(IDataPersistence dataPersistence, Tour tour, String vidStopRoot, int vDepth) {
        // The stop root and depth are ignored here, so a tour with 12 assets returns 12.
        return tour.getAssetList().size();
    }

    @Override
    public void defineRequiredTourAssetsState(IDataPersistence dataPersistence, Tour tour, Stop stop) {
    }

    @Override
    public int defineRequiredStopAssets(IDataPersistence dataPersistence, Tour tour, Stop stop) {
        // Starts from the stop's reference count and subtracts each asset whose entry already sits
        // in the ASSET group, so 3 references with one such asset give 2.
        int nbRequiredAsset = stop.getAssetRefList().size();
        for(AssetRef assetRef : stop.getAssetRefList()){
            Asset asset = this.searchTourAssetById(tour,assetRef.getId());
            nbRequiredAsset -= setAssetRequiredByStop(dataPersistence,tour,asset,stop);
        }
        return nbRequiredAsset;
    }

    @Override
    public void defineSpecificAsset(Context context, Stop stop, Asset asset, IDataPersistence dataPersistence) {
        DownloadAsset downloadAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
        if(downloadAsset == null){
            downloadAsset = new DownloadAsset(asset,AssetPriority.REQUIRED_IMMEDIATE_ASSET,GroupType.ASSET,asset.getId());
            setAssetRefToDownloadAsset(stop,downloadAsset);
            downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
            mPriorityQueue.add(downloadAsset);
        }
        else{
            // An existing entry moves to the ASSET group, ahead of everything, and goes back to
            // waiting.
            setAssetRefToDownloadAsset(stop,downloadAsset);
            downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
            downloadAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE_ASSET);
            downloadAsset.setGroupID(asset.getId());
            downloadAsset.setGroupType(GroupType.ASSET);
        }

    }

    /**
     * Returns 1 only when the asset's entry is already in the ASSET group, which then keeps its
     * group, priority and state; otherwise it returns 0.
     */
    private int setAssetRequiredByStop(IDataPersistence dataPersistence, Tour tour, Asset asset,Stop stop) {
        DownloadAsset downloadAsset  = searchADownloadAssetInPriorityQueueWithAsset(asset);
        int nbAssetWhichGroupIsDefinedAsAsset = 0;
        if(downloadAsset == null){
            downloadAsset = new DownloadAsset(asset,AssetPriority.REQUIRED_IMMEDIATE, GroupType.STOP,stop.getId());
            downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
            mPriorityQueue.add(downloadAsset);
        }
        else{
            // TOUR or STOP entries are pulled into this stop's group at REQUIRED_IMMEDIATE and set
            // back to waiting.
            if(!downloadAsset.getGroupType().equals(GroupType.ASSET)){
                downloadAsset.setGroupType(GroupType.STOP);
                downloadAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE);
                downloadAsset.setDlState(DLState.WAITING_IN_QUEUE);
                downloadAsset.setGroupID(stop.getId());
            }
            else{
                nbAssetWhichGroupIsDefinedAsAsset++;
            }
        }
        // The reference is taken from the stop in every case, ASSET entries included.
        setAssetRefToDownloadAsset(stop,downloadAsset);


        return nbAssetWhichGroupIsDefinedAsAsset;


    }


}
