/*
 * Maps the root Application element of the application document, which MenuActivity fetches from
 * the checked server and hands to ThemeManager.
 */
package com.aldenor.orpheodroidmodel.tourml.extended;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.PropertySet;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The application document: the tours it offers, its own assets (theme images) and its
 * properties (theme values).
 */
@Root(name = "Application")
public class Application {

    /**
     * Names the saved file, applications/<id>.xml.
     */
    @Attribute(name = "id")
    private String id;
    /**
     * MenuActivity loads only the tour of the first TourRef, while ThemeManager searches every
     * TourRef's asset refs for a usage.
     */
    @ElementList(entry = "TourRef", inline = true, required = false)
    private List<TourRef> tourRefList;
    /**
     * The assets that the TourRefs' asset refs point to by id; ThemeManager returns the first
     * source uri of the matching one.
     */
    @ElementList(entry = "Asset", inline = true, required = false)
    private List<Asset> assetList;
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getId() { return id; }
    public List<TourRef> getTourRefList() { return tourRefList; }
    public List<Asset> getAssetList() { return assetList; }
    public PropertySet getPropertySet() { return propertySet; }
}
