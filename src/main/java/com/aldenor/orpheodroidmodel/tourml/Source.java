package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;

/**
 * One file of an asset: where it is served, its media format, the part of the asset it is and
 * its size in bytes.
 */
public class Source {

    @Attribute(name = "uri")
    private String uri;
    @Attribute(name = "format", required = false)
    private String format;
    @Attribute(name = "part", required = false)
    private String part;
    @Attribute(name = "filesize", required = false)
    private int filesize;

    public String getUri() { return uri; }
    public String getFormat() { return format; }
    public String getPart() { return part; }
    public int getFilesize() { return filesize; }
}
