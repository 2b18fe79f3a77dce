/*
 * Maps a Property element: its name attribute, which the managers match ignoring case, and its
 * text content.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * A named text value.
 */
public class Property {

    @Attribute(name = "name")
    private String name;
    @Text(required = false)
    private String property;

    public String getName() { return name; }
    public String getProperty() { return property; }
}
