/*
 * Shows a stop's images as a swipeable slideshow, with a slide-up panel for the description.
 * onCreate wires the action bar, the panel, the arrow buttons and a page listener, then calls
 * loadData. loadData reads the theme and stop settings and gathers the tour assets referenced with
 * usage "image". Each becomes a slideshow Image in mImages, and a bitmap is requested for each
 * one's uri; the list of bitmaps goes to an ImagePagerAdapter. The page listener keeps the
 * description and the arrows' enabled state in step with the selected page, and is called by hand
 * for page 0. Stop properties override the theme's bubble and arrow flags.
 */
package com.aldenor.orpheodroidui.stop.slideshow;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidmodel.tourml.Source;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.SlidingDescriptionActivity;
import com.aldenor.orpheodroidutils.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;
import com.sothree.slidinguppanel.ScrollableViewHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopSlideShowActivity extends SlidingDescriptionActivity {

	// Model Members
	private String mDescription;

	// UI Elements Slide Show
	private RelativeLayout mLayout;	
	private ImageView mBackground;
	private ImageViewPager mViewPager;
	private CircleIndicator mIndicator;

	private ImageView arrowLeft, arrowRight;

	/**
	 * These defaults apply unless loadData finds a theme value, and then a stop property, for the
	 * flag.
	 */
	private boolean displayBubbles = true;
	private boolean displayArrows = false;

	// Bitmaps Image
	private HashMap<Asset, Bitmap> mImageBitmaps = new HashMap<Asset, Bitmap>();
	
	private OrpheoActionBar actionBar;
	private IDataPersistence dataPersistence;
	/**
	 * The adapter is built once in loadData over the bitmap list.
	 */
	ImagePagerAdapter imagePagerAdapter;
	private ViewPager.OnPageChangeListener onPageChangeListener;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);

		// disable power button
		if (getResources().getBoolean(R.bool.neo)) {
			// When both boolean resources are true and the window loses focus, the broadcast
			// closes system dialogs, such as the one that took focus.
			if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
				if (!hasFocus) {
					Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}

	@Override
	public void pause() {}

	@Override
	public void resume() {}

	@Override
	public void finishActivity() {
		finish();
	}

	@SuppressLint("NewApi") 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		// This title is provisional; loadData replaces it with the stop's title.
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();

		// Set Main Layout
		setContentView(R.layout.stop_slideshow);

		// Associate UI
		mLayout = (RelativeLayout) findViewById(R.id.stop_slideshow_root_layout);
		mBackground = (ImageView) findViewById(R.id.stop_slideshow_background_imageview);
		mViewPager = (ImageViewPager) findViewById(R.id.stop_slideshow_viewpager);
		mIndicator = (CircleIndicator) findViewById(R.id.stop_slideshow_indicator);

		slidingContentDescription = (TextView) findViewById(R.id.stop_slideshow_sliding_content_textview);

		slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.stop_slideshow_sliding_panel);
		slidingContent = (RelativeLayout) findViewById(R.id.stop_slideshow_sliding_content);
		slidingContentImage = (ImageView) findViewById(R.id.stop_slideshow_sliding_content_image);

		slidingContentScrollView = (ScrollView) findViewById(R.id.stop_slideshow_sliding_content_scroll_view);


		arrowLeft = (ImageView) findViewById(R.id.stop_slideshow_arrow_left);
		arrowRight = (ImageView) findViewById(R.id.stop_slideshow_arrow_right);

		// The panel draws over the slideshow. Registering the scroll view lets its content scroll
		// before a drag starts moving the panel.
		slidingUpPanelLayout.setOverlayed(true);
		slidingUpPanelLayout.setScrollableView(slidingContentScrollView);
		slidingUpPanelLayout.setScrollableViewHelper(new ScrollableViewHelper());

		slidingUpPanelLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
			}

			@Override
			public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
				// Reads the current panel state rather than newState. The handle image turns to
				// 270 degrees when the panel is expanded and to 90 when it is collapsed.
				// Collapsing also scrolls the text back to the top, so the next expansion starts
				// there.
				if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
					slidingContentImage.setRotation(270);
				} 
				if (slidingUpPanelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
					slidingContentImage.setRotation(90);
					slidingContentScrollView.scrollTo(0, 0);
				}
			}
		});


		arrowLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each arrow moves one page; ViewPager clamps a target past either end, and
				// onPageSelected disables the arrow at that end.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			}
		});

		arrowRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
		});


		onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {

				// With 3 images, position 0 disables left and enables right, position 1 enables
				// both, and position 2 disables right. With 1 image, position 0 disables both.
				updateDescription(position);

				if (arrowLeft != null && arrowRight != null) 
				{
					if (position == 0) {
						arrowLeft.setEnabled(false);
					} else {
						arrowLeft.setEnabled(true);
					}

					if (position == mImages.size() - 1) {
						arrowRight.setEnabled(false);
					} else {
						arrowRight.setEnabled(true);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) { }
		};

		mViewPager.addOnPageChangeListener(onPageChangeListener);

		// loadData must run last, because it sets the adapter and posts a call to
		// onPageChangeListener, which both need the views and listener assigned above.
		loadData();
	}

	private void loadData() {

		dataPersistence = new DataFilesPersistence(this);

		// Getting background image
		if (ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image") != null) {
			// A null source or an image that fails to decode leaves the background unchanged.
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_slideshow_bg_image"), new PersistenceHandler() {

				@Override
				public void onSuccessLoadSource(SourceDB source) {
					if (source != null) {
						Bitmap bmp = Image.createBitmapFromAssetPath(StopSlideShowActivity.this, source.getFilePath());

						if (bmp != null) {
							mBackground.setImageBitmap(bmp);
						} else {
							Log.e("DEBUG", "bmp is null");
						}
					}
				}
			});
		}

		if (ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color") != null) {
			slidingContent.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_gallery_image_description_bg_color"));
		}

		// Replaces the translated app title set in onCreate.
		actionBar.setTitle(mStop.getTitle());

		List<Asset> assetImages = new ArrayList<Asset>();
		
		if (ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null) {
			// parseBoolean gives true only for "true" in any letter case, so any other value sets
			// the flag false. The stop properties read below override these theme values: a theme
			// "false" with a stop "true" gives true.
			displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
		}

		if (ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null) {
			displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
		}
		
		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			List<Property> properties = mStop.getPropertySet().getList();

			for (Property property : properties) {
				// Any property whose name contains "description" in any case counts, and the last
				// one in the list wins.
				if (property.getName().toLowerCase().contains("description")) {
					mDescription = property.getProperty();
				}
				if (property.getName().equalsIgnoreCase("gallery_display_bubbles")) {
					displayBubbles = Boolean.parseBoolean(property.getProperty());
				}
				if (property.getName().equalsIgnoreCase("gallery_display_arrows")) {
					displayArrows = Boolean.parseBoolean(property.getProperty());
				}
			}
		}

		if (mStop.getAssetRefList() != null) {
			List<AssetRef> assetRefs = mStop.getAssetRefList();

			for (AssetRef assetRef : assetRefs) {
				List<Asset> assets = mTour.getAssetList();

				for (Asset asset : assets) {
					// The usage match is exact and case-sensitive. Order follows the asset refs,
					// and an asset referenced twice is added twice.
					if (assetRef.getUsage().equals("image")) {
						if (asset.getId().equals(assetRef.getId())) {
							Log.e("DEBUG", "assetImages ass "+assetRef.getId());
							assetImages.add(asset);
						}
					}
				}

			}
		}

		for (Asset asset : assetImages) {
			com.aldenor.orpheodroidutils.slideshow.Image image = new com.aldenor.orpheodroidutils.slideshow.Image();

			if (asset.getSourceList() != null) {
				for (Source source : asset.getSourceList()) {
					// The last source whose part equals "image" supplies the uri.
					if (source.getPart().equals("image")) {
						image.uri = source.getUri();
					}
				}
			}

			if (asset.getPropertySet() != null && asset.getPropertySet().getList() != null) {

				List<Property> properties = asset.getPropertySet().getList();

				for (Property property : properties) 
				{
					// Matching uses contains and is case-sensitive, so a name like
					// "fr_image_title" matches too; the last match wins for each field.
					if (property.getName().contains("image_title")) {
						image.title = property.getProperty();
					}
					if (property.getName().contains("image_legend")) {
						image.legend = property.getProperty();
					}
					if (property.getName().contains("image_copyright")) {
						image.copyright = property.getProperty();
					}
				}
			}

			Log.e("DEBUG", "add image "+image.uri);
			
			mImages.add(image);
		}

		// Only non-null decoded bitmaps are added, in the order their callbacks arrive, so the
		// list can hold fewer entries than mImages.
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();

		// Load images
		for (com.aldenor.orpheodroidutils.slideshow.Image image : mImages) {
			Log.e("DEBUG", "image.uri " + image.uri);
			
			dataPersistence.getSourceByUri(image.uri, new PersistenceHandler() {
				
				@Override
				public void onSuccessLoadSource(SourceDB source) {

					if (source != null) {
						Bitmap bmp = Image.createBitmapFromAssetPath(StopSlideShowActivity.this, source.getFilePath());

						if (bmp != null) {
							bitmaps.add(bmp);
						}
					}
				}
			});
		}

		// Setting images with the Adapter
		imagePagerAdapter = new ImagePagerAdapter(this, bitmaps, new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping a page toggles the description panel. INVISIBLE becomes VISIBLE, and any
				// other state, including GONE, becomes INVISIBLE.
				if (slidingContent.getVisibility() == View.INVISIBLE) {
					slidingContent.setVisibility(View.VISIBLE);
				} else {
					slidingContent.setVisibility(View.INVISIBLE);
				}
				
			}
		});
		
		mViewPager.setAdapter(imagePagerAdapter);

		// ViewPager does not call onPageSelected for the first page when an adapter is set.
		// Posting runs this after the current work on the UI thread, so page 0's description and
		// arrows get set.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				onPageChangeListener.onPageSelected(0);
			}
		});

		// With one image or none, the indicator and both arrows are hidden whatever the flags say.
		if (mImages.size() > 1 && displayBubbles) 
		{
			mIndicator.setViewPager(mViewPager);
		}else{
			mIndicator.setVisibility(View.INVISIBLE);
		}

		if (mImages.size() > 1 && displayArrows) 
		{
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
		}else{
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// This override and the lifecycle overrides below only delegate to the superclass.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStart() {		
		super.onStart();
	}

	@Override
	protected void onStop() {		
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Recycles every non-null bitmap held in mImageBitmaps after super.onDestroy.
		if (mImageBitmaps != null) {

			for (Bitmap bmp : mImageBitmaps.values()) {
				if (bmp != null) {
					bmp.recycle();
				}
			}
		}
	}
}
