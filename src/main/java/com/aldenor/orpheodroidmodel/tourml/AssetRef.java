package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;

/**
 * Refers to an asset by id, with the usage it has where it is referred to.
 */
public class AssetRef {

    @Attribute(name = "id")
    private String id;
    @Attribute(name = "usage", required = false)
    private String usage;

    public String getId() { return id; }
    public String getUsage() { return usage; }
}
