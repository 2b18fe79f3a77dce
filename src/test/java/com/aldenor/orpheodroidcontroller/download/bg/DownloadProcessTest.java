/*
 * Tests that download processes fill a shared priority queue of DownloadAsset entries in the right
 * order from a sample tour. Each test builds one process over the queue field and calls its sort
 * methods for the application, the tour, stops or a single asset, checking the counts some of them
 * return. It then drains a rebuilt copy of the queue and checks the ids, priorities and group
 * types position by position.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;

import com.aldenor.SampleContent;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;

import static org.junit.Assert.assertEquals;

/**
 * The queue rules the downloads rest on: priority levels, format refinement, demotion of earlier
 * immediate work, and what each process leaves waiting.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProcessTest {

    private Context context;
    private DataFilesPersistence persistence;
    private Tour tour;
    /**
     * Each process receives this queue in its constructor and adds to it through its sort calls.
     * drain reads a copy, so the queue keeps its entries. JUnit builds a new test instance for
     * each test method, so every test starts with an empty queue.
     */
    private final PriorityQueue<DownloadAsset> queue = new PriorityQueue<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        persistence = new DataFilesPersistence(context);
        tour = SampleContent.document(Tour.class, "tour.xml");
    }

    /**
     * Fails the test with an AssertionError naming the id when no stop of the sample tour matches,
     * instead of returning null.
     */
    private Stop stop(String id) {
        for (Stop stop : tour.getStopList()) if (stop.getId().equals(id)) return stop;
        throw new AssertionError(id);
    }

    /** The queue's order once rebuilt, as DownloadManager does before a task takes it. */
    private List<DownloadAsset> drain() {
        // A PriorityQueue orders an entry only when it is added, so an entry whose priority
        // changed while queued can sit out of place. Adding a copy to a fresh queue re-sorts every
        // entry by its current compareTo.
        PriorityQueue<DownloadAsset> rebuilt = new PriorityQueue<>();
        rebuilt.addAll(new ArrayList<>(queue));
        List<DownloadAsset> order = new ArrayList<>();
        while (!rebuilt.isEmpty()) order.add(rebuilt.poll());
        return order;
    }

    /**
     * Keeps the order of the given list, so an id list can be compared with an exact expected
     * sequence.
     */
    private static List<String> ids(List<DownloadAsset> assets) {
        List<String> ids = new ArrayList<>();
        for (DownloadAsset asset : assets) ids.add(asset.getAsset().getId());
        return ids;
    }

    @Test
    public void progressive_putsTheAssetThenTheLastStopThenThePreviousStopByFormat() {
        // The calls run in this order: tour, slideshow stop, audio stop, then one asset of
        // stop-unity. The asset requested last must come out first.
        DownloadProcess process = new ProgressiveDownloadProcess(queue);

        process.sortTourAssets(context, tour, persistence);
        process.sortStopAssets(context, tour, stop("stop-slideshow"), persistence);
        assertEquals(4, process.sortStopAssets(context, tour, stop("stop-audio"), persistence));
        assertEquals(1, process.sortAnAsset(context, stop("stop-unity"), DownloadManager.getInstance().searchTourAssetById(tour, "scene"), persistence));

        List<DownloadAsset> order = drain();
        assertEquals("scene", order.get(0).getAsset().getId());
        assertEquals(AssetPriority.REQUIRED_IMMEDIATE_ASSET, order.get(0).getPriority());
        // These three are compared as a set, so their order among themselves is free. Only their
        // place after the head is fixed.
        assertEquals(new HashSet<>(Arrays.asList("image-hall-1", "image-hall-2", "thumb-hall")), new HashSet<>(ids(order.subList(1, 4))));
        // These three are compared in exact order. The audio entry carries
        // REQUIRED_IMMEDIATE_AUDIO and the image after it REQUIRED_HIGH_IMAGE, which shows format
        // refinement splitting work within one level.
        assertEquals(Arrays.asList("audio-hall", "image-hall-3", "audio-synchro"), ids(order.subList(4, 7)));
        assertEquals(AssetPriority.REQUIRED_IMMEDIATE_AUDIO, order.get(4).getPriority());
        assertEquals(AssetPriority.REQUIRED_HIGH_IMAGE, order.get(5).getPriority());
        assertEquals(GroupType.STOP, order.get(1).getGroupType());
    }

    @Test
    public void specific_leavesAllButTheRequestedStopNotRequired() throws Exception {
        // Here, sorting the application returns 1 and the stop-unity request returns 1. The head
        // ends up as scene with REQUIRED_IMMEDIATE_APPLICATION priority.
        DownloadProcess process = new SpecificRequiredAssetsDownloadProcess(queue);

        assertEquals(1, process.sortApplicationAssets(context, SampleContent.document(Application.class, "application.xml"), persistence));
        process.sortTourAssets(context, tour, persistence);
        assertEquals(1, process.sortStopAssets(context, tour, stop("stop-unity"), persistence));

        List<DownloadAsset> order = drain();
        assertEquals("scene", order.get(0).getAsset().getId());
        assertEquals(AssetPriority.REQUIRED_IMMEDIATE_APPLICATION, order.get(0).getPriority());
        // Eight entries in all: the head plus seven left waiting, and each of the seven must be
        // NOT_REQUIRED.
        assertEquals(8, order.size());
        for (DownloadAsset waiting : order.subList(1, 8)) assertEquals(AssetPriority.NOT_REQUIRED, waiting.getPriority());
    }
}
