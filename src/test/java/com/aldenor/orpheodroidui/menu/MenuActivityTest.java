/*
 * Robolectric tests of MenuActivity against a stub ContentServer that setUp starts for each test.
 * The activity shows a stack of MenuFragment lists once its content is in. The helpers take the
 * last fragment as the screen, bind rows through its ListView adapter, tap them, and read the
 * action bar title and back button. setUp and tearDown both reset the shared DownloadManager, so
 * no state passes from one test to the next, and tearDown destroys the activity before stopping
 * the server.
 */
package com.aldenor.orpheodroidui.menu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.preference.PreferenceManager;

import com.aldenor.SampleContent;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.player.StopAudioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Root stop children as the list shows them: keycode, " - ", title, in display order.
     */
    private static final List<String> ROOT_ROWS = Arrays.asList("1 - Paintings", "2 - Quizzes", "3 - The great hall", "4 - 3D visit", "5 - The hall's film");

    private ContentServer server;
    private ActivityController<MenuActivity> controller;
    private MenuActivity activity;

    @Before
    public void setUp() throws Exception {
        SampleContent.resetDownloadManager();
        server = SampleContent.startServer();
    }

    /**
     * setup() runs the activity up to resumed. The await then blocks until the fragment manager
     * holds a fragment, so helpers that read current() have a list to work on.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = controller.get();
        SampleContent.await(() -> !activity.getSupportFragmentManager().getFragments().isEmpty());
    }

    @After
    public void tearDown() throws Exception {
        // controller stays null when a test fails before building the activity. The null check
        // keeps teardown from hiding that failure with a NullPointerException.
        if (controller != null) controller.pause().stop().destroy();
        SampleContent.resetDownloadManager();
        server.stop();
    }

    /**
     * Pushed lists are added after the root, so the last fragment in the manager is the one on
     * top.
     */
    private MenuFragment current() {
        List<?> fragments = activity.getSupportFragmentManager().getFragments();
        return (MenuFragment) fragments.get(fragments.size() - 1);
    }

    private ListView listView() {
        return current().getView().findViewById(R.id.list_listview);
    }

    /**
     * Asks the adapter for a new view with no convertView. The result reflects the adapter's
     * binding alone, not a child already laid out in the list.
     */
    private View row(int position) {
        return listView().getAdapter().getView(position, null, listView());
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = listView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) row(i).findViewById(R.id.list_item_text)).getText().toString());
        }
        return rows;
    }

    private void tap(int position) {
        // The id argument is 0. The click goes through the list's item click listener as a user
        // tap would.
        listView().performItemClick(row(position), position, 0);
    }

    private String title() {
        return activity.getOrpheoActionBar().getTitleTextView().getText().toString();
    }

    /**
     * The back button is taken as the first child of the title's parent, so this helper depends on
     * that layout order in the action bar.
     */
    private View backButton() {
        return ((ViewGroup) activity.getOrpheoActionBar().getTitleTextView().getParent()).getChildAt(0);
    }

    @Test
    public void start_showsTheRootStopsChildrenAfterTheDownloads() throws Exception {
        start();
        DataFilesPersistence persistence = new DataFilesPersistence(activity);

        assertEquals(ROOT_ROWS, rows());
        assertEquals("Welcome", title());
        // Both sources must be saved by the time the list is shown.
        assertTrue(persistence.isSourceSaved("http://content.server/media/theme-bg.png"));
        assertTrue(persistence.isSourceSaved("http://content.server/media/synchro.wav"));
    }

    @Test
    public void list_showsKeycodesThumbnailDescriptionThemeAndDrillsInAndBack() throws Exception {
        start();
        View hall = row(2);
        assertEquals(View.VISIBLE, hall.findViewById(R.id.list_item_vignette).getVisibility());
        assertNotNull(((ImageView) hall.findViewById(R.id.list_item_vignette)).getDrawable());
        assertEquals(View.GONE, row(0).findViewById(R.id.list_item_vignette).getVisibility());
        TextView groupDescription = row(1).findViewById(R.id.list_item_webview);
        assertEquals(View.VISIBLE, groupDescription.getVisibility());
        assertTrue(groupDescription.getText().toString().trim().endsWith("Two quizzes about the hall"));
        // The text color and the background color below are checked against exact integer values.
        assertEquals(-1, ((TextView) hall.findViewById(R.id.list_item_text)).getCurrentTextColor());
        ImageView background = current().getView().findViewById(R.id.list_background_imageview);
        assertNotNull(background.getDrawable());
        assertEquals(-15658718, ((ColorDrawable) background.getBackground()).getColor());
        assertFalse(backButton().getVisibility() == View.VISIBLE);

        // Row 1 is the Quizzes group, so tapping it pushes a list of its two children and shows
        // the back button.
        tap(1);
        assertEquals(Arrays.asList("Which painting is blue?", "When was the hall built?"), rows());
        assertEquals("Quizzes", title());
        assertEquals(View.VISIBLE, backButton().getVisibility());

        backButton().performClick();
        assertEquals(ROOT_ROWS, rows());
        assertEquals("Welcome", title());
    }

    @Test
    public void list_decodesEachThumbnailOnce() throws Exception {
        start();
        // Idling a second lets thumbnail loading posted to the main looper finish before the shown
        // bitmap is captured.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(1));
        Bitmap shown = thumbnail();

        // Binds the row outside a layout pass, as scrolling it into view does.
        row(2);
        // After rebinding, assertSame requires the very same Bitmap instance, so the row must not
        // decode its thumbnail again.
        looper.idleFor(Duration.ofSeconds(1));

        assertNotNull(shown);
        assertSame(shown, thumbnail());
    }

    /** The bitmap of the great hall's row as the list shows it. */
    private Bitmap thumbnail() {
        // Reads the laid-out child instead of calling row(), because row() builds a new view that
        // is not on screen.
        ImageView vignette = listView().getChildAt(2).findViewById(R.id.list_item_vignette);
        return ((BitmapDrawable) vignette.getDrawable()).getBitmap();
    }

    @Test
    public void list_sortsALongListInReverseKeycodeOrder() throws Exception {
        start();
        // The root group r sets list_sort_by_keycode. Its 300 audio children are written from
        // keycode 300 down to 1, so document order is the reverse of keycode order.
        StringBuilder xml = new StringBuilder("<Tour id='long'><TourMetadata><RootStopRef id='r'/></TourMetadata><Stop id='r' view='Group'>"
                + "<PropertySet><Property name='list_sort_by_keycode'>true</Property></PropertySet></Stop>");
        for (int code = 300; code > 0; code--) {
            xml.append("<Stop id='s").append(code).append("' view='audio'><Title>s").append(code).append("</Title><PropertySet><Property name='keycode'>")
                    .append(code).append("</Property></PropertySet></Stop><Connection srcId='r' destId='s").append(code).append("'/>");
        }
        Tour tour = SampleContent.tour(xml.append("</Tour>").toString());
        MenuFragment root = current();

        // Opening the group pushes a new fragment. The await waits until the top fragment is no
        // longer the saved root.
        activity.openStop(tour, tour.getStopList().get(0));
        SampleContent.await(() -> current() != root);

        List<String> rows = rows();
        assertEquals(300, rows.size());
        // The list must come out s1 first and s300 last, ascending by keycode and reversing
        // document order.
        assertEquals("s1", rows.get(0));
        assertEquals("s300", rows.get(299));
    }

    @Test
    public void openStop_startsTheStopsScreenOrOpensAListAsAPopUp() throws Exception {
        start();
        // Row 2 is an audio stop, so the tap starts StopAudioActivity with the tour and stop ids
        // as string extras instead of pushing a list.
        tap(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopAudioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("tour-1", started.getStringExtra("tour"));
        assertEquals("stop-audio", started.getStringExtra("stop"));

        MenuFragment root = current();
        Stop group = null;
        // stop-group is looked up in the root fragment's own tour, so openStop gets the same Tour
        // object the menu already holds.
        for (Stop stop : root.mTour.getStopList()) if (stop.getId().equals("stop-group")) group = stop;
        activity.openStop(root.mTour, group);
        SampleContent.await(() -> current() != root);
        assertEquals(Arrays.asList("Which painting is blue?", "When was the hall built?"), rows());
        assertEquals("Quizzes", title());
        assertFalse(activity.isCurrentFragment(root));

        // The back button pops the pushed list, and the await waits until the root is on top
        // again.
        backButton().performClick();
        SampleContent.await(() -> current() == root);
        assertTrue(activity.isCurrentFragment(root));
        assertEquals("Welcome", title());
    }

    @Test
    public void start_withTheServerDown_saysSoAndShowsNoList() throws Exception {
        // Starting and then stopping a server yields a URI with nothing listening. It is written
        // to the default preferences under PREFERENCE_SERVER_URI before the activity is built.
        ContentServer down = new ContentServer(ContentServer.SAMPLE_CONTENT).start();
        down.stop();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(ServerManager.PREFERENCE_SERVER_URI, down.getUri()).commit();

        controller = Robolectric.buildActivity(MenuActivity.class).setup();
        activity = controller.get();
        // Waits until the title shows the unreachable message. No list fragment may have been
        // added by then.
        SampleContent.await(() -> title().equals(activity.getString(R.string.menu_server_unreachable)));

        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
