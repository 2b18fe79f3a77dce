package com.aldenor.orpheodroidcontroller.managers.theme;

import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidmodel.tourml.extended.TourRef;

/**
 * The theme of the application loaded at start: its properties and its images (application
 * assets, found by the usage of their refs). Without an application nothing is themed.
 */
public class ThemeManager {

    private static ThemeManager instance;

    private Application application;

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * The property as an Integer (decimal text, such as a colour "-16777216"), or null when it is
     * missing or not a number.
     */
    public Integer getProperty(String name) {
        try {
            return Integer.valueOf(getPropertyString(name));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getPropertyString(String name) {
        if (application == null || application.getPropertySet() == null || application.getPropertySet().getList() == null) return null;
        for (Property property : application.getPropertySet().getList()) {
            if (property.getName().equalsIgnoreCase(name)) return property.getProperty();
        }
        return null;
    }

    /**
     * The first source uri of the application asset referred to with this usage, or null.
     */
    public String getAssetUri(String usage) {
        if (application == null || application.getTourRefList() == null || application.getAssetList() == null) return null;
        for (TourRef tourRef : application.getTourRefList()) {
            if (tourRef.getAssetRefList() == null) continue;
            for (AssetRef assetRef : tourRef.getAssetRefList()) {
                if (!usage.equals(assetRef.getUsage())) continue;
                for (Asset asset : application.getAssetList()) {
                    if (asset.getId().equals(assetRef.getId()) && asset.getSourceList() != null && !asset.getSourceList().isEmpty()) {
                        return asset.getSourceList().get(0).getUri();
                    }
                }
            }
        }
        return null;
    }
}
