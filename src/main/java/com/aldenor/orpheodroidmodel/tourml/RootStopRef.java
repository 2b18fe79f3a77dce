package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;

/**
 * Names the stop a tour starts from.
 */
public class RootStopRef {

    @Attribute(name = "id")
    private String id;

    public String getId() { return id; }
}
