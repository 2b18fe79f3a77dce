package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * The named properties of a stop, an asset, a tour or an application.
 */
public class PropertySet {

    @ElementList(entry = "Property", inline = true, required = false)
    private List<Property> list;

    public List<Property> getList() { return list; }
}
