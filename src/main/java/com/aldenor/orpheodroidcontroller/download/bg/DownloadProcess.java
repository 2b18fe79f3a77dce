package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.RootStopRef;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Base for download queue ordering. Subclasses set the starting priority of tour assets. This
 * class refines the generic priority levels by media format and returns how many assets are needed
 * right away.
 */
public abstract class DownloadProcess implements IDownloadProcess {
    /**Profondeur de recherche des enfants à partir du stop en cours*/
    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_STOP = 0;
    /**Profondeur de recherche des enfants à partir du stop en cours*/
    protected static final int DEPTH_SEARCH_REQUIRED_ASSET_TOUR = 1;

    /**
     * The constructor stores the caller's queue object itself, not a copy. Entries are changed in
     * place and looked up by asset id, so one entry per asset id is expected.
     */
    protected PriorityQueue<DownloadAsset> mPriorityQueue;
    //contexte de l'activité
    protected Context context;

    @Override
    public abstract void initializePriorityQueue(IDataPersistence dm, Tour tour, Asset asset);

    public DownloadProcess(PriorityQueue<DownloadAsset> vPriorityQueue){
        mPriorityQueue = vPriorityQueue;
    }

    /** Initialise la liste des assets d'un Tour ainsi que le groupe d'appartenance se font au même moment
     * Et attribution des priorité des assets dans la queue
     * Définit les assets immédiatement nécessaires du download process
     * Renvoi le nombre d'assets dont le download doit être immédialement effectué
     * @return Number of required assets for the current Tour
     */
    @Override
    public int sortTourAssets(Context vContext, Tour selectedTour, IDataPersistence dm) {
        context = vContext;
        int nbRequired = 0;

        if (selectedTour != null && selectedTour.getAssetList() != null){
            dm.saveTour(selectedTour, null);
            // Every tour asset must be queued before defineRequiredTourAssets runs. The subclasses
            // fetch the queue entry of each required asset and use it without a null check.
            for(Asset asset : selectedTour.getAssetList()){
                initializePriorityQueue(dm, selectedTour, asset);
            }
            // Assumes the tour metadata and its root stop ref are present. With
            // DEPTH_SEARCH_REQUIRED_ASSET_TOUR the search covers the root, its children and their
            // children.
            RootStopRef rootStopRef = selectedTour.getTourMetaData().getRootStopRef();
            nbRequired = defineRequiredTourAssets(dm, selectedTour, rootStopRef.getId(), DEPTH_SEARCH_REQUIRED_ASSET_TOUR);
        }
        // Runs even when nothing was queued, so entries set by earlier calls are still refined by
        // format.
        adjustPriorityAlongFormat();
        return nbRequired;
    }

    @Override
    public int sortStopAssets (Context vContext, Tour selectedTour, Stop selectedStop, IDataPersistence dm) {
        context = vContext;
        int nbRequired = 0;
        if (selectedStop != null && selectedStop.getAssetRefList() != null) {
            nbRequired = defineRequiredStopAssets(dm, selectedTour, selectedStop);
        }
        adjustPriorityAlongFormat();
        return nbRequired;
    }

    @Override
    public int sortApplicationAssets (Context vContext, Application selectedApp, IDataPersistence dm) {
        context = vContext;

        int nbRequired = 0;
        // Existing immediate work is demoted first, so the application's assets, added as
        // REQUIRED_IMMEDIATE, come ahead of it.
        if (this.mPriorityQueue.size()>0){
            decreaseGeneralPriorityInTheQueue();
        }

        if (selectedApp != null && selectedApp.getAssetList() != null){
            dm.saveApplication(selectedApp,  null);
            // Counts every application asset, whether or not it is already saved.
            nbRequired = selectedApp.getAssetList().size();

            for(Asset asset : selectedApp.getAssetList()){
                DownloadAsset dlAssetApp = new DownloadAsset(asset, AssetPriority.REQUIRED_IMMEDIATE, GroupType.APP, selectedApp.getId());

                setAssetRefToDownloadAssetApplication (selectedApp, dlAssetApp);

                this.mPriorityQueue.add(dlAssetApp);
            }
        }
        adjustPriorityAlongFormat();
        return nbRequired;
    }

    @Override
    public int sortAnAsset(Context vContext, Stop selectedStop,  Asset asset, IDataPersistence dm) {
        context = vContext;
        defineSpecificAsset(vContext, selectedStop, asset, dm);
        adjustPriorityAlongFormat();
        // Always reports a single required asset.
        return 1;
    }

    /**
     * Scans every TourRef. If several refs carry this asset id, the last one seen wins.
     */
    private void setAssetRefToDownloadAssetApplication (Application selectedApp, DownloadAsset dlAssetApp){
        if (selectedApp.getTourRefList() != null) {
            for (TourRef tourRef : selectedApp.getTourRefList()) {
                if (tourRef.getAssetRefList() != null) {
                    for (AssetRef assetRef : tourRef.getAssetRefList()) {
                        if (assetRef.getId().equals(dlAssetApp.getAsset().getId())) {
                            dlAssetApp.setAssetRef(assetRef);
                        }
                    }
                }
            }

        }
    }

    /**
     * Setter for the assetRef attribute of a Downloadasset object
     * @param selectedTour
     * @param dlAsset
     */
    protected void setAssetRefToDownloadAsset(Tour selectedTour, DownloadAsset dlAsset) {
        // Metadata-level refs take precedence. Stop-level refs are searched only when none
        // matched, and in either pass the last matching ref wins.
        boolean foundAssetRef = false;
        List<AssetRef> assetRefs = selectedTour.getTourMetaData().getAssetRefList();
        //if there is assetRef at metadata level
        if (assetRefs != null){
            for (AssetRef assetRef : assetRefs) {
                if (dlAsset.getAsset().getId().equals(assetRef.getId())) {
                    dlAsset.setAssetRef(assetRef);
                    foundAssetRef = true;
                }
            }
        }
        if (!foundAssetRef){
            // Assumes the tour's stop list is non-null.
            for (Stop stop : selectedTour.getStopList()){
                if ( stop.getAssetRefList() != null){
                    for (AssetRef assetR : stop.getAssetRefList() ){
                        if (dlAsset.getAsset().getId().equals(assetR.getId())) {
                            dlAsset.setAssetRef(assetR);
                        }
                    }
                }
            }
        }
    }

    @Override
    public abstract int defineRequiredStopAssets(IDataPersistence dm, Tour selectedTour, Stop selectedStop) ;

    protected void setAssetRefToDownloadAsset(Stop selectedStop, DownloadAsset dlAsset) {
        if ( selectedStop.getAssetRefList() != null){
            for (AssetRef assetR : selectedStop.getAssetRefList() ){
                if (dlAsset.getAsset().getId().equals(assetR.getId())) {
                    dlAsset.setAssetRef(assetR);
                }
            }

        }
    }

    /**
     * Attribuer spécifiquement une priorité aux asset ayant un format différent
     */
    private void adjustPriorityAlongFormat(){
        Log.d("DLP-", "In adjustPriorityAlongFormat");
        // Only REQUIRED, REQUIRED_HIGH and REQUIRED_IMMEDIATE are rewritten. Already refined
        // levels and any other value fall through the switch, so repeated calls leave earlier
        // results unchanged.
        for (DownloadAsset assetP : this.mPriorityQueue){
            if (assetP.getAsset() != null && assetP.getAsset().getSourceList() != null ){
                // The priority is read once, then each source overwrites it, so the last source's
                // format decides. Formats match by substring: "image/png" gives the image level,
                // and anything without image, application or video becomes the audio level.
                switch(assetP.getPriority()){
                    case REQUIRED:
                        for(Source source : assetP.getAsset().getSourceList()){
                            if (source.getFormat().contains("image")){
                                assetP.setPriority(AssetPriority.REQUIRED_IMAGE);
                            }
                            else if (source.getFormat().contains("application")){
                                assetP.setPriority(AssetPriority.REQUIRED_APPLICATION);
                            }
                            else if (source.getFormat().contains("video")){
                                assetP.setPriority(AssetPriority.REQUIRED_VIDEO);
                            }
                            else{
                                assetP.setPriority(AssetPriority.REQUIRED_AUDIO);
                            }
                        }
                        break;
                    case REQUIRED_HIGH:
                        for(Source source : assetP.getAsset().getSourceList()){
                            if (source.getFormat().contains("image")){
                                assetP.setPriority(AssetPriority.REQUIRED_HIGH_IMAGE);
                            }
                            else if (source.getFormat().contains("application")){
                                assetP.setPriority(AssetPriority.REQUIRED_HIGH_APPLICATION);
                            }
                            else if (source.getFormat().contains("video")){
                                assetP.setPriority(AssetPriority.REQUIRED_HIGH_VIDEO);
                            }
                            else{
                                assetP.setPriority(AssetPriority.REQUIRED_HIGH_AUDIO);
                            }
                        }
                        break;
                    case REQUIRED_IMMEDIATE:
                        for(Source source : assetP.getAsset().getSourceList()){
                            if (source.getFormat().contains("image")){
                                assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_IMAGE);
                            }
                            else if (source.getFormat().contains("application")){
                                assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_APPLICATION);
                            }
                            else if (source.getFormat().contains("video")){
                                assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_VIDEO);
                            }
                            else{
                                assetP.setPriority(AssetPriority.REQUIRED_IMMEDIATE_AUDIO);
                            }
                        }
                        break;
                }
            }
        }

    }


    /**
     * Rechercher récursivement l'ensemble des fils à partir d'un stop donné, avec une certaine profondeur
     * @param tour = tour en cours de chargement
     * @param vidStop = stop en cours d'analyse
     * @param vDepth = profondeur maximale d'analyse des fils du fils du Stop d'origine
     * @param sonList = liste des fils trouvés
     */
    protected void searchSon(Tour tour, String vidStop, int depthStart, int vDepth, List<String> sonList){
        // Example with depthStart 0 and vDepth 1: the start stop's children are collected, then
        // each child's children at depth 1, where 1 < 1 stops the recursion. The start stop itself
        // is not added here.
        List<String> listStopSon = new ArrayList<>();
        //fils du stop en cours direct
        for (Connection conn : tour.getConnectionList()){
            if (conn.getSrcId().contentEquals(vidStop)){
                sonList.add(conn.getDestId());
                listStopSon.add(conn.getDestId());
            }
        }
        // The depth bound, not a visited set, ends recursion on cyclic connections. A stop reached
        // by several connections is added once per connection.
        if (listStopSon.size()>0 ){
            if (depthStart < vDepth){//Vérifier la profondeur pour référence
                int depth = depthStart + 1;
                for(int n = 0; n < listStopSon.size(); n++){

                    String stopId = listStopSon.get(n);
                    searchSon(tour, stopId, depth, vDepth, sonList);
                }
            }
        }
    }


    /**
     * Vérifier si l'ensemble des sources de l'assets en paramètre sont sauvegardées
     * @param vAsset :
     * @return vrai si tous sont sauvegardés, faux sinon
     */
    protected boolean checkAssetSourcesSave(IDataPersistence dm, Asset vAsset){
        // A null or empty source list counts as saved. Otherwise the check stops at the first
        // source whose uri is not saved.
        if (vAsset.getSourceList() != null){
            if (vAsset.getSourceList().size()>0){
                for (Source source : vAsset.getSourceList()){
                    if (!dm.isSourceSaved(source.getUri())){
                        return false;
                    }
                }
            }
        }
        return true;
    }
    /**
     * Chercher un asset dans la liste des assets du tour en cours
     * @param selectedTour
     * @param assetId
     * @return
     */
    protected Asset searchTourAssetById(Tour selectedTour, String assetId) {
        Asset targetedAsset = null;
        // Assumes the tour's asset list is non-null. Returns the first asset with this id, or null
        // when none matches.
        for(Asset asset : selectedTour.getAssetList()){
            if ( asset.getId().contentEquals(assetId)) {
                targetedAsset = asset;
                break;
            }
        }
        return targetedAsset;
    }

    /**
     *  Rechercher le DownloadAsset dans la queue d'execution
     * @param vAsset
     * @return
     */
    protected DownloadAsset searchADownloadAssetInPriorityQueueWithAsset(Asset vAsset){
        // Matches on asset id only. PriorityQueue iteration order is unspecified, so with
        // duplicate ids any one of them may be returned.
        if (this.mPriorityQueue.size()>0){

            Log.d("DLP-", "In mPriorityQueue size >  0");
            for (DownloadAsset dlAsset : this.mPriorityQueue){

                if (dlAsset.getAsset().getId().equals(vAsset.getId())){
                    return dlAsset;
                }
            }
        }else{
            Log.d("DLP-", "In mPriorityQueue size = 0");
        }

        return null;
    }

    /**
     * Implémenter les changements dans la queue des nouvelles priorités pour l'asset en cours de téléchargement
     * De REQUIRED ou NOTREQUIRED à REQUIRED_IMMEDIATE
     * @param dm
     * @param selectedTour
     * @param asset
     * @param selectedStop
     * @return
     */
    protected int setSelectedAssetNewPriority(IDataPersistence dm, Tour selectedTour, Asset asset, Stop selectedStop) {
        //Modifier dans la queue data si asset déjà présent
        DownloadAsset targetedAsset = searchADownloadAssetInPriorityQueueWithAsset(asset);
        // Returns 1 only for an entry pinned by an individual request, otherwise 0. Callers
        // subtract it from the stop's count.
        int nbRequiredAsset = 0;
        if (targetedAsset != null){

            // Entries in group ASSET keep their priority and group. Any other existing entry moves
            // to this stop's group as REQUIRED_IMMEDIATE.
            if (!targetedAsset.getGroupType().equals(GroupType.ASSET)){
                targetedAsset.setPriority(AssetPriority.REQUIRED_IMMEDIATE);
                targetedAsset.setGroupType(GroupType.STOP);
                targetedAsset.setGroupID(selectedStop.getId());
            }else{
                //Al contraire de l'asset a été téléchargé en spécifique et ne doit pas changer de priority
                nbRequiredAsset++;
            }

        }else{
            //On l'ajoute au DM et dans la queue
            DownloadAsset dlAsset = new DownloadAsset(asset, AssetPriority.REQUIRED_IMMEDIATE, GroupType.STOP, selectedStop.getId());
            setAssetRefToDownloadAsset(selectedStop, dlAsset);
            dlAsset.setDlState(DLState.WAITING_IN_QUEUE);
            this.mPriorityQueue.add(dlAsset);
        }
        return nbRequiredAsset;

    }
    /**
     * Metre le flag general de priorité à REQUIRED_HIGH (moins prioritaire que REQUIRED_IMMEDIATE appliqués lors du sortTour|sortStop)
     */
    protected void decreaseGeneralPriorityInTheQueue() {
        for (DownloadAsset dlAsset :this.mPriorityQueue ){
            // Works on declaration order. Every AssetPriority declared at or after
            // REQUIRED_IMMEDIATE drops to REQUIRED_HIGH, so reordering the enum changes which
            // entries are demoted.
            if (dlAsset.getPriority().ordinal() >= AssetPriority.REQUIRED_IMMEDIATE.ordinal())
                dlAsset.setPriority(AssetPriority.REQUIRED_HIGH);
        }
    }

}
