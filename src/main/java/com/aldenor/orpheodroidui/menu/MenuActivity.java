/*
 * Work alternates between threads. Network reads run on plain background threads, and each step
 * hands back to the UI thread with runOnUiThread before it calls DownloadManager or touches views;
 * the download callbacks then start the next step. The fragments list is touched only on the UI
 * thread and acts as a stack, with the root fragment at index 0 and pop-ups above it. A failed
 * server check or parse only sets the action bar title.
 */
package com.aldenor.orpheodroidui.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.aldenor.orpheodroidcontroller.download.bg.DownloadAssetHandler;
import com.aldenor.orpheodroidcontroller.download.bg.DownloadManager;
import com.aldenor.orpheodroidcontroller.managers.server.ServerManager;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.TourMLXml;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidmodel.tourml.extended.Application;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.fragments.list.StopListFragment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. It checks the content server, loads the application document (the theme),
 * downloads the application's assets, loads the tour of its first TourRef, downloads the tour's
 * assets, then shows the tour's root stop as a list. Stops open from there: lists as pop-ups
 * over the current fragment, other views in the activity named by intent_stop_<view>.
 */
public class MenuActivity extends AppCompatActivity {

    private OrpheoActionBar actionBar;
    private IDataPersistence dataPersistence;
    /** The root fragment, then the open pop-ups; the last one is the current fragment. */
    private final List<MenuFragment> fragments = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);
        actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
        actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
        actionBar.hideHome();
        dataPersistence = new DataFilesPersistence(this);
        // checkServer and fetch block on the network, so they run off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadApplication();
            }
        }).start();
    }

    private void loadApplication() {
        // Null unless a HEAD request for the application document got HTTP 200; the title then
        // says so and nothing loads.
        ServerManager.Server server = ServerManager.getInstance().checkServer(this);
        if (server == null) {
            showTitle(R.string.menu_server_unreachable);
            return;
        }
        try {
            // Parsing skips elements the model does not map; any network or parse error goes to
            // the catch below.
            final Application application = fetch(Application.class, server.getUri() + getString(R.string.application_document));
            ThemeManager.getInstance().setApplication(application);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Called on the UI thread. Its success callback moves the tour load onto a new
                    // background thread, since fetch blocks.
                    DownloadManager.getInstance().downloadApplicationAssets(MenuActivity.this, application, dataPersistence, new DownloadAssetHandler() {
                        @Override
                        public void onDownloadedAllAssets() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadTour(application);
                                }
                            }).start();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("MENU-", "Could not load the application", e);
            showTitle(R.string.menu_content_unreadable);
        }
    }

    private void loadTour(Application application) {
        try {
            // Only the first TourRef is loaded; a null or empty list throws into the catch. The
            // stored uri starts with the base that persistence knows, and replace swaps that
            // prefix for the checked server's uri.
            final Tour tour = fetch(Tour.class, application.getTourRefList().get(0).getUri()
                    .replace(dataPersistence.getServerURI(), ServerManager.getInstance().getCheckedServer().getUri()));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Success and failure both show the tour, so the tour still opens when some of
                    // its assets did not download.
                    DownloadManager.getInstance().downloadTourAssets(MenuActivity.this, tour, dataPersistence, new DownloadAssetHandler() {
                        @Override
                        public void onDownloadedAllAssets() {
                            showRootStop(tour);
                        }

                        @Override
                        public void onFailureDownload(Throwable error) {
                            showRootStop(tour);
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e("MENU-", "Could not load the tour", e);
            showTitle(R.string.menu_content_unreadable);
        }
    }

    /**
     * Opens the uri with URL.openStream and parses the whole document; try-with-resources closes
     * the stream even when parsing throws.
     */
    private static <T> T fetch(Class<T> type, String uri) throws Exception {
        try (InputStream in = new URL(uri).openStream()) {
            return TourMLXml.read(type, in);
        }
    }

    /**
     * Posts to the UI thread, so the background steps can report through the title.
     */
    private void showTitle(final int text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                actionBar.setTitle(getString(text));
            }
        });
    }

    /**
     * Shows the tour's root stop as the root fragment, once.
     */
    private void showRootStop(final Tour tour) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-empty list means a root fragment is already shown, so a second call adds
                // nothing; a finishing activity gets no fragment.
                if (!fragments.isEmpty() || isFinishing()) return;
                String rootId = tour.getTourMetaData().getRootStopRef().getId();
                for (Stop stop : tour.getStopList()) {
                    if (stop.getId().equals(rootId)) addFragment(tour, stop, false);
                }
            }
        });
    }

    private void addFragment(Tour tour, Stop stop, boolean popUp) {
        StopListFragment fragment = new StopListFragment();
        // The fields are set before the commit, so they are in place before the fragment's
        // lifecycle starts; they are not passed as arguments.
        fragment.mTour = tour;
        fragment.mStop = stop;
        fragment.isPopUp = popUp;
        fragments.add(fragment);
        // Each fragment is added over the container without replacing, so the fragments below stay
        // in place under a pop-up.
        getSupportFragmentManager().beginTransaction().add(R.id.menu_fragment_container, fragment).commit();
    }

    /**
     * Opens a stop: "List", "Group" and "List Item" as a pop-up list over the current fragment,
     * any other view in the activity named by the string resource intent_stop_<view>, with the
     * ids of the tour and the stop.
     */
    public void openStop(Tour tour, Stop stop) {
        String view = stop.getView();
        if (view.equalsIgnoreCase("List") || view.equalsIgnoreCase("Group") || view.equalsIgnoreCase("List Item")) {
            addFragment(tour, stop, true);
            return;
        }
        // For view "audio" this looks up the string resource intent_stop_audio, whose value must
        // be a full class name. With no such resource the id is 0, getString throws and the catch
        // logs it, so opening the stop does nothing.
        int name = getResources().getIdentifier("intent_stop_" + view, "string", getPackageName());
        try {
            Intent intent = new Intent(this, Class.forName(getString(name)));
            intent.putExtra("tour", tour.getId());
            intent.putExtra("stop", stop.getId());
            startActivity(intent);
        } catch (Exception e) {
            Log.e("MENU-", "No screen for the view " + view, e);
        }
    }

    /**
     * Closes the last pop-up; the fragment under it becomes current again.
     */
    public void closeLastPopUpFragment() {
        // The root fragment at index 0 is never removed.
        if (fragments.size() <= 1) return;
        Fragment last = fragments.remove(fragments.size() - 1);
        getSupportFragmentManager().beginTransaction().remove(last).commit();
        // The fragment below counts as current only after the removal, so refresh runs last.
        fragments.get(fragments.size() - 1).refresh();
    }

    public boolean isCurrentFragment(Fragment fragment) {
        // Compared by identity: only the top of the stack is current, and when there are no
        // fragments, nothing is.
        return !fragments.isEmpty() && fragments.get(fragments.size() - 1) == fragment;
    }

    public OrpheoActionBar getOrpheoActionBar() {
        return actionBar;
    }
}
