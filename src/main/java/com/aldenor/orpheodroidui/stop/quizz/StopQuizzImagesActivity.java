/*
 * Image variant of the stop quiz, offering up to four picture answers. onCreate inflates the
 * layout and finds the four image views and their progress bars. For each of the stop's asset
 * references, it then finds the tour asset with the same id. For the usages
 * quizz_proposition_image_1 to quizz_proposition_image_4, it loads that file into the bitmaps map
 * under the slot number. initQuizz then shows each loaded bitmap and tags its view with the slot
 * number, which the parent's touch listener compares against the correct answer indexes.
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
import com.aldenor.orpheodroidui.R;
import com.aldenor.orpheodroidutils.Image;

import java.util.HashMap;

public class StopQuizzImagesActivity extends StopQuizzActivity {
	
	private ImageView imageView1;
	private ImageView imageView2;
	private ImageView imageView3;
	private ImageView imageView4;

    private ProgressBar progressBar1;
    private ProgressBar progressBar2;
    private ProgressBar progressBar3;
    private ProgressBar progressBar4;
	
	/**
	 * Bitmaps keyed by slot number "1" to "4". The same strings become view tags, so they must
	 * match the values in answersIndex.
	 */
	private HashMap<String,Bitmap> bitmaps = new HashMap<String,Bitmap>();
	
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate runs first, so question, answersIndex, listenerAnswer and
		// dataPersistence are ready before the views are wired.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stop_quizz_images);
		
		questionTextView = (TextView) findViewById(R.id.stop_quizz_images_question);
		imageView1 = (ImageView) findViewById(R.id.stop_quizz_images_image1);
		imageView2 = (ImageView) findViewById(R.id.stop_quizz_images_image2);
		imageView3 = (ImageView) findViewById(R.id.stop_quizz_images_image3);
		imageView4 = (ImageView) findViewById(R.id.stop_quizz_images_image4);
		
		progressBar1 = (ProgressBar) findViewById(R.id.pg1);
        progressBar2 = (ProgressBar) findViewById(R.id.pg2);
        progressBar3 = (ProgressBar) findViewById(R.id.pg3);
        progressBar4 = (ProgressBar) findViewById(R.id.pg4);
        // The progress bars start hidden and nothing in this class shows them again.
        progressBar1.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.INVISIBLE);
        progressBar3.setVisibility(View.INVISIBLE);
        progressBar4.setVisibility(View.INVISIBLE);
        
	
		// Lets a long question scroll inside its text view instead of pushing the images off
		// screen.
		questionTextView.setMovementMethod(new ScrollingMovementMethod());
		
		if(mStop.getAssetRefList()!= null){
			for(AssetRef assetRef : mStop.getAssetRefList()){
				// Every asset of the tour is scanned for each reference. A match needs both the
				// usage name and the id to agree.
				for(Asset asset: mTour.getAssetList()){
					if(assetRef.getUsage().equals("quizz_proposition_image_1") && asset.getId().equals(assetRef.getId())){
						setBitmapFromAsset(asset,"1");
					}
					if(assetRef.getUsage().equals("quizz_proposition_image_2") && asset.getId().equals(assetRef.getId())){
						setBitmapFromAsset(asset,"2");
					}
					if(assetRef.getUsage().equals("quizz_proposition_image_3") && asset.getId().equals(assetRef.getId())){
						setBitmapFromAsset(asset,"3");
					}
					if(assetRef.getUsage().equals("quizz_proposition_image_4") && asset.getId().equals(assetRef.getId())){
						setBitmapFromAsset(asset,"4");
					}
				}
			}
		}
		
		// Runs after all image requests are issued; only bitmaps already stored by their callbacks
		// are shown.
		initQuizz();
		
	}
	
	private void initQuizz(){
		
		// The concatenation turns a missing question into the text "null" instead of throwing.
		questionTextView.setText("" + question);
		
		// Only slots with a loaded bitmap get a tag and the touch listener. Empty slots keep their
		// layout content and have no listener.
		if(bitmaps.get("1")!= null){
			imageView1.setImageBitmap(bitmaps.get("1"));
			imageView1.setTag("1");
			imageView1.setOnTouchListener(listenerAnswer);
		}
		
		if(bitmaps.get("2")!= null){
			imageView2.setImageBitmap(bitmaps.get("2"));
			imageView2.setTag("2");
			imageView2.setOnTouchListener(listenerAnswer);
		}
		
		if(bitmaps.get("3")!= null){
			imageView3.setImageBitmap(bitmaps.get("3"));
			imageView3.setTag("3");
			imageView3.setOnTouchListener(listenerAnswer);
		}
		
		if(bitmaps.get("4")!= null){
			imageView4.setImageBitmap(bitmaps.get("4"));
			imageView4.setTag("4");
			imageView4.setOnTouchListener(listenerAnswer);
		}
	}

    /**
     * Requests the first source of the asset. When the file arrives, it decodes the file and
     * stores it under the slot key. A null source or a failed decode is only logged and leaves the
     * slot empty.
     */
    protected void setBitmapFromAsset(final Asset asset, final String indexBitmap) {
        Log.d("SQIA-","In set Bitmap");

        if (asset.getSourceList() != null && asset.getSourceList().get(0)!=null) {
            this.dataPersistence.getSourceByUri(asset.getSourceList().get(0).getUri(), new PersistenceHandler() {

                @Override
                public void onSuccessLoadSource(SourceDB source) {
                    if(source != null){
                        Log.e("DEBUG", "asset.getFilePath() " + source.getFilePath());
                        Bitmap bmp = Image.createBitmapFromAssetPath(StopQuizzImagesActivity.this, source.getFilePath());
                        if(bmp != null){
                            bitmaps.put(indexBitmap, bmp);
                        }else{
                            Log.e("DEBUG", "bmp is null");
                        }
                    }
                }
            });
        }
    }
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mp!= null){
			mp.release();
		}
	}
	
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
}
