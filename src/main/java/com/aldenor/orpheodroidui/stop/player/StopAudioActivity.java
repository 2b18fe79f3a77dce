/*
 * Plays a tour stop's audio with a media controller overlay, alongside a swipeable gallery of the
 * stop's images, their captions and an optional HTML description in a WebView. onCreate reads
 * intent extras and saved state, wires the views, and applies theme and stop properties. It builds
 * the image list from the stop's asset refs, then asks the persistence layer for the audio file;
 * that callback calls initPlayer. initPlayer either hands playback to a synchronization task, when
 * both synchro properties are present, or creates a MediaPlayer and calls playAudio. Once the
 * player is prepared, SwitchImageAuto polls the playback position and moves the pager to the image
 * whose timecode has been reached; user interaction suspends this through restartSwitchImageTime.
 * The activity also implements the controller's control interface by delegating to mMediaPlayer,
 * and onDestroy releases the player, controller, tasks and bitmaps.
 */
package com.aldenor.orpheodroidui.stop.player;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.chrisbanes.photoview.OnScaleChangedListener;
import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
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
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidui.stop.player.synchro.RequestSynchroTaskThenPlay;
import com.aldenor.orpheodroidutils.slideshow.Image;
import com.aldenor.orpheodroidutils.slideshow.ImagePagerAdapter;
import com.aldenor.orpheodroidutils.slideshow.ImageViewPager;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class StopAudioActivity extends StopActivity implements MediaController.MediaPlayerControl {

	/**
	 * Milliseconds passed to mMediaController.show whenever the controller is shown by a tap, the
	 * menu key or preparation.
	 */
	private int MEDIA_CONTROL_TIMEOUT = 4000;

	// Data
	private String mAudioFilePath;
	/**
	 * Playback position in ms restored from saved state; -1 means none, and seekTo does nothing
	 * for -1.
	 */
	private int mPreviousPosition = -1;
	/**
	 * Whether playback starts once prepared; defaults to true and is restored from saved state, so
	 * a paused player stays paused after recreation.
	 */
	private boolean isPlaying = true;

	/**
	 * Gallery entries in the order the stop's asset refs list them; a pager index is used directly
	 * as an index into this list by onPageSelected and SwitchImageAuto.
	 */
	private List<Image> mImages = new ArrayList<>();
	/**
	 * Keyed by asset; each entry starts as null and is replaced when its decode callback succeeds;
	 * onDestroy recycles the non-null values.
	 */
	private HashMap<Asset, Bitmap> mImageBitmaps = new HashMap<>();
	private String mDescription = null;
	/**
	 * Toggled by the description button when the description is shown inside this screen rather
	 * than in another activity.
	 */
	private boolean isWebviewDescriptionDisplayed = false;
	private String mTimesImages = null;

	/**
	 * Set from stop properties; initPlayer takes the synchronized path only when both this and
	 * mSynchroNTPServer are non-null.
	 */
	private String mSynchroURLStartVideo = null;
	private String mSynchroNTPServer = null;

	// Views
	private MediaPlayer mMediaPlayer;
	private MediaController mMediaController;

	private RelativeLayout mLayout;
	private ImageView mBackground;
	private ImageViewPager mViewPager;
	private CircleIndicator mIndicator;
	private TextView mTextView;
	private WebView webviewDescription;
	private ImageView arrowLeft;
	private ImageView arrowRight;

	private OrpheoActionBar actionBar;

	private ViewPager.OnPageChangeListener onPageChangeListener;

	// syncro
	private SwitchImageAuto switchImageAuto;
	/**
	 * Created only on the synchronized path; onDestroy stops and cancels it when present.
	 */
	private RequestSynchroTaskThenPlay task;

	/**
	 * Becomes true once any image has a parseable image_timecode; keeps the SwitchImageAuto loop
	 * running, and onDestroy sets it false to end the loop.
	 */
	private boolean switchImageRunning = false;
	/**
	 * Written on the background thread and read on the UI thread; -1 means no image timecode has
	 * been reached yet.
	 */
	private int imageToDisplay = -1;
	/**
	 * Set while the UI thread moves the pager, so an overlapping auto-switch update is skipped.
	 */
	private boolean imageIsChanging = false;
	/**
	 * Wall-clock ms before which automatic switching is suspended; user input pushes it
	 * pauseSwitchAuto ms ahead, and seekTo resets it to now.
	 */
	private long restartSwitchImageTime = System.currentTimeMillis();
	/**
	 * Example: a tap at time t sets restartSwitchImageTime to t + 4000, so the pager is not moved
	 * automatically for four seconds.
	 */
	private long pauseSwitchAuto = 4000;

	/**
	 * Audio position in ms; together with timestamp, an epoch time in ms, it drives a catch-up
	 * seek in onPrepared when both are non-zero.
	 */
	private int timecode = 0;
	private long timestamp = 0;

	/**
	 * Theme properties set these first, and stop properties read later override them.
	 */
	private boolean displayBubbles = true;
	private boolean displayArrows = false;

	/**
	 * Set true in onCreate and onResume and false in onPause.
	 */
	public boolean isActivityActive = true;

	// persistence
	private IDataPersistence dataPersistence;

	/**
	 * Manager le powerbutton sur NEO
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (getResources().getBoolean(R.bool.neo)) {
			if (getResources().getBoolean(R.bool.neo_disable_power_button)) {
				// When focus is lost and both resource flags are set, broadcasting
				// ACTION_CLOSE_SYSTEM_DIALOGS dismisses the system dialog that took focus.
				if (!hasFocus) {
					Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
					sendBroadcast(closeDialog);
				}
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_audio);

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();

		isActivityActive = true;

		Intent intent = getIntent();

		// Both extras are optional; a missing key leaves the value at 0, which disables the
		// catch-up seek.
		if (intent.getExtras().containsKey("timecode")) {
			timecode = intent.getExtras().getInt("timecode");
		}
		if (intent.getExtras().containsKey("timestamp")) {
			timestamp = intent.getExtras().getLong("timestamp");
		}

		// Saved state exists only on recreation and carries the position and playing flag written
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("PreviousPosition")) {
				mPreviousPosition = savedInstanceState.getInt("PreviousPosition");
			}

			if (savedInstanceState.containsKey("IsPlaying")) {
				isPlaying = savedInstanceState.getBoolean("IsPlaying");
			}

		}

		mLayout = (RelativeLayout) findViewById(R.id.stop_audio_root_layout);
		mBackground = (ImageView) findViewById(R.id.stop_audio_background_imageview);
		mViewPager = (ImageViewPager) findViewById(R.id.stop_audio_viewpager);
		mIndicator = (CircleIndicator) findViewById(R.id.stop_audio_indicator);
		mTextView = (TextView) findViewById(R.id.stop_audio_textview);
		webviewDescription = (WebView) findViewById(R.id.stop_audio_webview_description);
		arrowLeft = (ImageView) findViewById(R.id.stop_audio_arrow_letf);
		arrowRight = (ImageView) findViewById(R.id.stop_audio_arrow_right);

		// Lets long captions scroll inside the text view.
		mTextView.setMovementMethod(new ScrollingMovementMethod());

		// WEBVIEW
		webviewDescription.setWebViewClient(new WebViewClient());
		// JavaScript is enabled for the description HTML, and the built-in zoom controls are
		// turned off.
		webviewDescription.getSettings().setJavaScriptEnabled(true);
		webviewDescription.getSettings().setBuiltInZoomControls(false);
		webviewDescription.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);

		// Only onPageSelected acts: it shows the page's caption and enables each arrow unless the
		// page is at that end of the gallery.
		onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				try {
					// An empty caption hides the text view. Because onPageSelected(0) is posted
					// even with no images, mImages.get(0) can throw here, and the catch below
					// absorbs it.
					String text = mImages.get(position).captionHtml();

					if (text.length() > 0) {
						mTextView.setVisibility(View.VISIBLE);
						// Concatenating with "" turns the styled text from Html.fromHtml into a
						// plain String, so markup is removed but styling is not kept.
						mTextView.setText("" + Html.fromHtml(text));
					} else {
						mTextView.setVisibility(View.GONE);
					}

					// Example: with three images, page 0 disables the left arrow, page 2 disables
					// the right one, and page 1 enables both; with a single image both are
					// disabled.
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
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		mViewPager.addOnPageChangeListener(onPageChangeListener);

		mViewPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Touching the pager suspends auto switching; returning false lets the pager still
				// handle the swipe.
				restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
				return false;
			}
		});

		arrowLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
				// Arrow clicks also suspend auto switching, then move one page in their direction.
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
			}
		});

		arrowRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
				mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
			}
		});

		// Init Layout
		dataPersistence = new DataFilesPersistence(this);

		// The background image comes from the theme and is decoded when the persistence callback
		// runs; a null source or a failed decode leaves the layout's default background.
		if (ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image") != null) {
			dataPersistence.getSourceByUri(ThemeManager.getInstance().getAssetUri("theme_player_audio_bg_image"),
					new PersistenceHandler() {
						public void onSuccessLoadSource(SourceDB source) {
							if (source != null) {
								Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPath(StopAudioActivity.this,
										source.getFilePath());
								if (bmp != null) {
									mBackground.setImageBitmap(bmp);
								} else {
									Log.e("DEBUG", "bmp is null");
								}

							}
						}
					});
		}

		// The stop title is the default; the keycode rules below may overwrite it.
		actionBar.setTitle(mStop.getTitle());

		// If no audio in AssetRef, don't display mediacontroler

		boolean hasAudio = false;
		// hasAudio is true when any asset ref's usage contains "audio_media". Otherwise
		// mMediaController stays null, and the null checks elsewhere skip controller work.
		for (AssetRef assetRef : mStop.getAssetRefList()) {
			if (assetRef.getUsage().contains("audio_media")) {
				hasAudio = true;
			}
		}
		if (hasAudio) {
			mMediaController = new MediaController(this);

			// Tapping the layout toggles the controller's visibility.
			mLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("DEBUG", "layout on click");
					if (mMediaController != null) {
						if (!mMediaController.isShowing())
							mMediaController.show(MEDIA_CONTROL_TIMEOUT);
						else
							mMediaController.hide();
					}
				}
			});

			// Only logs; returning false lets the click listener still fire.
			mLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					Log.e("DEBUG", "layout on touch");
					return false;
				}
			});

			mMediaController.setAnchorView(mLayout);
			// The play button stays hidden until onPrepared shows it.
			mMediaController.getPlayButton().setVisibility(View.INVISIBLE);
			mMediaController.show(MEDIA_CONTROL_TIMEOUT);

		}

		// ////////////
		// Load Data
		String keycode = null;
		boolean displayKeycode = false;

		// Boolean.parseBoolean yields true only for "true", ignoring case, so any other value
		// turns the option off.
		if(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles") != null){
			displayBubbles = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_bubbles"));
		}

		if(ThemeManager.getInstance().getPropertyString("gallery_display_arrows") != null){
			displayArrows = Boolean.parseBoolean(ThemeManager.getInstance().getPropertyString("gallery_display_arrows"));
		}


		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {


			// Names are compared case-insensitively; when several description or keycode
			// properties exist, the last one in the list wins.
			for (Property property : mStop.getPropertySet().getList()) {
				if (property.getName().equalsIgnoreCase("description") || property.getName().equalsIgnoreCase("poi_description") ||
						property.getName().equalsIgnoreCase("audio_description")) {
					mDescription = property.getProperty();
				}

				if(property.getName().equalsIgnoreCase("audio_synchro_ntp_server"))
				{
					mSynchroNTPServer = property.getProperty();
				}

				if(property.getName().equalsIgnoreCase("audio_synchro_url_start_video"))
				{
					mSynchroURLStartVideo = property.getProperty();
				}

				if(property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")){
					keycode = property.getProperty();
				}

				if(property.getName().equalsIgnoreCase("gallery_display_bubbles")){
					displayBubbles = Boolean.parseBoolean(property.getProperty());
				}

				if(property.getName().equalsIgnoreCase("gallery_display_arrows")){
					displayArrows = Boolean.parseBoolean(property.getProperty());
				}

				// When keycode is displayed with title
				if(property.getName().equalsIgnoreCase("poi_display_keycode")){
					displayKeycode = Boolean.parseBoolean(property.getProperty());
				}
			}
		}

		// Use keycode as action bar title
		if(keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)){
			actionBar.setTitle(keycode);
		}

		// Display keycode before title
		if(keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)){
			actionBar.setTitle(keycode + " - " + mStop.getTitle());
		}

		// When keycode is displayed with title
		if(keycode != null && displayKeycode){
			actionBar.setTitle(keycode + " - " + mStop.getTitle());
		}


		// Each ref whose usage is exactly "image" is matched against the tour's assets by id, and
		// each match becomes one Image, kept in ref order.
		if (mStop.getAssetRefList() != null) {
			for (AssetRef ref : mStop.getAssetRefList()) {
				for (final Asset asset : mTour.getAssetList()) {
					if (asset.getId().equals(ref.getId()) && ref.getUsage().equals("image")) {
						mImageBitmaps.put(asset, null);
						Image image = new Image();
						if (asset.getSourceList() != null) {
							for (Source source : asset.getSourceList()) {
								// If several sources have part "image", the last one supplies the
								// URI.
								if (source.getPart().equals("image")) {
									image.uri = source.getUri();
								}
							}
						}

						if (asset.getPropertySet() != null) {
							if (asset.getPropertySet().getList() != null) {
								for (Property p : asset.getPropertySet().getList()) {
									// Names are matched with contains, so any property name that
									// includes these keys also matches.
									if (p.getName().contains("image_title")) {
										image.title = p.getProperty();
									}
									if (p.getName().contains("image_legend")) {
										image.legend = p.getProperty();
									}
									if (p.getName().contains("image_copyright")) {
										image.copyright = p.getProperty();
									}
									if (p.getName().contains("image_timecode")) {
										try {
											// The timecode is given in seconds and stored in ms;
											// for example "15" becomes 15000. A parse failure
											// stores -1, which SwitchImageAuto ignores, and one
											// valid timecode is enough to enable switching.
											image.timecode = Integer.parseInt(p.getProperty()) * 1000;
											switchImageRunning = true;
										} catch (Exception e) {
											image.timecode = -1;
											e.printStackTrace();
										}
									}

								}
							}
						}

						mImages.add(image);
						Log.e("DEBUG", "add image " + image.uri);
						// Decodes the asset's first source asynchronously and stores the bitmap
						// under the asset in mImageBitmaps.
						dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {
							@Override
							public void onSuccessLoadSource(SourceDB source) {
								if (source != null) {
									Log.e("SAA-", "asset.getFilePath() " + source.getFilePath());
									Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPath(StopAudioActivity.this,
											source.getFilePath());
									if (bmp != null) {
										mImageBitmaps.put(asset,bmp);
									} else {
										Log.e("SAA-", "bmp is null");
									}

								}
							}
						});

						mImageBitmaps.put(asset, null);
					}
				}
			}
		}

		// ////////////////////
		// INIT WEBVIEW

		if (mDescription != null) {

			// Wraps the description fragment in a minimal HTML page with 10px padding.
			String html = "<!DOCTYPE html><html><head><style type=\"text/css\"> html, body{ margin:0;padding:10px; } </style> " +
					"<title>WEBVIEW</title></head><body>";
			html += mDescription;
			html += "</body>";
			html += "</html>";

			Log.e("DEBUG", "HTML " + html);

			Log.e("DEBUG", "BASE URL file://" + getExternalFilesDir(null));
			// Uses the app's external files directory as the base URL, so relative links in the
			// description resolve against files stored there.
			webviewDescription.loadDataWithBaseURL("file://" + getExternalFilesDir(null),
					html, "text/html", "utf-8", null);

			webviewDescription.setBackgroundColor(Color.TRANSPARENT); //pour la transparence en jb
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				webviewDescription.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		// INIT PLAYER

		Asset audio = TourMLManager.getInstance().getAsset(mTour, mStop, "audio_media");
		if (audio != null) {
			Source source = audio.getSourceList().get(0);

			// Retrieve the source
			dataPersistence.getSourceByUri(source.getUri(),
					new PersistenceHandler() {
						@Override
						public void onSuccessLoadSource(SourceDB source) {
							mAudioFilePath = source.getFilePath();
							initPlayer(true);
						}

						@Override
						public void onFailure(Throwable error) {
							Log.e("SVA-", "Error message: " + error.getMessage());
							Log.e("SVA-", "Error cause : " + error.getCause());
						}
					});
		} else {

			// Without an audio asset, a MediaPlayer is still created, but only the controller's
			// progress bar is hidden.
			initPlayer(false);
		}


		// This list is handed to the pager adapter and filled by decode callbacks as they
		// complete; images that fail to decode add nothing.
		final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
		for (final Image image : mImages) {
			Log.e("DEBUG", "image.uri " + image.uri);
			// Retrieve the source
			dataPersistence.getSourceByUri(image.uri,
					new PersistenceHandler() {
						@Override
						public void onSuccessLoadSource(SourceDB source) {
							if (source != null) {
								Bitmap bmp = com.aldenor.orpheodroidutils.Image.createBitmapFromAssetPath(StopAudioActivity.this,
										source.getFilePath());
								if (bmp != null) {
									bitmaps.add(bmp);
								}

							}
						}
					});

		}

		// Tapping an image suspends auto switching and toggles the controller, and any zoom change
		// also suspends auto switching.
		ImagePagerAdapter imagePagerAdapter = new ImagePagerAdapter(StopAudioActivity.this, bitmaps, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
				if (mMediaController != null) {
					if (!mMediaController.isShowing())
						mMediaController.show(MEDIA_CONTROL_TIMEOUT);
					else
						mMediaController.hide();
				}
			}
		}, new OnScaleChangedListener() {
			@Override
			public void onScaleChange(float scaleFactor, float focusX, float focusY) {
				restartSwitchImageTime = System.currentTimeMillis() + pauseSwitchAuto;
			}
		});
		mViewPager.setAdapter(imagePagerAdapter);


		// The listener is not invoked for the initial page, so it is called by hand after the
		// pager has been laid out, to set the first caption and the arrow states.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				onPageChangeListener.onPageSelected(0);
			}
		});

		// The indicator and arrows appear only with more than one image and their flags on; the
		// arrows use INVISIBLE, so they keep their space in the layout.
		if (mImages.size() > 1 && displayBubbles) {
			mIndicator.setViewPager(mViewPager);
		} else {
			mIndicator.setVisibility(View.GONE);
		}

		if (mImages.size() > 1 && displayArrows) {
			arrowLeft.setVisibility(View.VISIBLE);
			arrowRight.setVisibility(View.VISIBLE);
		} else {
			arrowLeft.setVisibility(View.INVISIBLE);
			arrowRight.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Initialize player
	 */
	private void initPlayer(boolean hasAudio) {
		// Refreshes the first page's caption and arrows again once the player is being set up.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				onPageChangeListener.onPageSelected(0);
			}
		});

		Log.e("DEBUG", "mImages.size() " + mImages.size());


		// Synchronized path: the controller is disabled and hidden, and RequestSynchroTaskThenPlay
		// receives the current player and controller references.
		if((mSynchroNTPServer != null) && (mSynchroURLStartVideo != null))
		{
			if (mMediaController != null) {
				mMediaController.setEnabled(false);
				mMediaController.hide();
				mMediaController.updateStates();
			}
			task = new RequestSynchroTaskThenPlay(this, dataPersistence, mTour, mSynchroNTPServer, mSynchroURLStartVideo, mMediaPlayer, mMediaController);

			// Runs the task on the serial executor on Honeycomb and later, and with plain execute
			// before that.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
			} else {
				task.execute();
			}
		}
		else
		{
			// Instantiate the media player
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setScreenOnWhilePlaying(true);

			// Set up media controler (absent when the stop has no audio)
			if (mMediaController != null) {
				// The controller drives this activity through its MediaPlayerControl methods.
				mMediaController.setMediaPlayer(this);
			}

			if (hasAudio) {
				// Description
				if (hasDescription()) {
					// Depending on a resource flag, the description button either toggles the
					// in-screen WebView and swaps the controller icon, or opens the activity class
					// named by R.string.intent_stop_html with the tour and stop ids.
					// CLEAR_TOP|SINGLE_TOP reuses an instance that is already on the back stack.
					mMediaController.setDescriptionListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getResources().getBoolean(R.bool.player_audio_display_description_in_audio)) {
								if (isWebviewDescriptionDisplayed) {
									isWebviewDescriptionDisplayed = false;
									webviewDescription.setVisibility(View.INVISIBLE);
									mMediaController.setDescriptionResource(R.drawable.mediacontroller_description_selector);
								} else {
									isWebviewDescriptionDisplayed = true;
									webviewDescription.setVisibility(View.VISIBLE);
									mMediaController.setDescriptionResource(R.drawable.mediacontroller_gallerie_selector);
								}
							} else {
								try {
									Class<?> classToOpen = Class.forName(getResources().getString(R.string.intent_stop_html));
									Intent intent = new Intent(StopAudioActivity.this, classToOpen);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									intent.putExtra("tour", mTour.getId());
									intent.putExtra("stop", mStop.getId());
									startActivity(intent);
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								}
							}
						}
					});

				}



				playAudio();
			} else if (mMediaController != null) {
				// With no audio nothing will prepare, so the spinner is hidden right away.
				mMediaController.getProgressBar().setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The source is set through a file descriptor and prepared synchronously. The input stream is
	 * closed once setDataSource has taken the descriptor, or when it fails. A file that cannot be
	 * opened takes the spinner down and leaves the player unprepared; other I/O errors are only
	 * logged.
	 */
	private void playAudio() {
		// Set data source
		try (FileInputStream fis = new FileInputStream(mAudioFilePath)) {
			mMediaPlayer.setDataSource(fis.getFD());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("DEBUG", "Could not open audio file ", e);
			// Without a source the player never prepares, so the spinner is taken down here.
			mMediaController.getProgressBar().setVisibility(View.GONE);
			return;
		}

		try {
			// Prepares synchronously; failures are only printed, and the steps below still run.
			mMediaPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Restores the saved position; -1, meaning none, is skipped by seekTo.
		seekTo(mPreviousPosition);
		mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onPrepared(MediaPlayer mp) {
				mMediaController.getProgressBar().setVisibility(View.GONE);
				mMediaController.getPlayButton().setVisibility(View.VISIBLE);
				// Respects the restored playing flag, so a player paused before recreation is not
				// started.
				if (isPlaying)
					mp.start();
				mMediaController.setEnabled(true);
				mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				mMediaController.updateStates();

				// Cancels any earlier SwitchImageAuto before starting a new one, so only one
				// poller runs.
				if (switchImageRunning) {
					if (switchImageAuto != null) {
						switchImageAuto.cancel(true);
					}

					switchImageAuto = new SwitchImageAuto();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						switchImageAuto.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					} else {
						switchImageAuto.execute();
					}
				}

				// Example: timecode 10000 with a timestamp 2500 ms ago seeks to 12500, continuing
				// where the sender would be now.
				if (timecode != 0 && timestamp != 0) {
					long now = System.currentTimeMillis();
					long timePassed = now - timestamp;
					mp.seekTo((int) (timecode + timePassed));
				}
			}
		});

		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Closes the screen at the end of the audio only when the resource flag is set.
				if (getResources().getBoolean(R.bool.player_quite_when_media_finished)) {
					finish();
				}
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the controller and consumes the event when a controller exists;
		// otherwise the key goes to super.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (mMediaController != null) {
				if (!mMediaController.isShowing())
					mMediaController.show(MEDIA_CONTROL_TIMEOUT);
				else
					mMediaController.hide();
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key stops any player before finishing.
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
			}
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// With no player, the call below throws and the catch leaves the bundle without these
		// keys.
		try {
			// Save current position and "is playing"
			mPreviousPosition = mMediaPlayer.getCurrentPosition();
			savedInstanceState.putInt("PreviousPosition", mPreviousPosition);
			savedInstanceState.putBoolean("IsPlaying", mMediaPlayer.isPlaying());
		} catch (Exception e) {
			e.printStackTrace();
		}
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
	public void onDestroy() {
		super.onDestroy();
		// Nulling the player after release makes isPlaying() and the SwitchImageAuto loop see it
		// as gone.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mMediaController != null) {
			mMediaController.removeAllViews();
			mMediaController = null;
		}

		try {
			// Clearing the flag ends the polling loop at its next check, and cancel(true)
			// interrupts its sleep.
			switchImageRunning = false;
			if (switchImageAuto != null) {
				switchImageAuto.cancel(true);
				switchImageAuto = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(task != null)
		{
			task.stopProcessing();
			task.cancel(true);
		}

		if (mImageBitmaps != null) {
			// Only bitmaps that were decoded are recycled; entries still null are skipped.
			for (Bitmap bitmap : mImageBitmaps.values()) {
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleared while paused and set again in onResume.
		isActivityActive = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		isActivityActive = true;
	}

	/**
	 * Switches the displayed image according to the image timecodes and the audio position.
	 */
	private class SwitchImageAuto extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Polls only while the player exists and is playing, and does nothing during the
				// pause window set by user input.
				while (switchImageRunning) {
					if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
						try {
							if (switchImageRunning && System.currentTimeMillis() > restartSwitchImageTime) {

								imageToDisplay = -1;
								int index = 0;
								for (Image image : mImages) {
									if (image.timecode != -1) {
										// Picks the last image in list order whose timecode has
										// been reached. Example: timecodes 0, 15000 and 30000 at
										// position 20000 select index 1.
										if (mMediaPlayer.getCurrentPosition() >= image.timecode) {
											imageToDisplay = index;
										}
									}
									index++;

								}
								// The pager may only be changed on the UI thread, so the switch is
								// posted there.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											if (imageToDisplay != -1 &&
													imageToDisplay != mViewPager.getCurrentItem() &&
													!imageIsChanging) {
												imageIsChanging = true;
												if (imageToDisplay != -1 &&
														imageToDisplay != mViewPager.getCurrentItem()) {
													mViewPager.setCurrentItem(imageToDisplay);
												}
												imageIsChanging = false;
											}
										} catch (Exception e) {
											e.printStackTrace();
											imageIsChanging = false;
										}
									}
								});
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Polls about three times a second; an interrupt from cancel(true) throws, and
					// the outer catch ends the loop.
					Thread.sleep(333);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	// /////////////////
	// MEDIA CONTROLER

	@Override
	public int getBufferPercentage() {
		// Always reports 0.
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return mMediaPlayer.getDuration();
	}

	@Override
	public boolean isPlaying() {
		// Null-safe, so the controller can query the state after the player has been released.
		return mMediaPlayer != null && mMediaPlayer.isPlaying();
	}

	@Override
	public void pause() {
		// Pauses, then refreshes the controller's state.
		if (mMediaPlayer != null && mMediaController != null) {
			mMediaPlayer.pause();
			mMediaController.updateStates();
		}
	}

	@Override
	public void resume() {
		if (mMediaPlayer != null && mMediaController != null) {
			// Restarts playback, shows the controller with its default timeout and refreshes its
			// state.
			mMediaPlayer.start();
			mMediaController.show();
			mMediaController.updateStates();
		}
	}

	@Override
	public void finishActivity() {
		finish();
	}

	@Override
	public void seekTo(int position) {
		// Resetting the suspend time to now lets auto switching catch up to the new position at
		// the next poll.
		restartSwitchImageTime = System.currentTimeMillis();
		if (position != -1) {
			mMediaPlayer.seekTo(position);
		}

	}


	@Override
	public void start() {
		mMediaPlayer.start();

	}

	@Override
	public boolean hasDescription() {
		// True only for a non-null, non-empty description; initPlayer checks it before attaching
		// the description button.
		return mDescription != null && mDescription.length() > 0;
	}

}
