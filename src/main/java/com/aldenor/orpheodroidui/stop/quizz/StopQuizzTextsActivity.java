/*
 * Builds a text-answer quiz screen for a stop. onCreate first collects up to four answer texts
 * from the stop's properties into the texts map. It then asks persistence for the first source of
 * any tour asset referenced with usage "quizz_question_image". Last, it calls initQuizz, which
 * writes the question and each answer found into its view and shows or hides the image block.
 * Answer views with no matching property keep their layout text and get no touch listener.
 */
package com.aldenor.orpheodroidui.stop.quizz;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldenor.orpheodroidcontroller.persistence.PersistenceHandler;
import com.aldenor.orpheodroidmodel.SourceDB;
import com.aldenor.orpheodroidmodel.tourml.Asset;
import com.aldenor.orpheodroidmodel.tourml.AssetRef;
import com.aldenor.orpheodroidmodel.tourml.Property;
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

import java.util.HashMap;
import java.util.List;

public class StopQuizzTextsActivity extends StopQuizzActivity {

	/**
	 * Answer slot N shows the text stored under key "N" in texts.
	 */
	private TextView textView1, textView2, textView3, textView4;
	private ImageView questionImageView;

	private ProgressBar questionImageProgressBar;

	/**
	 * Maps the answer keys "1" to "4" to their texts; a later property with the same name,
	 * compared case-insensitively, overwrites an earlier one.
	 */
	private HashMap<String, String> texts = new HashMap<String, String>();

	/**
	 * Stays null until the source callback delivers a non-null decoded bitmap; initQuizz reads it
	 * to decide whether the image block is shown.
	 */
	private Bitmap bitmapQuestion = null;

	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.stop_quizz_texts);

		// The views are looked up after setContentView, because findViewById searches the layout
		// that call inflated.
		questionTextView = (TextView) findViewById(R.id.stop_quizz_texts_question);
		questionImageView = (ImageView) findViewById(R.id.stop_quizz_texts_question_image);

		textView1 = (TextView) findViewById(R.id.stop_quizz_texts_text1);
		textView2 = (TextView) findViewById(R.id.stop_quizz_texts_text2);
		textView3 = (TextView) findViewById(R.id.stop_quizz_texts_text3);
		textView4 = (TextView) findViewById(R.id.stop_quizz_texts_text4);


		questionImageProgressBar = (ProgressBar) findViewById(R.id.pgTI);
		// The progress bar starts hidden, and nothing in this class shows it again.
		questionImageProgressBar.setVisibility(View.INVISIBLE);


		questionTextView.setMovementMethod(new ScrollingMovementMethod());

		if (mStop.getPropertySet() != null && mStop.getPropertySet().getList() != null) {
			List<Property> properties = mStop.getPropertySet().getList();

			// Names are matched ignoring case, so a property named "QUIZZ_PROPOSITION_TEXT_2" is
			// stored under key "2".
			for (Property property : properties) {
				// Getting Text Answers
				if (property.getName().equalsIgnoreCase("quizz_proposition_text_1")) {
					texts.put("1", property.getProperty());
				}

				if (property.getName().equalsIgnoreCase("quizz_proposition_text_2")) {
					texts.put("2", property.getProperty());
				}

				if (property.getName().equalsIgnoreCase("quizz_proposition_text_3")) {
					texts.put("3", property.getProperty());
				}

				if (property.getName().equalsIgnoreCase("quizz_proposition_text_4")) {
					texts.put("4", property.getProperty());
				}
			}
		}

		if (mStop.getAssetRefList() != null) {
			List<AssetRef> assetRefs = mStop.getAssetRefList();

			for (AssetRef assetRef : assetRefs) {
				// Each asset ref scans the whole tour asset list; an asset is used only when the
				// ref's usage is "quizz_question_image" and the two ids are equal.
				List<Asset> assets = mTour.getAssetList();

				for (Asset asset : assets) {

					if (assetRef.getUsage().equals("quizz_question_image")) {
						if (asset.getId().equals(assetRef.getId())) {
							// Loading the question image from the first source
							if (asset.getSourceList() != null && asset.getSourceList().get(0) != null) {
								dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {

									@Override
									public void onSuccessLoadSource(SourceDB source) {
										if (source != null) {
											Log.e("DEBUG", "asset.getFilePath() "+source.getFilePath());

											// A null bitmap leaves bitmapQuestion as it was; if
											// several refs match, the last non-null bitmap
											// delivered wins.
											Bitmap bmp = Image.createBitmapFromAssetPath(StopQuizzTextsActivity.this, source.getFilePath());

											if (bmp != null) {
												bitmapQuestion = bmp;
											} else {
												Log.e("DEBUG", "bmp is null");
											}
										}
									}
								});

							}
						}
					}
				}

			}
		}

		// Must run after texts and bitmapQuestion have been filled, since it only reads them.
		initQuizz();
	}

	private void initQuizz() {
		// Concatenating with "" turns a null question into the text "null".
		questionTextView.setText(question+"");

		if (texts.get("1") != null) {
			textView1.setText(texts.get("1"));
			// The tag stores the answer key on the view itself, because all four views share the
			// single listenerAnswer.
			textView1.setTag("1");
			textView1.setOnTouchListener(listenerAnswer);
		}

		if (texts.get("2") != null) {
			textView2.setText(texts.get("2"));
			textView2.setTag("2");
			textView2.setOnTouchListener(listenerAnswer);
		}

		if (texts.get("3") != null) {
			textView3.setText(texts.get("3"));
			textView3.setTag("3");
			textView3.setOnTouchListener(listenerAnswer);
		}

		if (texts.get("4") != null) {
			textView4.setText(texts.get("4"));
			textView4.setTag("4");
			textView4.setOnTouchListener(listenerAnswer);
		}

		if (bitmapQuestion != null) {
			questionImageView.setImageBitmap(bitmapQuestion);
		} else {
			// Hiding the whole image layout with GONE, rather than only the ImageView, keeps it
			// from taking up space.
			findViewById(R.id.stop_quizz_texts_question_layout_image).setVisibility(View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases mp only after super.onDestroy has run, and only when it is non-null.
		if (mp != null) {
			mp.release();
		}
	}

	@Override
	protected void onResume() {
		// These lifecycle overrides only delegate to the superclass.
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
}
