package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Download priority of a queued asset. Declaration order is the priority order: DownloadAsset
 * puts later constants first in the queue, decreaseGeneralPriorityInTheQueue demotes
 * REQUIRED_IMMEDIATE and every constant after it, and the worker never takes NOT_REQUIRED, which
 * therefore comes first so that it stays at the tail. Within a level the format variants set by
 * DownloadProcess.adjustPriorityAlongFormat put images first, then audio, applications (zips) and
 * videos.
 */
public enum AssetPriority {
    NOT_REQUIRED,
    REQUIRED,
    REQUIRED_VIDEO,
    REQUIRED_APPLICATION,
    REQUIRED_AUDIO,
    REQUIRED_IMAGE,
    REQUIRED_HIGH,
    REQUIRED_HIGH_VIDEO,
    REQUIRED_HIGH_APPLICATION,
    REQUIRED_HIGH_AUDIO,
    REQUIRED_HIGH_IMAGE,
    REQUIRED_IMMEDIATE,
    REQUIRED_IMMEDIATE_VIDEO,
    REQUIRED_IMMEDIATE_APPLICATION,
    REQUIRED_IMMEDIATE_AUDIO,
    REQUIRED_IMMEDIATE_IMAGE,
    /**
     * An asset asked for on its own (DownloadManager.downloadAsset): ahead of everything.
     */
    REQUIRED_IMMEDIATE_ASSET
}
