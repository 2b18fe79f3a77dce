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
     * Shows the caption of that image: title in bold, legend in italics, then the copyright,
     * one per line.
     */
    protected void updateDescription(int position) {
        if (position < 0 || position >= mImages.size()) return;
        Image image = mImages.get(position);
        StringBuilder text = new StringBuilder();
        if (image.title != null) text.append("<b>").append(image.title).append("</b>");
        if (image.legend != null) text.append(text.length() > 0 ? "<br />" : "").append("<i>").append(image.legend).append("</i>");
        if (image.copyright != null) text.append(text.length() > 0 ? "<br />" : "").append(image.copyright);
        slidingContentDescription.setText(Html.fromHtml(text.toString()));
    }
}
