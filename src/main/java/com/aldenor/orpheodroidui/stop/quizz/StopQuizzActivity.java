/*
 * Runs the quiz screen of a tour stop. onCreate reads several things from the stop's properties:
 * the question, the correct answer indexes, and the keycode options. It then sets the action bar
 * title, builds one touch listener shared by all answer views, and starts loading the question
 * audio. Subclasses inflate the layout, tag each answer view with its index and attach
 * listenerAnswer. A touch marks a correct index as found and flashes a colored layer for 1300 ms.
 * Once every correct index is found, the answer screen opens and this one finishes. The audio
 * position and play state survive recreation through the saved instance bundle.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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

import java.util.HashMap;

public abstract class StopQuizzActivity extends StopActivity {

	protected OrpheoActionBar actionBar;
	protected String audioFilePath;
	protected TextView questionTextView;
	/**
	 * Playback position in milliseconds to resume from; -1 means start at the beginning. It is
	 * restored in onCreate and written in onSaveInstanceState.
	 */
	protected int previousPosition = -1;
	/**
	 * Whether playback starts after preparing. It is true by default so the audio plays on first
	 * display, and it is restored from the bundle so a paused track stays paused after recreation.
	 */
	protected boolean isPlaying = true;
	protected String question;
	/**
	 * Correct answer indexes, compared against the tag of each touched view; all of them must be
	 * found before the quiz counts as solved.
	 */
	protected String[] answersIndex;
	protected View.OnTouchListener listenerAnswer;
	/**
	 * Indexes already answered correctly. Only true is ever stored, and checkAllAnswers treats a
	 * missing key as not yet found.
	 */
	protected HashMap<String, Boolean> answers = new HashMap<String, Boolean>();

	protected MediaPlayer mp;
	protected IDataPersistence dataPersistence;
	/**
	 * Set while a touch result is on screen. It blocks further touches until the 1300 ms delay in
	 * animateGreen or animateRed clears it.
	 */
	protected boolean checkingAnswer = false;
	
	/**
	 * Default flash colors, replaced in onCreate when the theme defines the matching properties.
	 */
	protected int colorRightAnswer = Color.GREEN;
	protected int colorWrongAnswer = Color.RED;
	
	
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values written by onSaveInstanceState so playAudio resumes at the same spot
		// and in the same play state.
		if (savedInstanceState != null) {
			previousPosition = savedInstanceState.getInt("PreviousPosition", previousPosition);
			isPlaying = savedInstanceState.getBoolean("IsPlaying", isPlaying);
		}
		
		actionBar = new OrpheoActionBar(this, this, getSupportActionBar());
		actionBar.setTitle(TranslationManager.getInstance(getApplicationContext()).getTranslationForDefaultLocale("app_name_title_bar"));
		actionBar.hideHome();
		
		this.dataPersistence = new DataFilesPersistence(this);
		
		actionBar.setTitle(mStop.getTitle());
		
		if(ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer") != null){
			colorRightAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_right_answer");
		}
		
		if(ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer") != null){
			colorWrongAnswer = ThemeManager.getInstance().getProperty("theme_quizz_color_wrong_answer");
		}
		
		String keycode = null;
		
		boolean displayKeycode= false;
		
		// Property names match case-insensitively; if a name appears more than once, the last
		// value wins.
		if(mStop.getPropertySet()!=null && mStop.getPropertySet().getList()!= null){
			for(Property property: mStop.getPropertySet().getList()){
				if(property.getName().equalsIgnoreCase("quizz_question_text")){
					question = property.getProperty();
				}
				
				if(property.getName().equalsIgnoreCase("quizz_answers_index")){
					// Splits on single whitespace characters, so a value of "1 3" gives the
					// indexes "1" and "3".
					answersIndex = property.getProperty().split("\\s");
				}
				
				if(property.getName().equalsIgnoreCase("keycode") || property.getName().equalsIgnoreCase("poi_keycode")){
					keycode = property.getProperty();
				}
				
				if(property.getName().equalsIgnoreCase("poi_display_keycode")){
					displayKeycode = Boolean.parseBoolean(property.getProperty());
				}
			}
		}

		// These title checks run in order, and each later match overwrites the earlier title. With
		// keycode "12" and stop title "Hall", the keycode-only option gives "12", but either of
		// the next two options turns it into "12 - Hall".
		if(keycode != null && getResources().getBoolean(R.bool.title_use_keycode_instead_of_title)){
			actionBar.setTitle(keycode);
		}
		if(keycode != null && getResources().getBoolean(R.bool.title_display_keycode_before_title)){
			actionBar.setTitle(keycode + " - " + mStop.getTitle());
		}
		if(keycode != null && displayKeycode){
			actionBar.setTitle(keycode + " - " + mStop.getTitle());
		}
		
		listenerAnswer = new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch event reaching this listener calls onTouch, so this guard lets only
				// the first one through until the delayed reset in the animate methods runs.
				if(!checkingAnswer){
					checkingAnswer = true;
					
					boolean goodAnswer = false;
					
					for(String answerIndex: answersIndex){
						// Each answer view must carry a tag, because it is compared with every
						// correct index; a match records that index as found.
						if(v.getTag().equals(answerIndex)){
							answers.put(answerIndex, true);
							goodAnswer = true;
						}
					}
					
					if(goodAnswer){
						animateGreen(v);
					}else{
						animateRed(v);
					}
				}
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs.
				return false;
			}
		};
		
		
		Asset assetAudio = TourMLManager.getInstance().getAsset(mTour, mStop, "quizz_question_audio");
		
		if(assetAudio!= null){
			
			// Only the first source of the asset is used; as soon as the file path is known,
			// playback starts.
			this.dataPersistence.getSourceByUri(assetAudio.getSourceList().get(0).getUri(), new PersistenceHandler() {

					@Override
					public void onSuccessLoadSource(SourceDB source) {
						audioFilePath = source.getFilePath();
						playAudio();
					}
				});
		}
		
		
	}

	
	/**
	 * Builds a new player for the loaded file and prepares it synchronously. It seeks to the saved
	 * position when one exists and starts only if the saved state says the track was playing. Any
	 * failure is printed and leaves the screen without audio.
	 */
	protected void playAudio(){

		if (audioFilePath != null) {
			Log.d("SQIA-","audiofile Path ok");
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
	 * Adds a full-size layer in the right-answer color to the touched view's parent. After 1300 ms
	 * it checks whether every correct index is now found, then accepts touches again.
	 */
	private void animateGreen(final View v){
		final RelativeLayout layer = new RelativeLayout(this);
        layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.setBackgroundColor(colorRightAnswer);
        ((ViewGroup)v.getParent()).addView(layer);
        
        Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				
				checkAllAnswers();
				checkingAnswer = false;
			}
		}, 1300);
	}
	
	/**
	 * Adds the same overlay in the wrong-answer color and removes it after 1300 ms. The answers
	 * map is left unchanged, so a wrong touch costs only the delay.
	 */
	private void animateRed(final View v){
		final RelativeLayout layer = new RelativeLayout(this);
        layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layer.setBackgroundColor(colorWrongAnswer);
        ((ViewGroup)v.getParent()).addView(layer);
        
        Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				((ViewGroup)v.getParent()).removeView(layer);
				checkingAnswer = false;
			}
		}, 1300);
	}
	
	/**
	 * The quiz is solved only when every index in answersIndex maps to true. With indexes "1" and
	 * "3", finding only "1" keeps the quiz open; finding "3" next opens the answer screen.
	 */
	protected void checkAllAnswers(){
		boolean goodAnswer = true;
		
		for(String answer: answersIndex){
			if(this.answers.get(answer)==null ||!this.answers.get(answer)){
				goodAnswer = false;
			}
		}
		
		if(goodAnswer){
			startAnswerActivity();
		}
	}
	
	/**
	 * Passes the tour and stop ids to the answer screen, then finishes this activity so it leaves
	 * the back stack.
	 */
	private void startAnswerActivity(){
		Intent i = new Intent(this, StopQuizzAnswerActivity.class);
		i.putExtra("tour", mTour.getId());
		i.putExtra("stop", mStop.getId());
		startActivity(i);
		finish();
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
	 * Stores the current position and whether the track is playing, for onCreate to read on
	 * recreation. Without a player nothing is stored, and the defaults apply.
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
