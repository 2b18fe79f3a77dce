package com.aldenor.orpheodroidui.stop;

import android.text.Html;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.aldenor.orpheodroidutils.slideshow.Image;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stop screen with a sliding panel that describes the current image of mImages. The subclass
 * binds the panel's views.
 */
public abstract class SlidingDescriptionActivity extends StopActivity {

    protected SlidingUpPanelLayout slidingUpPanelLayout;
    protected RelativeLayout slidingContent;
    protected TextView slidingContentDescription;
    protected ImageView slidingContentImage;
    protected ScrollView slidingContentScrollView;

    protected List<Image> mImages = new ArrayList<>();

    /**
     * Shows the caption of that image.
     */
    protected void updateDescription(int position) {
        if (position < 0 || position >= mImages.size()) return;
        slidingContentDescription.setText(Html.fromHtml(mImages.get(position).captionHtml()));
    }
}
