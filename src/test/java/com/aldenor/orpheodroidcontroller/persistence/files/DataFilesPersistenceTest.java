/*
 * Checks DataFilesPersistence through a recording PersistenceHandler. Each callback appends a
 * short line to heard, and one final comparison of the whole list pins the order of the answers.
 * No wait comes before that assertion, so all four answers must already have arrived.
 */
package com.aldenor.orpheodroidcontroller.persistence.files;

import com.aldenor.SampleContent;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Tour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * What the screens rest on: answers on the caller's thread, a failure for what was never saved,
 * the last save of a source winning, and a saved tour read back whole.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFilesPersistenceTest {

    /**
     * Filled by the recorder's callbacks, in call order, for this test instance only.
     */
    private final List<String> heard = new ArrayList<>();

    /**
     * A source answer records the file path, so a stale save would show as /old/hall.wav. A tour
     * answer records the stop count, so a partly read tour would show a smaller number.
     */
    private final PersistenceHandler recorder = new PersistenceHandler() {
        @Override public void onSuccessLoadSource(SourceDB source) { heard.add("source " + source.getFilePath()); }
        @Override public void onSuccessLoadTour(Tour tour) { heard.add("tour " + tour.getStopList().size() + " stops"); }
        @Override public void onFailure(Throwable error) { heard.add("failure"); }
    };

    @Test
    public void answersFailureForTheUnsavedAndTheLastSaveOfASource() throws Exception {
        DataFilesPersistence persistence = new DataFilesPersistence(RuntimeEnvironment.getApplication());

        // Neither lookup has anything saved yet, so both must answer with onFailure, giving the
        // first two "failure" entries.
        persistence.getSourceByUri("http://content.server/media/hall.wav", recorder);
        persistence.getTourById("tour-1", recorder);
        // The same uri is saved twice with different file paths, with no handler. The later lookup
        // must answer with /new/hall.wav.
        persistence.saveSource(new SourceDB("http://content.server/media/hall.wav", "hall.wav", "/old/hall.wav", 4044), null);
        persistence.saveSource(new SourceDB("http://content.server/media/hall.wav", "hall.wav", "/new/hall.wav", 4044), null);
        persistence.getSourceByUri("http://content.server/media/hall.wav", recorder);
        // The sample tour is saved and then read back by its id, tour-1. It must come back with
        // all 8 stops.
        persistence.saveTour(SampleContent.document(Tour.class, "tour.xml"), null);
        persistence.getTourById("tour-1", recorder);

        assertEquals(Arrays.asList("failure", "failure", "source /new/hall.wav", "tour 8 stops"), heard);
        // A second DataFilesPersistence over the same application still finds the source. So the
        // save is not held only in the first instance.
        assertTrue(new DataFilesPersistence(RuntimeEnvironment.getApplication()).isSourceSaved("http://content.server/media/hall.wav"));
    }
}
