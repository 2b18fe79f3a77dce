/*
 * Shows the child stops of the current stop, mStop, as a list and moves down and back through the
 * stop tree inside one fragment. fillList rebuilds the adapter for mStop, records mStop in
 * backStackStops and restores its saved scroll position. Tapping a list-like stop saves the
 * current position, makes that stop mStop and calls fillList again; any other stop is opened
 * through MenuActivity. updateActionBar sets the title and a back button that pops backStackStops
 * and refills the list. onCreateView picks a background image and colour from stop properties,
 * falling back to the theme.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.menu.IMenuActionBar;
import com.aldenor.orpheodroidui.menu.MenuActivity;
import com.aldenor.orpheodroidui.menu.MenuFragment;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class StopListFragment extends MenuFragment implements IMenuActionBar {
	
	private List<Stop> backStackStops = new ArrayList<Stop>(); // We store all the user navigation hierarchy inside lists.
	/**
	 * Holds the first visible row at the moment the user went from a stop into one of its
	 * children. Entries are never removed, so returning to a stop restores that position each
	 * time.
	 */
	private HashMap<Stop, Integer> backStackStopsPositionList = new HashMap<Stop, Integer>(); // We store all the stop in the navigation hierarchy and its position in the list.
	private List<Stop> stops; // The current stop list
	private RelativeLayout mLayout;
	private ListView listView;	
	private ImageView mBackground;

	public StopListFragment() {
		
	}

	/**
	 * Override the onCreateView function of the MenuFragment allowing to display
	 * field of Stop list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		long time = System.currentTimeMillis();
		
		View layout = inflater.inflate(R.layout.stop_list, container, false);
		listView = (ListView) layout.findViewById(R.id.list_listview);
		mLayout = (RelativeLayout) layout.findViewById(R.id.list_layout);
		mBackground = (ImageView) layout.findViewById(R.id.list_background_imageview);
		
		// Try to load specific background for the StopList
		Asset bgStop = TourMLManager.getInstance().getAsset(mTour, mStop, "list_bg_image");
		if (bgStop != null) {
			updateBackgroundImage(bgStop.getSourceList().get(0).getUri());
		} else if (ThemeManager.getInstance().getAssetUri("theme_list_bg_image") != null) {
			updateBackgroundImage(ThemeManager.getInstance().getAssetUri("theme_list_bg_image"));
		} 
		
		// Try to load specific background color for the StopList
		Integer backgroundColor = null;
		try {
			// parseInt throws on a null or non-integer property, which leaves backgroundColor null
			// so the theme colour is tried.
			backgroundColor = Integer.parseInt(TourMLManager.getInstance().getProperty(mStop, "list_bg_color"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (backgroundColor == null) {
			backgroundColor = ThemeManager.getInstance().getProperty("theme_list_bg_color");
		}
		
		if (backgroundColor != null) {
			mBackground.setBackgroundColor(backgroundColor);
		}

		// The list is filled only when both the tour and the stop are set; otherwise the list
		// stays empty and only logs are written.
		if (mTour != null && mStop != null) {
			fillList();
		} else {
			if (mTour == null)Log.e("DEBUG", "mTour is null !!");
			if (mStop == null)Log.e("DEBUG", "mStop is null !! ");
			if (mStop != null && mStop.getAssetRefList() == null)Log.e("DEBUG", "mStop.getAssetRefList() is null !!");
		}

		Log.e("DEBUG", "LOAD LIST TIME = " + (System.currentTimeMillis() - time) + " ms");
		
		return layout;
	}
	
	/**
	 * Fill the stop list with a {@link ListAdapter} for building
	 * the layout of the list fragment.
	 * 
	 */
	public void fillList() {
		// Defaults come from resources, are overridden by theme properties, and then by mStop's
		// own list properties.
		boolean displayKeycode = false;
		boolean sortByKeycode = false;
		int itemBGColor = getResources().getColor(R.color.list_item_bg);
		int itemTextColor = getResources().getColor(R.color.list_item_text);

		// The contains check keeps each stop at most once. After a back press, mStop is already
		// the last entry, so refilling adds nothing.
		if (!backStackStops.contains(mStop)) {
			backStackStops.add(mStop);
		}

		if (ThemeManager.getInstance().getProperty("theme_listitem_text_color") != null) {
			itemTextColor = ThemeManager.getInstance().getProperty("theme_listitem_text_color");
		}

		if (ThemeManager.getInstance().getProperty("theme_listitem_bg_color") != null) {
			itemBGColor = ThemeManager.getInstance().getProperty("theme_listitem_bg_color");
		}

		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			for (Property property : mStop.getPropertySet().getList()) {
				try {
					if (property.getName().equalsIgnoreCase("list_display_keycode")) {
						displayKeycode = Boolean.parseBoolean(property.getProperty());
					}
					if (property.getName().equalsIgnoreCase("list_sort_by_keycode")) {
						sortByKeycode = Boolean.parseBoolean(property.getProperty());
					}
					if (property.getName().equalsIgnoreCase("list_spread_colors")) {
						Boolean.parseBoolean(property.getProperty());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (sortByKeycode) {
			// orderStopByCode sorts the list returned by getNextStops itself and returns that same
			// list.
			stops = orderStopByCode(TourMLManager.getInstance().getNextStops(mTour, mStop));
		} else {
			stops = TourMLManager.getInstance().getNextStops(mTour, mStop);
		}
        
		listView.clearAnimation();
        AnimationSet set = new AnimationSet(true);
        // Each row slides in from one row-width to the right over 300 ms. The 0.5 delay starts
        // each row 150 ms (half of 300) after the one before.
        Animation rightToLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        rightToLeft.setDuration(300);
        set.addAnimation(rightToLeft);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);
        
		listView.setAdapter(new ListAdapter(mParentActivity, mContext, dataPersistence, mTour, mStop, stops, displayKeycode, itemBGColor, itemTextColor));
        // Restores the position saved when the user left this stop for one of its children.
        if (backStackStopsPositionList.get(mStop) != null) {
        	listView.setSelection(backStackStopsPositionList.get(mStop));
        }
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the stops field at click time, so it always matches the adapter set by the
				// latest fillList.
				final Stop stop = stops.get(position);
				// View names compare without regard to case. These three drill down in place, and
				// any other opens the stop's own screen.
				if (stop.getView().equalsIgnoreCase("List") || stop.getView().equalsIgnoreCase("Group") || stop.getView().equalsIgnoreCase("List Item")) {
					backStackStopsPositionList.put(mStop, listView.getFirstVisiblePosition());
					mStop = stop;
					fillList();
				} else {
					((MenuActivity)mParentActivity).openStop(mTour, stop);
				}
			}
		});
		
		// Rebinding here keeps the title and back button in step with the new mStop after every
		// fill.
		updateActionBar();
	}
	
	/**
	 * Updates the background image in the list fragment.
	 */
	private void updateBackgroundImage(String uri) {
		// The callback sets the bitmap only when the source exists and decodes; otherwise the
		// current background stays.
		dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
			
			@Override
			public void onSuccessLoadSource(SourceDB source) {
				if (source != null) {
					Bitmap bmp = Image.createBitmapFromAssetPath(mContext, source.getFilePath());
					if (bmp != null) {
						mBackground.setImageBitmap(bmp);
					}
				}
			}
		});
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		clear();
	}
	
	@Override
	public void refresh() {
		updateActionBar();
		if (isAdded() && getResources().getBoolean(R.bool.menu_force_fragments_redraw_layout) && mLayout != null) {
			// Posting with no delay runs requestLayout on a later pass of the UI message queue
			// rather than right away. It only happens when the fragment is attached and the
			// resource flag is set.
			mLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					mLayout.requestLayout();					
				}
			}, 0);	
		}
	}
	
	@Override
	public void clear() {
		
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();
	}
	
	/**
	 * Updates the ActionBar displayed on the list fragment.
	 */
	@Override
	public void updateActionBar() {
		// In pop-up mode the back button is always shown and closes the pop-up, whatever the
		// navigation depth.
		if (isPopUp) {
			OrpheoActionBar actionBar = ((MenuActivity)mParentActivity).getOrpheoActionBar();
			TextView titleTextView = actionBar.getTitleTextView();

			if (mStop != null && mStop.getTitle() != null) {
				if (displayKeycodeBeforeTitle && keycode != null) {
					titleTextView.setText(keycode + " - " + mStop.getTitle());
				} else {
					titleTextView.setText(mStop.getTitle());
				}
			}

			actionBar.displayBack();
			actionBar.setOnClickBackListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("DEBUG", "setOnClickListener closeLastPopUpFragment from list");
					((MenuActivity)mParentActivity).closeLastPopUpFragment();
			    }
			});
		} else {
			// Outside pop-up mode the action bar is touched only while this fragment is the
			// current one, so another fragment's bar is left alone.
			if (mParentActivity != null && ((MenuActivity) mParentActivity).isCurrentFragment(this)) {
				OrpheoActionBar actionBar = ((MenuActivity)mParentActivity).getOrpheoActionBar();
				TextView titleTextView = actionBar.getTitleTextView();
	
				if (mStop != null && mStop.getTitle() != null) {
					if (displayKeycodeBeforeTitle && keycode != null) {
						titleTextView.setText(keycode + " - " + mStop.getTitle());
					} else {
						titleTextView.setText(mStop.getTitle());
					}
				}
	
				// With one entry the user is at the starting stop, so there is nowhere to go back
				// to.
				if (backStackStops.size() <= 1) {
					Log.e("DEBUG", "INIVISBLE list " + backStackStops.size());
					actionBar.hideBack();
				} else {
					actionBar.displayBack();
					actionBar.setOnClickBackListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// For a stack [A, B, C], mStop becomes B and C is removed, leaving [A,
							// B]. remove(Object) drops the first equal entry, which is the last
							// one because fillList never adds duplicates.
							mStop = backStackStops.get(backStackStops.size() - 2);
							backStackStops.remove(backStackStops.get(backStackStops.size() - 1));
							fillList();
						}
					});
				}
			}
		}
	}
		
	/**
	 * ORDER LIST BY KEYCODE INSIDE THE PROPERTIES OF THE STOP
	 **/
	private List<Stop> orderStopByCode(List<Stop> stops) {
		// Sorts in place by swapping adjacent stops whose numeric codes are out of order, stepping
		// back after each swap to check the pair before it. For example, [3, 1, 2] becomes
		// [1, 3, 2], then [1, 2, 3]. A pair where either code is not an integer is left unswapped.
		// The same list is returned.
		for (int i = 1; i < stops.size(); i++) {
			Stop s1 = stops.get(i-1);
			Stop s2= stops.get(i);
			try {
				int sCode1 = Integer.parseInt(getCode(stops.get(i-1)));
				int sCode2 = Integer.parseInt(getCode(stops.get(i)));
				if (sCode1>sCode2){
					// Swaps the two stops by removing each and inserting the other at its index.
					stops.remove(i-1);
					stops.add(i-1,s2);
					stops.remove(i);
					stops.add(i,s1);
					// Setting i two lower means the loop's i++ rechecks the pair just before the
					// swap. At i = 1 it becomes 0, then 1 again.
					i = Math.max(0, i - 2);
				}
			}
			catch (Exception e){}
		}
		return stops;
	}

	/**
	 * Searches for the stop keycode inside his properties.
	 * 
	 * @param stop the stop we are looking for the keycode.
	 */
	private String getCode(Stop stop) {
		// Looks up the keycode under any of three property names. A missing keycode becomes an
		// empty string, which Integer.parseInt rejects, so orderStopByCode never swaps such a
		// stop.
		String keycode = TourMLManager.getInstance().getProperty(stop, Arrays.asList("keycode", "poi_keycode", "poi_code"));
		if (keycode == null) {
			keycode = "";
		}
		return keycode;
	}
}
