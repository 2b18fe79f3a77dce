/*
 * Shows the result screen of a stop quiz: an answer text, a message banner, an optional image and
 * optional answer audio. onCreate inflates the layout and fills the text and banner from the
 * stop's properties. It sets the action bar title from the keycode options, then asks the
 * persistence layer for the audio and image files by the first source URI of each asset. The audio
 * plays once its path arrives. The image is decoded into bitmapAnswer, and displayImage either
 * shows it or hides the image view. The playback position and state are kept across recreation
 * through the saved instance bundle.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.managers.theme.ThemeManager;
import com.aldenor.orpheodroidcontroller.managers.tourml.TourMLManager;
import com.aldenor.orpheodroidcontroller.managers.translation.TranslationManager;
import com.aldenor.orpheodroidcontroller.persistence.IDataPersistence;
import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidcontroller.persistence.files.DataFilesPersistence;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.OrpheoActionBar;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidui.stop.StopActivity;
import com.aldenor.orpheodroidutils.Image;

public class StopQuizzAnswerActivity extends StopActivity {

	private OrpheoActionBar actionBar;
	private String audioFilePath;

	private TextView text;
	private TextView message;
	private ImageView image;
	/**
	 * Playback position in milliseconds to resume from; -1 means start at the beginning.
	 */
	private int previousPosition = -1;
	private boolean isPlaying = true;

	private MediaPlayer mp;
	private IDataPersistence dataPersistence;
	/**
	 * Filled by the image load callback and read by displayImage, which can only show a bitmap
	 * that is already stored when it runs.
	 */
	private Bitmap bitmapAnswer = null;

	private Asset audio = null;
    private ProgressBar imageProgressBar;

	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			previousPosition = savedInstanceState.getInt("PreviousPosition", previousPosition);
			isPlaying = savedInstanceState.getBoolean("IsPlaying", isPlaying);
		}

		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext())
				.getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();
		
		setContentView(R.layout.stop_quizz_answer);
		message = (TextView) findViewById(R.id.stop_quizz_answer_message);
		text = (TextView) findViewById(R.id.stop_quizz_answer_text);
		image = (ImageView) findViewById(R.id.stop_quizz_answer_image);
        imageProgressBar = (ProgressBar) findViewById(R.id.pgA);
        // Visible while the image loads; displayImage hides it whether or not a bitmap exists.
        imageProgressBar.setVisibility(View.VISIBLE);
		
		// The banner keeps its layout color unless the theme defines one.
		if(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer") != null){
			message.setBackgroundColor(ThemeManager.getInstance().getProperty("theme_quizz_color_banner_right_answer"));
		}
		
		this.dataPersistence = new DataFilesPersistence(this);
        
        actionBar.setTitle(mStop.getTitle());
        
        String keycode = null;
		
		boolean displayKeycode= false;

		
		// Property names match case-insensitively, and a later duplicate overwrites the text or
		// value set by an earlier one.
		if(mStop.getPropertySet()!=null && mStop.getPropertySet().getList()!= null){
			for(Property property: mStop.getPropertySet().getList()){
				if(property.getName().equalsIgnoreCase("quizz_answer_text")){
					text.setText(property.getProperty());
				}
				
				if(property.getName().equalsIgnoreCase("quizz_answer_message")){
					message.setText(property.getProperty());
				}
				
				if(property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")){
					keycode = property.getProperty();
				}
				
				if(property.getName().equalsIgnoreCase("poi_display_keycode")){
					displayKeycode = Boolean.parseBoolean(property.getProperty());
				}
			}
		}

		// Later matches overwrite earlier titles. With keycode "12" and title "Hall", the
		// keycode-only option yields "12", while either following option yields "12 - Hall".
		if(keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)){
			actionBar.setTitle(keycode);
		}
		if(keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)){
			actionBar.setTitle(keycode + " - " + mStop.getTitle());
		}
		if(keycode != null && displayKeycode){
			actionBar.setTitle(keycode + " - " + mStop.getTitle());
		}

		this.audio = TourMLManager.getInstance().getAsset(
				mTour, mStop, "quizz_answer_audio");

		Asset assetImage = TourMLManager.getInstance().getAsset(
				mTour, mStop, "quizz_answer_image");
		
		// Without an image asset, the progress bar is dismissed and the empty image view is hidden
		// at once.
		if(assetImage == null){
			displayImage();
		}

		if (audio != null) {
			// Only the first source of the audio asset is requested; playback starts as soon as
			// its file path is delivered.
			this.dataPersistence.getSourceByUri(
					audio.getSourceList().get(0).getUri(),
					new PersistenceHandler() {

						@Override
						public void onSuccessLoadSource(SourceDB source) {
							audioFilePath = source.getFilePath();
							playAudio();
						}
					});
		}
		if(assetImage!=null){			
            this.dataPersistence.getSourceByUri(assetImage.getSourceList().get(0).getUri(), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    // A null source or a failed decode is only logged; bitmapAnswer then stays
                    // null, so displayImage hides the image view.
                    if(source != null){
                        Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());
                        Bitmap bmp = Image.createBitmapFromAssetPath(StopQuizzAnswerActivity.this, source.getFilePath());
                        if(bmp != null){
                            bitmapAnswer = bmp;
                        }else{
                            Log.e("DEBUG", "bmp is null");
                        }
                    }
                }
            });
		}
		// Runs right after the image request is issued, so it shows the bitmap only if the
		// callback has already stored it.
		displayImage();
	}

	/**
	 * Creates and synchronously prepares a player for the answer audio. It seeks to the saved
	 * position if one exists and starts only when the saved state was playing. Errors are printed
	 * and leave the screen without audio.
	 */
	private void playAudio() {
		if (audioFilePath != null) {
			try {
				mp = new MediaPlayer();
				mp.setDataSource(audioFilePath);
				mp.prepare();
				if (previousPosition != -1) {
					mp.seekTo(previousPosition);
				}
				if (isPlaying) {
					mp.start();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always hides the progress bar. It then shows bitmapAnswer, or removes the image view from
	 * the layout when no bitmap is loaded.
	 */
	private void displayImage() {
	    
	    imageProgressBar.setVisibility(View.GONE);
		Log.d("SQAA-","quizz_answer_image displayImage");
		if (bitmapAnswer != null) {
			image.setImageBitmap(bitmapAnswer);
		} else {
			
			image.setVisibility(View.GONE);
		}
	}

	@Override
	public void pause() {

	}

	@Override
	public void resume() {
	}

	@Override
	public void finishActivity() {
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mp!= null){
			mp.release();
		}
	}
	
	/**
	 * These lifecycle overrides only delegate to the superclass.
	 */
	@Override
    protected void onResume() {
        super.onResume();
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
	/**
	 * Saves the current position and play state for onCreate to restore. With no player, nothing
	 * is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		try {
			if (mp != null) {
				this.previousPosition = mp.getCurrentPosition();

				outState.putInt("PreviousPosition", this.previousPosition);
				outState.putBoolean("IsPlaying", mp.isPlaying());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
