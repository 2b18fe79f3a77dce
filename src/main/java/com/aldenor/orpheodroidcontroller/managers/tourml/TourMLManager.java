package com.aldenor.orpheodroidcontroller.managers.tourml;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Connection;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Looks things up in a tour: a stop's assets by usage, its child stops and its properties.
 */
public class TourMLManager {

    private static TourMLManager instance;

    public static synchronized TourMLManager getInstance() {
        if (instance == null) {
            instance = new TourMLManager();
        }
        return instance;
    }

    public Asset getAsset(Tour tour, Stop stop, String usage) {
        return getAsset(tour, stop, Collections.singletonList(usage));
    }

    /**
     * The tour asset of the stop's first asset ref whose usage is one of usages, or null.
     */
    public Asset getAsset(Tour tour, Stop stop, List<String> usages) {
        if (tour == null || stop == null || stop.getAssetRefList() == null || tour.getAssetList() == null) return null;
        for (AssetRef assetRef : stop.getAssetRefList()) {
            if (usages.contains(assetRef.getUsage())) {
                for (Asset asset : tour.getAssetList()) {
                    if (asset.getId().equals(assetRef.getId())) return asset;
                }
            }
        }
        return null;
    }

    /**
     * The stops that the tour's connections lead to from stop, in connection order, in a new list.
     */
    public List<Stop> getNextStops(Tour tour, Stop stop) {
        List<Stop> nextStops = new ArrayList<>();
        if (tour.getConnectionList() == null) return nextStops;
        for (Connection connection : tour.getConnectionList()) {
            if (connection.getSrcId().equals(stop.getId())) {
                for (Stop next : tour.getStopList()) {
                    if (next.getId().equals(connection.getDestId())) nextStops.add(next);
                }
            }
        }
        return nextStops;
    }

    public String getProperty(Stop stop, String name) {
        return getProperty(stop, Collections.singletonList(name));
    }

    /**
     * The value of the stop's first property whose name is one of names in any case, or null.
     */
    public String getProperty(Stop stop, List<String> names) {
        if (stop == null || stop.getPropertySet() == null || stop.getPropertySet().getList() == null) return null;
        for (Property property : stop.getPropertySet().getList()) {
            for (String name : names) {
                if (property.getName().equalsIgnoreCase(name)) return property.getProperty();
            }
        }
        return null;
    }
}
