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

/**
 * Tour assets start as REQUIRED, so the whole tour is queued. Stop and single-asset requests then
 * raise selected entries.
 */
public class ProgressiveDownloadProcess extends DownloadProcess {
    private String TAG = "PDP-";
    private DownloadProcessType type = DownloadProcessType.PROGRESSIVE;

    /**
     * @param vPriorityQueue
     */
    public ProgressiveDownloadProcess(PriorityQueue<DownloadAsset> vPriorityQueue){
        super(vPriorityQueue);
        Log.d(TAG, "Download process = PROGRESSIVE");
    }

    public DownloadProcessType getType() {
        return type;
    }


    /**
     * Initialise la liste des assets de la liste avec les éléments nécessaires
     * @param asset = asset à ajouter dans la liste avec les données pertinentes
     * @param selectedTour = tour d'appartenance pour la soumission de la donnée
     */
    @Override
    public void initializePriorityQueue(IDataPersistence dm, Tour selectedTour, Asset asset){
        // Looking up first keeps one queue entry per asset id.
        DownloadAsset targetedAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);

        if (targetedAsset == null){
            DownloadAsset dlAssetTemp = new DownloadAsset(asset, AssetPriority.REQUIRED, GroupType.TOUR, selectedTour.getId());
            setAssetRefToDownloadAsset (selectedTour, dlAssetTemp);
            dlAssetTemp.setDlState(DLState.WAITING_IN_QUEUE);
            this.mPriorityQueue.add(dlAssetTemp);
        }
        else {
            // An existing entry is reset to the tour group and REQUIRED, undoing any earlier stop
            // or asset promotion, with the tour's id as its group id.
            targetedAsset.setGroupType(GroupType.TOUR);
            targetedAsset.setGroupID(selectedTour.getId());
            targetedAsset.setPriority(AssetPriority.REQUIRED);
        }
    }


    /**Définit les assets du hautes priorités nécessaires à la constitution du tour.
     * Passer la main à defineRequiredTourAssetsState pour la création |  mise à jour
     * @param selectedTour = tour auquel appartient l'asset
     * @param vidStopRoot = l'identifiant du stop racine pour la recherche des fils
     * @param vDepth = la profondeur maximale pour la recherche des fils
     * @return Number of required assets for the current Tour
     */
    @Override
    public int defineRequiredTourAssets(IDataPersistence dm, Tour selectedTour, String vidStopRoot, int vDepth) {

        int nbRequired = 0;
        List<String> stopRequiredId = new ArrayList<>();
        stopRequiredId.add(vidStopRoot);

        // The root is added before the search because searchSon only collects descendants.
        searchSon(selectedTour, vidStopRoot, DEPTH_SEARCH_REQUIRED_ASSET_STOP, vDepth, stopRequiredId);

        if (selectedTour.getAssetList() != null)  {
            if (stopRequiredId.size()>0){
                Log.d(TAG, "Stop ID size = " + stopRequiredId.size());
                for (Stop stop : selectedTour.getStopList()){
                    for (String stopId : stopRequiredId){
                        if (stop.getId().contentEquals(stopId)){
                            if (stop.getAssetRefList()!= null) {
                                // Counts asset refs, not distinct or unsaved assets. A stop id
                                // listed twice is counted twice.
                                nbRequired += stop.getAssetRefList().size();
                                defineRequiredTourAssetsState(dm, selectedTour, stop);
                            }
                        }
                    }
                }
            }
        }
        Log.d("DLM-", "nbRequired asset = " + nbRequired);
        return  nbRequired;
    }

    /**Mettre à jour le state des assets du tour en prenant en compte les nouvelles méta-data
     * @param selectedTour = tour d'appartenance
     * @param selectedStop = stop en cours qui vient d'être téléchargé
     */
    @Override
    public void defineRequiredTourAssetsState(IDataPersistence dm, Tour selectedTour, Stop selectedStop) {

        for (AssetRef assetRef : selectedStop.getAssetRefList()){
            //On cherche les datas de l'asset relative à cet assetRef
            Asset asset=searchTourAssetById(selectedTour, assetRef.getId());
            if (asset != null) {
                // The entry is used without a null check, so initializePriorityQueue must already
                // have queued every tour asset.
                DownloadAsset dlAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
                //Si présent, toujours passer dans la Queue en state REQUIRED_HIGH
                dlAsset.setPriority(AssetPriority.REQUIRED_HIGH);
            }

        }
    }

    /**
     * Implémenter la modification de la priority de la queue pour les assets nécessaires au téléchargement
     * @param selectedTour = Tour en cours de téléchargement
     * @param selectedStop = stop qui vient d'être mis à jour
     * @return Le nombre d'assets requit en immédiate dans le nouveau Stop
     */
    @Override
    public int defineRequiredStopAssets(IDataPersistence dm, Tour selectedTour, Stop selectedStop ) {

        int nbRequired = 0;


        // The previous stop's immediate entries drop to REQUIRED_HIGH first, so this stop's assets
        // come ahead.
        decreaseGeneralPriorityInTheQueue();

        // Example: 5 refs, one id missing from the tour and one asset already pinned as ASSET
        // gives 5 - 1 - 1 = 3.
        nbRequired = selectedStop.getAssetRefList().size();
        Log.d(TAG, "Nb required asset when define stop assets begining= " + nbRequired);
        Asset asset;
        for (AssetRef assetRef : selectedStop.getAssetRefList()){
            asset = searchTourAssetById(selectedTour, assetRef.getId());
            // Refs whose asset is not in the tour are removed from the count.
            if (asset != null){//TODO Vérifier que c'est null quelque fois !!!!
                nbRequired-= setSelectedAssetNewPriority(dm, selectedTour, asset, selectedStop);
                Log.d(TAG, "Nb required asset when define stop assets MIDDLE= " + nbRequired);
            }else
                nbRequired--;

        }
        Log.d(TAG, "Nb required asset when define stop assets END= " + nbRequired);
        return  nbRequired;
    }

    /**
     * Implémenter les changements dans la queue des nouvelles priorités pour l'asset en cours de téléchargement
     * @param asset = asset en cours de téléchargement
     * @param selectedStop = stop qui vient d'être mis à jour
     */
    @Override
    public void defineSpecificAsset(Context vContext, Stop selectedStop, Asset asset, IDataPersistence dm){
        DownloadAsset targetedAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);

        Log.d(TAG, "on defineSpecificAsset");

        if (targetedAsset != null){
            Log.d(TAG, "download asset not null we change it");
            // REQUIRED_IMMEDIATE_ASSET has no case in adjustPriorityAlongFormat, so it is not
            // split by format.
            targetedAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE_ASSET);
            targetedAsset.setGroupType(GroupType.ASSET);
            // The group id becomes the asset's own id, matching newly created entries.
            targetedAsset.setGroupID(asset.getId());

        }else{
            Log.d(TAG, "download asset null we create it and add it in the queue");
            //On l'ajoute au DM et dans la queue
            DownloadAsset dlAsset = new DownloadAsset(asset, AssetPriority.REQUIRED_IMMEDIATE_ASSET, GroupType.ASSET, asset.getId());
            setAssetRefToDownloadAsset(selectedStop, dlAsset);
            dlAsset.setDlState(DLState.WAITING_IN_QUEUE);
            this.mPriorityQueue.add(dlAsset);
        }
    }
}
