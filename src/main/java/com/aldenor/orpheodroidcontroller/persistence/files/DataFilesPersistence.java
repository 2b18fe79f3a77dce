/*
 * Stores each tour and application document as its own file, named by its id, under a folder of
 * the app's files dir, and every saved source together in one sources.xml index. Saves go through
 * write, which creates the folder and reports an error only to a non-null handler. Loads answer
 * through the handler on the caller's thread. The source methods read the whole index on each
 * call, and saveSource rewrites it, all under the one static lock.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import android.content.Context;

import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.TourMLXml;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.R;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps tours and applications as XML files, and the saved sources as an XML index, in the app's
 * files dir. Every instance works on the same files; the download worker saves from its own
 * thread, so access is serialized.
 */
public class DataFilesPersistence implements IDataPersistence {

    /**
     * Static, so that one lock spans every instance, since each instance works on the same files.
     * Java monitors are reentrant, so saveSource can call write while it already holds the lock.
     */
    private static final Object LOCK = new Object();

    private final Context context;

    public DataFilesPersistence(Context context) {
        this.context = context;
    }

    @Override
    public String getServerURI() {
        // Uris in the stored documents start with this base; MenuActivity swaps it for the checked
        // server's uri before fetching.
        return context.getString(R.string.server_uri);
    }

    @Override
    public void saveTour(Tour tour, PersistenceHandler handler) {
        write(tour, file("tours", tour.getId()), handler);
    }

    @Override
    public void saveApplication(Application application, PersistenceHandler handler) {
        write(application, file("applications", application.getId()), handler);
    }

    @Override
    public void getTourById(String id, PersistenceHandler handler) {
        Tour tour;
        try {
            synchronized (LOCK) {
                // A missing or unreadable tours/<id>.xml ends in onFailure. The handler is called
                // outside the lock and without a null check, so a load needs a handler.
                tour = TourMLXml.read(Tour.class, file("tours", id));
            }
        } catch (Exception e) {
            handler.onFailure(e);
            return;
        }
        handler.onSuccessLoadTour(tour);
    }

    @Override
    public void saveSource(SourceDB source, PersistenceHandler handler) {
        synchronized (LOCK) {
            SourceIndex index = readIndex();
            // Reading, replacing and writing stay under one hold of the lock, so two concurrent
            // saves can't drop each other's entry. A uri already present is removed first, so it
            // appears once, at the end; when find returns null, remove(null) removes nothing.
            index.sources.remove(find(index, source.getUri()));
            index.sources.add(source);
            write(index, new File(context.getFilesDir(), "sources.xml"), handler);
        }
    }

    @Override
    public boolean isSourceSaved(String uri) {
        synchronized (LOCK) {
            return find(readIndex(), uri) != null;
        }
    }

    @Override
    public void getSourceByUri(String uri, PersistenceHandler handler) {
        SourceDB source;
        synchronized (LOCK) {
            source = find(readIndex(), uri);
        }
        if (source != null) {
            handler.onSuccessLoadSource(source);
        } else {
            handler.onFailure(new FileNotFoundException("Source not saved: " + uri));
        }
    }

    /**
     * For example, folder "tours" and id "t1" give <files dir>/tours/t1.xml.
     */
    private File file(String folder, String id) {
        return new File(new File(context.getFilesDir(), folder), id + ".xml");
    }

    private void write(Object document, File file, PersistenceHandler handler) {
        try {
            synchronized (LOCK) {
                file.getParentFile().mkdirs();
                TourMLXml.write(document, file);
            }
        } catch (Exception e) {
            if (handler != null) handler.onFailure(e);
        }
    }

    private SourceIndex readIndex() {
        File file = new File(context.getFilesDir(), "sources.xml");
        try {
            // A missing or unparsable sources.xml counts as an empty index, so lookups then report
            // nothing saved.
            if (file.exists()) return TourMLXml.read(SourceIndex.class, file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new SourceIndex();
    }

    private static SourceDB find(SourceIndex index, String uri) {
        for (SourceDB source : index.sources) {
            if (source.getUri().equals(uri)) return source;
        }
        return null;
    }

    @Root(name = "Sources")
    static class SourceIndex {
        @ElementList(entry = "SourceDB", inline = true, required = false)
        List<SourceDB> sources = new ArrayList<>();
    }
}
