package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;

/**
 * Hears the answers of IDataPersistence. All callbacks default to no-ops.
 */
public class PersistenceHandler {

    public void onSuccessLoadSource(SourceDB source) {}
    public void onSuccessLoadTour(Tour tour) {}
    public void onFailure(Throwable error) {}
}
