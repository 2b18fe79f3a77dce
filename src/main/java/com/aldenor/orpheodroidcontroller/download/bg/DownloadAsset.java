/*
 * Holds one asset's place in the download queue: its priority, group, reference, state and
 * progress, which both the queue builders and the download task change. Ordering uses only the
 * priority.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.support.annotation.NonNull;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;

public class DownloadAsset implements Comparable<DownloadAsset>{

    private Asset asset;
    /**
     * Percentage from 0 to 100, written by the download task as bytes arrive.
     */
    private int progress = 0;
    private DLState dlState;
    private AssetPriority priority;
    private AssetRef assetRef;
    private GroupType groupType;
    private String groupID;

    public DownloadAsset(Asset vAsset,AssetPriority vPriority,GroupType vGroupType, String vGroupID){
        asset = vAsset;
        // Each entry starts INITIAL; the queue builders set WAITING_IN_QUEUE before adding it.
        dlState = DLState.INITIAL;
        priority = vPriority;
        groupType = vGroupType;
        groupID = vGroupID;
    }

    public AssetPriority getPriority() {
        return priority;
    }
    public void setPriority(AssetPriority priority) {
        this.priority = priority;
    }
    public DLState getDlState() {
        return dlState;
    }
    public void setDlState(DLState dlState) {
        this.dlState = dlState;
    }
    public void setProgress(int dProgress){ progress = dProgress; }
    public int getProgress(){ return progress; }
    public Asset getAsset(){ return asset; }
    public String getGroupID() {
        return groupID;
    }
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }
    public AssetRef getAssetRef() { return assetRef; }
    public void setAssetRef(AssetRef ref) { assetRef = ref;}
    public GroupType getGroupType() {return groupType; }
    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }


    @Override
    public int compareTo(@NonNull DownloadAsset asset) {
        // Returns the other entry's ordinal minus this one's, so the higher ordinal sorts first:
        // this at ordinal 3 against ordinal 1 gives 1 - 3 = -2, making this the queue head.
        return asset.getPriority().ordinal()-this.getPriority().ordinal();
    }


}
