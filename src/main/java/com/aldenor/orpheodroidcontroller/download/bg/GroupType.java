package com.aldenor.orpheodroidcontroller.download.bg;

/**
 * Les asset sont organisés par groupe
 */
public enum GroupType {
    TOUR,
    STOP,
    APP,
    /**
     * Marks an individually requested asset, which stop reprioritisation leaves untouched.
     */
    ASSET
}
