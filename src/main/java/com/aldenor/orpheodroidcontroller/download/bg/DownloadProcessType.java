package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * The ways DownloadManager can order and count a download (see the DownloadProcess subclasses).
 */
public enum DownloadProcessType {
    COMPLETE,
    PROGRESSIVE,
    SPECIFIC
}
