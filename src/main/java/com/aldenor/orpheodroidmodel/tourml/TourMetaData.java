/*
 * Maps the TourMetadata element; its RootStopRef gives the id of the stop that MenuActivity shows
 * first.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * A tour's metadata: its root stop, tour-level asset refs and properties.
 */
public class TourMetaData {

    /**
     * Optional in the mapping, yet MenuActivity.showRootStop reads its id without a check, so a
     * tour that is shown needs one.
     */
    @Element(name = "RootStopRef", required = false)
    private RootStopRef rootStopRef;
    @ElementList(entry = "AssetRef", inline = true, required = false)
    private List<AssetRef> assetRefList;
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public RootStopRef getRootStopRef() { return rootStopRef; }
    public List<AssetRef> getAssetRefList() { return assetRefList; }
    public PropertySet getPropertySet() { return propertySet; }
}
