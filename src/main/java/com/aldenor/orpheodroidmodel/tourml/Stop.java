/*
 * Maps a Stop element: the id that Connections and RootStopRef name, its view, title, asset refs
 * and properties.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * A stop of a tour. Its view names the screen that shows it ("List", "Group", "audio", ...).
 */
public class Stop {

    @Attribute(name = "id")
    private String id;
    /**
     * Optional in the mapping, but MenuActivity.openStop calls methods on it without a null check,
     * so each stop it opens needs a view.
     */
    @Attribute(name = "view", required = false)
    private String view;
    @Element(name = "Title", required = false)
    private String title;
    /**
     * Null when the stop has no AssetRef; TourMLManager.getAsset then finds nothing.
     */
    @ElementList(entry = "AssetRef", inline = true, required = false)
    private List<AssetRef> assetRefList;
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getId() { return id; }
    public String getView() { return view; }
    public String getTitle() { return title; }
    public List<AssetRef> getAssetRefList() { return assetRefList; }
    public PropertySet getPropertySet() { return propertySet; }
}
