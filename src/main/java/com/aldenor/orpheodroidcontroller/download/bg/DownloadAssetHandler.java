/*
 * Download event callbacks with empty defaults, so a handler overrides only the events it needs.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

public class DownloadAssetHandler {

    public void onDownloadedAsset(DownloadAsset vDownloadAsset){}
    public void onDownloadingAsset(DownloadAsset vDownloadAsset){}
    public void onDownloadedAllAssets(){}
    public void onDownloadingAllAssets(int progress){
    }
    public void onStartDownload(){}
    public void onFailureDownload(Throwable error){}
    public void onCancelDownload(){}

}
