package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;

/**
 * Links a stop (srcId) to one of its child stops (destId).
 */
public class Connection {

    @Attribute(name = "srcId")
    private String srcId;
    @Attribute(name = "destId")
    private String destId;

    public String getSrcId() { return srcId; }
    public String getDestId() { return destId; }
}
