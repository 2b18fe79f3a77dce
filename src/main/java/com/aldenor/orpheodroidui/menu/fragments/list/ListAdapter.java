/*
 * Builds one row per stop for a list view. Each stop's own properties can override the adapter's
 * default keycode display, colours and description. Recycled rows get their child views back
 * through keyed tags instead of new lookups. Thumbnails are requested from the persistence layer
 * and decoded bitmaps are cached by URI. Each finished load calls notifyDataSetChanged, which runs
 * getView again and draws the thumbnail from the cache. The stop list is used as passed in:
 * getCount, getItem and getView all read the same list object.
 */
package com.aldenor.orpheodroidui.menu.fragments.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Stop;
import com.aldenor.orpheodroidmodel.tourml.Tour;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Color;
import com.aldenor.orpheodroidutils.Image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This {@link BaseAdapter} subclass displays a list of {@link Stop} onto the list
 * fragment.
 *
 */
public class ListAdapter extends BaseAdapter {
	
	
	private LayoutInflater mInflater;
	private List<Stop> stops;
	private Activity activity;
	private int itemTextColor;
	private int itemBGColor;
	IDataPersistence dataPersistence;
	private Stop listStop;
	private Tour tour;
	/**
	 * Default for every row; a stop's poi_display_keycode property overrides it for that row only.
	 */
	private boolean displayKeycode = false;
	private Context mContext;
	private List<String> assetsDownloading = new ArrayList<String>();
	/**
	 * Decoded thumbnails keyed by source URI. The load callback in getView adds to it, and nothing
	 * in this class removes entries.
	 */
	private HashMap<String, Bitmap> assetsBitmap = new HashMap<String, Bitmap>();

	/**
	 * The stop list is kept as the same object, so later changes to it show on the next redraw.
	 */
	public ListAdapter(Activity activity, Context context, IDataPersistence dataPersistence, Tour tour, Stop listStop, List<Stop> stops, boolean displayKeycode, final int itemBGColor, int itemTextColor) {
		this.activity = activity;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.dataPersistence = dataPersistence;
		this.tour = tour;
		this.listStop = listStop;
		this.stops = stops;
		this.displayKeycode = displayKeycode;
		this.itemBGColor = itemBGColor;
		this.itemTextColor = itemTextColor;
	}

	@Override
	public int getCount() {
		return stops.size();
	}

	/**
	 * Returns the stop at the provided position.
	 */
	@Override
	public Stop getItem(int index) {
		return stops.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Stop stop = stops.get(position);

		LinearLayout layoutItem = null;
		TextView text = null;
		ImageView vignette = null;
		ProgressBar progressBar = null;
		TextView textDescription = null;
		
		String keycode = null;
		String description = null;
		
		// Per-row copies start from the adapter defaults, so one stop's properties never change
		// the colours of another row.
		int poiBgColor = itemBGColor;
		int poiTextColor = itemTextColor;
		boolean poiDisplayKeycode = displayKeycode;
		

		// Property names match without regard to case, and if a name repeats the last one wins.
		// Colours must be decimal integer strings: a value like "#FF0000" makes parseInt throw,
		// the empty catch skips it, and the default colour stays.
		if (stop.getPropertySet() != null && stop.getPropertySet().getList() != null) {
			for (Property property : stop.getPropertySet().getList()) {
				try {
					if (property.getName().equalsIgnoreCase("keycode")) {
						keycode = property.getProperty();
					}
					if (property.getName().equalsIgnoreCase("poi_description")) {
						description = property.getProperty();
					}
					if (property.getName().equalsIgnoreCase("poi_display_keycode")) {
						poiDisplayKeycode = Boolean.parseBoolean(property.getProperty());
					}
					if (property.getName().equalsIgnoreCase("poi_bg_color") || property.getName().equalsIgnoreCase("list_item_bg_color")) {
						poiBgColor = Integer.parseInt(property.getProperty());
					}
					if (property.getName().equalsIgnoreCase("poi_text_color") || property.getName().equalsIgnoreCase("list_item_text_color")) {
						poiTextColor = Integer.parseInt(property.getProperty());
					}
					
				} catch (Exception e) {}
			}
		}

		// A new row stores its child views as tags keyed by their ids, so the recycled branch can
		// recover them without searching the view tree.
		if (convertView == null) {
			layoutItem = (LinearLayout)mInflater.inflate(R.layout.stop_list_item, parent, false);
			text = (TextView) layoutItem.findViewById(R.id.list_item_text);
			progressBar = (ProgressBar) layoutItem.findViewById(R.id.list_item_progressbar);
			vignette = (ImageView) layoutItem.findViewById(R.id.list_item_vignette);
			textDescription = (TextView) layoutItem.findViewById(R.id.list_item_webview);
			layoutItem.setTag(R.id.list_item_progressbar, progressBar);
			layoutItem.setTag(R.id.list_item_text, text);
			layoutItem.setTag(R.id.list_item_vignette, vignette);
			layoutItem.setTag(R.id.list_item_webview, textDescription);
		} else {
			layoutItem = (LinearLayout) convertView;
			progressBar = (ProgressBar) layoutItem.getTag(R.id.list_item_progressbar);
			text = (TextView) layoutItem.getTag(R.id.list_item_text);
			vignette = (ImageView) layoutItem.getTag(R.id.list_item_vignette);
			textDescription = (TextView) layoutItem.getTag(R.id.list_item_webview);
		}

		// A keycode of "-1" counts as none. For example, keycode "12" and title "Hall" give "12 -
		// Hall".
		if (poiDisplayKeycode && keycode != null && !keycode.equals("-1")) {
			text.setText(keycode + " - " + stop.getTitle());
		} else {
			// Concatenating with "" means a null title is shown as the text "null".
			text.setText("" + stop.getTitle());
		}

		// Final copies so the load callback can reach this row's views.
		final ProgressBar bar = progressBar;
		final ImageView view = vignette;

		List<String> usages = new ArrayList<String>();
		usages.add("poi_thumbnail");
		usages.add("list_item_image");

		Asset asset = TourMLManager.getInstance().getAsset(tour, stop, usages);
		// A decoded thumbnail is kept, so the redraw that its load asks for does not load it
		// again. The row remembers which thumbnail it shows, so a late load for a row recycled
		// meanwhile leaves it alone.
		final String uri = asset != null ? asset.getSourceList().get(0).getUri() : null;
		view.setTag(uri);
		if (uri != null && assetsBitmap.get(uri) != null) {
			bar.setVisibility(View.INVISIBLE);
			view.setVisibility(View.VISIBLE);
			view.setImageBitmap(assetsBitmap.get(uri));
		} else if (asset != null) {
			// On a cache miss, the callback turns the source's file path into a bitmap. A null
			// source or a failed decode leaves the row as it is.
			dataPersistence.getSourceByUri(uri, new PersistenceHandler() {
				
				@Override
				public void onSuccessLoadSource(SourceDB source) {
					Log.d("ListAd-", "On Succeed Load Source ");
					if (source != null) {
						Bitmap bmp = Image.createBitmapFromAssetPath(mInflater.getContext(), source.getFilePath());
						if (bmp != null) {
							assetsBitmap.put(uri, bmp);
							if (uri.equals(view.getTag())) {
								bar.setVisibility(View.INVISIBLE);
								view.setVisibility(View.VISIBLE);
								view.setImageBitmap(bmp);
							}
							// The redraw lets whatever row now shows this URI take the bitmap from
							// the cache, even if the tag check above failed.
							notifyDataSetChanged();
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});
		} else {
			// Without a thumbnail, both views are GONE, so the text takes their space.
			progressBar.setVisibility(View.GONE);
			vignette.setVisibility(View.GONE);
		}

		// We change the layout color on touch
		int itemBGColorPressed = Color.alterColor(poiBgColor, 0.8f);
		// A StateListDrawable uses the first state set that matches. The empty set matches every
		// state, so it must be added last or the pressed colour would never show.
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(itemBGColorPressed));
		stateListDrawable.addState(new int[] {android.R.attr.state_focused}, new ColorDrawable(itemBGColorPressed));
		stateListDrawable.addState(new int[] {android.R.attr.state_selected}, new ColorDrawable(itemBGColorPressed));
		stateListDrawable.addState(new int[] {}, new ColorDrawable(poiBgColor));
		layoutItem.setBackgroundDrawable(stateListDrawable);
		text.setTextColor(poiTextColor);
		textDescription.setTextColor(poiTextColor);

		// A description shows only for stops whose view name contains "group" in any case. It is
		// wrapped in a full HTML document before Html.fromHtml parses it.
		if (description != null && stop.getView().toLowerCase().contains("group")) {
			textDescription.setVisibility(View.VISIBLE);
			String html="<!DOCTYPE html><html><head><style type=\"text/css\"> body{ color:white;margin:0px;padding:0px; } </style> <title>WEBVIEW</title></head><body>";
			html = html + description;
			html = html + "</body>";
			html = html + "</html>";
			textDescription.setText(Html.fromHtml(html));
			// Transparent, so the row colour shows through the description.
			textDescription.setBackgroundColor(android.graphics.Color.TRANSPARENT);
			// setLayerType exists only from API 11, hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				textDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		} else {
			// Hidden explicitly, because a recycled row may still show a description from an
			// earlier stop.
			textDescription.setVisibility(View.GONE);
		}

		return layoutItem;
	}

}
