/*
 * Maps an Asset element of a tour or application document: the id that AssetRefs name, its Source
 * children read inline, and an optional PropertySet.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * A media asset with its sources and properties.
 */
public class Asset {

    @Attribute(name = "id")
    private String id;
    /**
     * Null when the asset has no Source element; callers check this before taking the first one.
     */
    @ElementList(entry = "Source", inline = true, required = false)
    private List<Source> sourceList;
    @Element(name = "PropertySet", required = false)
    private PropertySet propertySet;

    public String getId() { return id; }
    public List<Source> getSourceList() { return sourceList; }
    public PropertySet getPropertySet() { return propertySet; }
}
