/*
 * Maps the root Tour element of a tour document, which DataFilesPersistence saves as
 * tours/<id>.xml. Stops, assets and connections are inline lists of sibling elements, and each is
 * null when absent.
 */
package com.aldenor.orpheodroidmodel.tourml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * A tour: its metadata, stops, assets and the connections between stops.
 */
@Root(name = "Tour")
public class Tour {

    /**
     * Used as the file name of the saved tour, and passed as the "tour" extra when a stop opens
     * another screen.
     */
    @Attribute(name = "id")
    private String id;
    @Element(name = "TourMetadata", required = false)
    private TourMetaData tourMetaData;
    @ElementList(entry = "Stop", inline = true, required = false)
    private List<Stop> stopList;
    @ElementList(entry = "Asset", inline = true, required = false)
    private List<Asset> assetList;
    @ElementList(entry = "Connection", inline = true, required = false)
    private List<Connection> connectionList;

    public String getId() { return id; }
    public TourMetaData getTourMetaData() { return tourMetaData; }
    public List<Stop> getStopList() { return stopList; }
    public List<Asset> getAssetList() { return assetList; }
    public List<Connection> getConnectionList() { return connectionList; }
}
