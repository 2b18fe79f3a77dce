package com.aldenor.orpheodroidcontroller.persistence;

import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

/**
 * Keeps the downloaded documents and sources. The handler of a save may be null.
 */
public interface IDataPersistence {

    /**
     * The server base that the uris of the stored documents name.
     */
    String getServerURI();

    void saveTour(Tour tour, PersistenceHandler handler);

    void saveApplication(Application application, PersistenceHandler handler);

    void saveSource(SourceDB source, PersistenceHandler handler);

    boolean isSourceSaved(String uri);

    /**
     * Answers on the caller's thread: onSuccessLoadSource when saved, onFailure when not.
     */
    void getSourceByUri(String uri, PersistenceHandler handler);

    /**
     * Answers on the caller's thread: onSuccessLoadTour when saved, onFailure when not.
     */
    void getTourById(String id, PersistenceHandler handler);
}
