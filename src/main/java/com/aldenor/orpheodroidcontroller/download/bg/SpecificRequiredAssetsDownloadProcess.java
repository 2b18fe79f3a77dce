/*
 * Sets priorities in a shared download queue so that only assets that are explicitly needed are
 * fetched. Each tour asset enters as NOT_REQUIRED, and the assets of the root stop and its
 * descendants up to a depth are raised to REQUIRED_HIGH. Selecting a stop drops the whole queue to
 * NOT_REQUIRED before promoting that stop's assets, and a single requested asset becomes
 * REQUIRED_IMMEDIATE_ASSET in its own group. The sort methods of DownloadProcess drive these
 * methods and afterwards map the plain REQUIRED levels to format-specific ones.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class SpecificRequiredAssetsDownloadProcess extends DownloadProcess {
    private String TAG = "SRAD-";


    /**
     * The queue reference is stored as given, so every priority change made here is seen by any
     * other holder of that queue.
     */
    public SpecificRequiredAssetsDownloadProcess(PriorityQueue<DownloadAsset> vPriorityQueue){
        super(vPriorityQueue);
        Log.d(TAG, "Download process = SPECIFIC");

    }


   @Override
    public void initializePriorityQueue(IDataPersistence dm, Tour selectedTour, Asset asset){
        DownloadAsset targetedAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);

        if (targetedAsset == null){
            // Looking up first keeps one queue entry per asset id. An existing entry moves to the
            // tour group.
            DownloadAsset dlAssetTemp = new DownloadAsset(asset, AssetPriority.NOT_REQUIRED, GroupType.TOUR, selectedTour.getId());
            setAssetRefToDownloadAsset (selectedTour, dlAssetTemp);
            dlAssetTemp.setDlState(DLState.WAITING_IN_QUEUE);
            this.mPriorityQueue.add(dlAssetTemp);
        }
        else {
            // Re-initializing a tour demotes an existing entry, even one an earlier stop or
            // single-asset request had promoted.
            targetedAsset.setPriority(AssetPriority.NOT_REQUIRED);
            targetedAsset.setGroupType(GroupType.TOUR);
            targetedAsset.setGroupID(selectedTour.getId());

        }
    }

    @Override
    public int defineRequiredTourAssets(IDataPersistence dm, Tour selectedTour, String vidStopRoot, int vDepth) {
        // From sortTourAssets vDepth is 1, and searchSon starts at depth 0, so the list holds the
        // root, its direct children and their children.
        int nbRequired = 0;
        List<String> stopRequiredId = new ArrayList<>();
        stopRequiredId.add(vidStopRoot);

        //Recherche récursive des fils à partir de la rootRef

        searchSon(selectedTour, vidStopRoot, DEPTH_SEARCH_REQUIRED_ASSET_STOP, vDepth, stopRequiredId);

        if (selectedTour.getAssetList() != null)  {

            if (stopRequiredId.size()>0){

                for (Stop stop : selectedTour.getStopList()){
                    for (String stopId : stopRequiredId){
                        // A stop id listed twice, for example reached through two connections,
                        // adds its asset refs to the count twice.
                        if (stop.getId().contentEquals(stopId)){
                            if (stop.getAssetRefList()!= null) {
                                // The count includes refs whose asset is absent from the tour's
                                // asset list.
                                nbRequired += stop.getAssetRefList().size();
                                defineRequiredTourAssetsState(dm, selectedTour, stop);
                            }
                        }
                    }
                }
            }
        }
        return  nbRequired;
    }

    @Override
    public void defineRequiredTourAssetsState(IDataPersistence dm, Tour selectedTour, Stop selectedStop) {

        for (AssetRef assetRef : selectedStop.getAssetRefList()) {
            //On cherche les datas de l'asset relative à cet assetRef
            Asset asset = searchTourAssetById(selectedTour, assetRef.getId());
            if (asset != null) {
                DownloadAsset dlAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
                //Si présent, toujours passer dans la Queue en state REQUIRED_HIGH
                Log.d(TAG, "downloadAsset exist");
                // sortTourAssets later maps REQUIRED_HIGH to a format-specific level such as
                // REQUIRED_HIGH_IMAGE.
                dlAsset.setPriority(AssetPriority.REQUIRED_HIGH);
            }
        }
    }

     @Override
    public int defineRequiredStopAssets(IDataPersistence dm, Tour selectedTour, Stop selectedStop ) {
        int nbRequired = 0;

        //On set la priority de tous les assets dans la queue comme NOT_REQUIRED
        setOtherAssetsNotRequired();

        // Example: with 3 refs, one asset missing from the tour list and one entry already in the
        // ASSET group, the result is 3 - 1 = 2, because a missing asset is not subtracted.
        nbRequired = selectedStop.getAssetRefList().size();

        for (AssetRef assetRef : selectedStop.getAssetRefList()){
            Asset asset = searchTourAssetById(selectedTour, assetRef.getId());
            if (asset != null){//TODO c'est null quelque fois !!!!
                nbRequired-= setSelectedAssetNewPriority(dm, selectedTour, asset, selectedStop);
            }
        }


        return  nbRequired;
    }

    /**
     * Every entry is reset whatever its group, so afterwards only entries that
     * setSelectedAssetNewPriority promotes or adds sit above NOT_REQUIRED.
     */
    private void setOtherAssetsNotRequired() {
        for (DownloadAsset dlAsset :this.mPriorityQueue ){
                dlAsset.setPriority(AssetPriority.NOT_REQUIRED);
        }
    }


    @Override
    public void defineSpecificAsset(Context vContext, Stop selectedStop, Asset asset, IDataPersistence dm){
        DownloadAsset targetedAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);

        if (targetedAsset != null){
            // The ASSET group, keyed by the asset's own id, makes a later stop selection count
            // this entry without regrouping it, and adjustPriorityAlongFormat leaves this level
            // unchanged.
            targetedAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE_ASSET);
            targetedAsset.setGroupType(GroupType.ASSET);
            targetedAsset.setGroupID(asset.getId());

        }else{
            //On l'ajoute au DM et dans la queue
            DownloadAsset dlAsset = new DownloadAsset(asset, AssetPriority.REQUIRED_IMMEDIATE_ASSET, GroupType.ASSET, asset.getId());
            // The asset ref is taken only from the given stop, so if no ref there matches, none is
            // set.
            setAssetRefToDownloadAsset(selectedStop, dlAsset);
            dlAsset.setDlState(DLState.WAITING_IN_QUEUE);
            this.mPriorityQueue.add(dlAsset);
        }
    }
}
