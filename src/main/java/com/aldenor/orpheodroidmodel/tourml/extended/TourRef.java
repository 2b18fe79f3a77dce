package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.AssetRef;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * Names a tour of the application, the uri of its document, and the application assets it uses.
 */
public class TourRef {

    @Attribute(name = "id")
    private String id;
    @Attribute(name = "uri")
    private String uri;
    @ElementList(entry = "AssetRef", inline = true, required = false)
    private List<AssetRef> assetRefList;

    public String getId() { return id; }
    public String getUri() { return uri; }
    public List<AssetRef> getAssetRefList() { return assetRefList; }
}
