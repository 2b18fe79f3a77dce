/*
 * Robolectric tests of the DownloadManager singleton against the content server stub and its
 * sample content. setUp resets the singleton and starts the server, and tearDown resets it again
 * and stops the server, so every test starts from an empty queue. Recorder counts each handler's
 * callbacks, while the shared order list records the download order across all handlers in a test.
 * holdTasks blocks the serial executor so that several requests can be queued before any task
 * runs, and drainTasks waits until everything queued before it has run.
 */
package com.aldenor.orpheodroidcontroller.download.bg;

import android.content.Context;
import android.os.AsyncTask;

import com.aldenor.SampleContent;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import stubs.ContentServer;

import static com.aldenor.SampleContent.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Robolectric supplies the application, the main looper and the AsyncTask executors these tests
 * use.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    /** Root r, child c, grandchild g, and x one level deeper than a tour download looks. */
    private static final String CHAIN = "<Tour id='chain'><TourMetadata><RootStopRef id='r'/></TourMetadata>"
            + "<Stop id='r' view='List'><AssetRef id='a-root' usage='image'/></Stop>"
            + "<Stop id='c' view='audio'><AssetRef id='a-child' usage='audio_media'/></Stop>"
            + "<Stop id='g' view='unity'><AssetRef id='a-grand' usage='unity_scene'/></Stop>"
            + "<Stop id='x' view='audio'><AssetRef id='a-far' usage='image'/></Stop>"
            + asset("a-far", "hall-3.png", "image/png", 124) + asset("a-grand", "scene.zip", "application/zip", 305)
            + asset("a-child", "hall.wav", "audio/wav", 4044) + asset("a-root", "hall-1.png", "image/png", 124)
            + "<Connection srcId='r' destId='c'/><Connection srcId='c' destId='g'/><Connection srcId='g' destId='x'/></Tour>";

    private ContentServer server;
    private Context context;
    private DataFilesPersistence persistence;
    private DownloadManager manager;
    /**
     * Shared by every Recorder in a test, so it records the global download order; it is
     * synchronized because callbacks may add to it while the test reads it.
     */
    private final List<String> order = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Builds an Asset with one Source under content.server/media; filesize is the size the asset
     * declares, which the tests vary independently of the real file.
     */
    private static String asset(String id, String file, String format, int size) {
        return "<Asset id='" + id + "'><Source uri='http://content.server/media/" + file + "' format='" + format
                + "' part='x' filesize='" + size + "'/></Asset>";
    }

    /** Records what a caller's handler hears; every downloaded asset also goes to order. */
    private class Recorder extends DownloadAssetHandler {
        /**
         * Counts the calls to each callback; allDone also shows whether completion was reported
         * more than once.
         */
        int started, downloading, allDone, cancelled;
        final List<String> downloaded = Collections.synchronizedList(new ArrayList<String>());
        final List<Integer> progress = Collections.synchronizedList(new ArrayList<Integer>());
        /**
         * The last error reported; it stays null while downloads succeed.
         */
        Throwable failure;

        @Override public void onStartDownload() { started++; }
        @Override public void onDownloadingAsset(DownloadAsset a) { downloading++; }
        @Override public void onDownloadedAsset(DownloadAsset a) { downloaded.add(a.getAsset().getId()); order.add(a.getAsset().getId()); }
        @Override public void onDownloadingAllAssets(int percent) { progress.add(percent); }
        @Override public void onDownloadedAllAssets() { allDone++; }
        @Override public void onFailureDownload(Throwable error) { failure = error; }
        @Override public void onCancelDownload() { cancelled++; }
    }

    @Before
    public void setUp() throws Exception {
        // Resetting before each test too means a singleton left behind by another test class
        // brings no queued entries with it.
        SampleContent.resetDownloadManager();
        server = SampleContent.startServer();
        context = RuntimeEnvironment.getApplication();
        persistence = new DataFilesPersistence(context);
        manager = DownloadManager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // Resets before stopping the server so that no running task is left requesting from a
        // closed server.
        SampleContent.resetDownloadManager();
        server.stop();
    }

    private File assetFile(String name) {
        // Downloads are stored directly in the manager's asset folder under the file name from the
        // source URI; an empty name gives the folder itself.
        return new File(manager.getPathDownloadAssets(context), name);
    }

    private static String fileName(Asset asset) {
        String uri = asset.getSourceList().get(0).getUri();
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    private static Stop stop(Tour tour, String id) {
        for (Stop stop : tour.getStopList()) if (stop.getId().equals(id)) return stop;
        // An unknown id fails the test at once instead of passing null on.
        throw new AssertionError(id);
    }

    /** Holds the serial executor that the download tasks run on until the latch opens. */
    private static CountDownLatch holdTasks() {
        final CountDownLatch release = new CountDownLatch(1);
        // The serial executor runs one job at a time, so this blocking job keeps every download
        // task queued behind it until release.countDown.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        return release;
    }

    /** Waits until every task queued on the serial executor so far has run. */
    private static void drainTasks() throws InterruptedException {
        final CountDownLatch ran = new CountDownLatch(1);
        // Jobs on the serial executor run in order, so when this one has run, every task queued
        // earlier has finished; await keeps the main looper running so their callbacks are
        // delivered.
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        await(() -> ran.getCount() == 0);
    }

    @Test
    public void downloadTourAssets_downloadsSavesAndReportsEveryAsset() throws Exception {
        Tour tour = SampleContent.document(Tour.class, "tour.xml");
        Recorder handler = new Recorder();

        manager.downloadTourAssets(context, tour, persistence, handler);
        await(() -> handler.allDone > 0);

        assertEquals(1, handler.started);
        // The sample tour has seven assets, and each one is reported as downloaded once.
        assertEquals(7, handler.downloaded.size());
        // At least one downloading call per asset; the exact number is not fixed.
        assertTrue(handler.downloading >= 7);
        assertEquals(100, (int) handler.progress.get(handler.progress.size() - 1));
        for (Asset asset : tour.getAssetList()) {
            assertArrayEquals(SampleContent.media(fileName(asset)), Files.readAllBytes(assetFile(fileName(asset)).toPath()));
            assertTrue(persistence.isSourceSaved(asset.getSourceList().get(0).getUri()));
        }
        // Draining first shows that no later task run repeats the completion callback.
        drainTasks();
        assertEquals(1, handler.allDone);
    }

    @Test
    public void progressiveProcess_putsTheNearStopsFirstAndCountsTheirRefs() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.PROGRESSIVE);
        Recorder handler = new Recorder();

        manager.downloadTourAssets(context, SampleContent.tour(CHAIN), persistence, handler);
        await(() -> handler.downloaded.size() == 4);

        // Near stops by format (image, audio, application), then the far one.
        assertEquals(Arrays.asList("a-root", "a-child", "a-grand", "a-far"), handler.downloaded);
        // Only the three near refs count toward progress: 1/3, 2/3 and 3/3 give 33, 66 and 100,
        // and the far asset adds nothing.
        assertEquals(Arrays.asList(33, 66, 100), handler.progress);
        assertEquals(1, handler.allDone);
    }

    @Test
    public void specificProcess_leavesTheFarStopsWaiting() throws Exception {
        manager.setDownloadProcessType(DownloadProcessType.SPECIFIC);
        Recorder handler = new Recorder();

        manager.downloadTourAssets(context, SampleContent.tour(CHAIN), persistence, handler);
        await(() -> handler.allDone == 1);

        // Compared as a set because this process does not fix the order of the three near assets.
        assertEquals(new HashSet<>(Arrays.asList("a-root", "a-child", "a-grand")), new HashSet<>(handler.downloaded));
        assertEquals(Arrays.asList(33, 66, 100), handler.progress);
        // The far entry is still the manager's current one, marked NOT_REQUIRED, and its file is
        // never written.
        DownloadAsset waiting = manager.getCurrentAssetDownloading();
        assertEquals("a-far", waiting.getAsset().getId());
        assertEquals(AssetPriority.NOT_REQUIRED, waiting.getPriority());
        assertFalse(assetFile("hall-3.png").exists());
        // The task ends once only entries that are not required are left.
        drainTasks();
    }

    @Test
    public void downloadStopAssets_putsTheStopAheadOfItsTour() throws Exception {
        Tour tour = SampleContent.document(Tour.class, "tour.xml");
        Recorder tourHandler = new Recorder();
        Recorder stopHandler = new Recorder();
        // Holding the executor lets both requests queue before either task starts, so the stop's
        // priority decides the order.
        CountDownLatch release = holdTasks();

        manager.downloadTourAssets(context, tour, persistence, tourHandler);
        manager.downloadStopAssets(context, tour, stop(tour, "stop-slideshow"), persistence, stopHandler);
        release.countDown();
        await(() -> order.size() == 7);

        // The first three downloads are the slideshow stop's images, in any order; all seven tour
        // assets still arrive afterwards.
        assertEquals(new HashSet<>(Arrays.asList("image-hall-1", "image-hall-2", "image-hall-3")), new HashSet<>(order.subList(0, 3)));
        assertEquals(3, stopHandler.downloaded.size());
        assertEquals(1, stopHandler.allDone);
        // The tour's handler is told of one cancel while the stop's request runs.
        assertEquals(1, tourHandler.cancelled);
    }

    @Test
    public void downloadAsset_putsAnAssetAlreadyQueuedByItsTourFirst() throws Exception {
        Tour tour = SampleContent.document(Tour.class, "tour.xml");
        Recorder assetHandler = new Recorder();
        CountDownLatch release = holdTasks();

        manager.downloadTourAssets(context, tour, persistence, new Recorder());
        // The scene asset is requested on its own after the whole tour has been queued.
        manager.downloadAsset(context, stop(tour, "stop-unity"), manager.searchTourAssetById(tour, "scene"), persistence, assetHandler);
        release.countDown();
        await(() -> order.size() == 7);

        // The explicitly requested asset comes first even though its tour had already queued it.
        assertEquals("scene", order.get(0));
        assertEquals(1, assetHandler.allDone);
    }

    @Test
    public void downloadApplicationAssets_downloadsTheThemeImage() throws Exception {
        Application application = SampleContent.document(Application.class, "application.xml");
        Recorder handler = new Recorder();

        manager.downloadApplicationAssets(context, application, persistence, handler);
        await(() -> handler.allDone == 1);

        // The sample application document yields a single asset, theme-bg.
        assertEquals(Collections.singletonList("theme-bg"), handler.downloaded);
        assertArrayEquals(SampleContent.media("theme-bg.png"), Files.readAllBytes(assetFile("theme-bg.png").toPath()));
        assertTrue(persistence.isSourceSaved("http://content.server/media/theme-bg.png"));
    }

    /**
     * Downloads one asset of the sample tour as part of stop-audio and waits until its handler
     * reports completion.
     */
    private Recorder downloadAsset(String id) throws Exception {
        Tour tour = SampleContent.document(Tour.class, "tour.xml");
        Recorder handler = new Recorder();
        manager.downloadAsset(context, stop(tour, "stop-audio"), manager.searchTourAssetById(tour, id), persistence, handler);
        await(() -> handler.allDone == 1);
        return handler;
    }

    @Test
    public void downloadAsset_downloadsAndSavesOneAsset() throws Exception {
        Recorder handler = downloadAsset("audio-hall");

        assertEquals(Collections.singletonList("audio-hall"), handler.downloaded);
        assertArrayEquals(SampleContent.media("hall.wav"), Files.readAllBytes(assetFile("hall.wav").toPath()));
        assertTrue(persistence.isSourceSaved("http://content.server/media/hall.wav"));
    }

    @Test
    public void zipSource_isUnpackedIntoItsZipsFolder() throws Exception {
        downloadAsset("scene");

        // Archives are unpacked under the zips folder, in a directory named after the archive's
        // file name.
        File unpacked = new File(manager.getPathDownloadZips(context), "scene.zip/scene/level/start.txt");
        assertEquals("start\n", new String(Files.readAllBytes(unpacked.toPath()), "UTF-8"));
    }

    @Test
    public void partialFile_isResumedAndCompleteFile_isReportedWithoutRequest() throws Exception {
        byte[] audio = SampleContent.media("hall.wav");
        assetFile("").mkdirs();
        try (FileOutputStream out = new FileOutputStream(assetFile("hall.wav"))) {
            // Only the first 1500 bytes are written, leaving a partial file to be resumed.
            out.write(audio, 0, 1500);
        }
        // A complete copy, so the task finds the file finished before making any request.
        Files.write(assetFile("thumb-hall.png").toPath(), SampleContent.media("thumb-hall.png"));

        downloadAsset("audio-hall");
        Recorder complete = downloadAsset("thumb-hall");

        // The resumed file ends up byte-for-byte equal to the full media.
        assertArrayEquals(audio, Files.readAllBytes(assetFile("hall.wav").toPath()));
        assertEquals(Collections.singletonList("thumb-hall"), complete.downloaded);
        // The complete file is still reported as downloaded, and the server counts no request for
        // it.
        assertEquals(0, server.getRequests("/media/thumb-hall.png"));
    }

    @Test
    public void completeFirstSource_stillLetsTheOtherSourcesDownload() throws Exception {
        // One asset with two sources, the first of which is already complete on disk.
        Tour tour = SampleContent.tour("<Tour id='pair'><TourMetadata><RootStopRef id='r'/></TourMetadata><Stop id='r' view='List'/>"
                + "<Asset id='two'><Source uri='http://content.server/media/hall-1.png' format='image/png' part='x' filesize='124'/>"
                + "<Source uri='http://content.server/media/hall-2.png' format='image/png' part='x' filesize='124'/></Asset></Tour>");
        assetFile("").mkdirs();
        Files.write(assetFile("hall-1.png").toPath(), SampleContent.media("hall-1.png"));
        Recorder handler = new Recorder();

        manager.downloadTourAssets(context, tour, persistence, handler);
        await(() -> handler.allDone == 1);
        // Draining makes sure the second source's work is finished before its file is checked.
        drainTasks();

        assertArrayEquals(SampleContent.media("hall-2.png"), Files.readAllBytes(assetFile("hall-2.png").toPath()));
        assertTrue(persistence.isSourceSaved("http://content.server/media/hall-2.png"));
    }

    @Test
    public void partialFileLongerThanTheServerBody_endsTheDownload() throws Exception {
        Tour tour = SampleContent.tour("<Tour id='stale'><TourMetadata><RootStopRef id='r'/></TourMetadata><Stop id='r' view='List'/>"
                + asset("grown", "hall-1.png", "image/png", 4000) + "</Tour>");
        assetFile("").mkdirs();
        // 2000 zero bytes already on disk for a source that declares 4000.
        Files.write(assetFile("hall-1.png").toPath(), new byte[2000]);
        Recorder handler = new Recorder();

        manager.downloadTourAssets(context, tour, persistence, handler);
        drainTasks();

        // The task still reports completion instead of waiting for bytes that never come.
        assertEquals(1, handler.allDone);
    }

    @Test
    public void failingSource_isNeitherSavedNorCountedAndTheErrorIsReported() throws Exception {
        Tour tour = SampleContent.tour("<Tour id='broken'><TourMetadata><RootStopRef id='r'/></TourMetadata>"
                + "<Stop id='r' view='List'/>" + asset("ok", "hall-1.png", "image/png", 124)
                + asset("missing", "missing.png", "image/png", 10) + "</Tour>");
        Recorder handler = new Recorder();

        manager.downloadTourAssets(context, tour, persistence, handler);
        await(() -> handler.failure != null);

        assertEquals(Collections.singletonList("ok"), handler.downloaded);
        // One of the two assets succeeded before the failure, so progress stopped at 1/2, that is
        // 50.
        assertEquals(Collections.singletonList(50), handler.progress);
        // A failing source means completion is never reported.
        assertEquals(0, handler.allDone);
        assertFalse(persistence.isSourceSaved("http://content.server/media/missing.png"));
        assertTrue(persistence.isSourceSaved("http://content.server/media/hall-1.png"));
    }

    @Test
    public void cancel_stopsTheTaskAndLeavesItsEntriesQueued() throws Exception {
        Recorder handler = new Recorder();
        CountDownLatch release = holdTasks();

        manager.downloadTourAssets(context, SampleContent.document(Tour.class, "tour.xml"), persistence, handler);
        // Cancelled while the task is still held, before it has downloaded anything.
        manager.cancelDownloadAssetTask();
        release.countDown();
        drainTasks();

        assertEquals(1, handler.cancelled);
        assertTrue(handler.downloaded.isEmpty());
        // Cancelling leaves the entries queued, so the manager still has a current entry.
        assertNotNull(manager.getCurrentAssetDownloading());
        assertFalse(assetFile("hall.wav").exists());
    }

    @Test
    public void pausedTask_waitsForResumeAndStoppedTask_downloadsNothing() throws Exception {
        Tour tour = SampleContent.document(Tour.class, "tour.xml");
        Recorder handler = new Recorder();
        // Builds the task directly on a queue of its own, so pause, resume and stop are tested
        // without the manager.
        PriorityQueue<DownloadAsset> queue = new PriorityQueue<>();
        queue.add(new DownloadAsset(manager.searchTourAssetById(tour, "audio-hall"), AssetPriority.REQUIRED, GroupType.TOUR, "tour-1"));
        DownloadAssetsTask task = new DownloadAssetsTask(manager.getPathDownloadAssets(context), manager.getPathDownloadZips(context), queue, persistence, handler);

        task.pause();
        // The thread pool lets the task run at once instead of waiting in the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // A 300 ms window in which the paused task must not download anything.
        Thread.sleep(300);
        assertTrue(handler.downloaded.isEmpty());
        task.resume();
        // The task takes entries out of the queue as it processes them, so an empty queue means it
        // is done.
        await(queue::isEmpty);
        assertEquals(Collections.singletonList("audio-hall"), handler.downloaded);

        queue.add(new DownloadAsset(manager.searchTourAssetById(tour, "image-hall-1"), AssetPriority.REQUIRED, GroupType.TOUR, "tour-1"));
        DownloadAssetsTask stopped = new DownloadAssetsTask(manager.getPathDownloadAssets(context), manager.getPathDownloadZips(context), queue, persistence, handler);
        stopped.pause();
        stopped.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Stopping the task while it is paused ends it without a download, and the entry stays in
        // the queue.
        stopped.stop();
        await(() -> stopped.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, queue.size());
        assertFalse(assetFile("hall-1.png").exists());
    }
}
