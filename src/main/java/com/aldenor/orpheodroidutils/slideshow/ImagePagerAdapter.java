/*
 * Works as ViewPager's adapter: the pager calls getCount, then instantiateItem to build a
 * PhotoView for each page it needs and add it to the container, and destroyItem to remove it
 * again. The view itself is the page's key object, so isViewFromObject only has to compare
 * identities. The list is stored as passed in, so if its contents change the pager has to be told
 * through notifyDataSetChanged.
 */
package com.aldenor.orpheodroidutils.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.github.chrisbanes.photoview.OnScaleChangedListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Shows each bitmap as a zoomable page. A tap on a page goes to the click listener, a zoom to the
 * scale listener when one is given.
 */
public class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<Bitmap> bitmaps;
    /**
     * This listener and the scale listener may be null, and each use checks for that.
     */
    private final View.OnClickListener onClickListener;
    private final OnScaleChangedListener onScaleChangedListener;

    public ImagePagerAdapter(Context context, List<Bitmap> bitmaps, View.OnClickListener onClickListener) {
        // Without a scale listener, zooming is not reported.
        this(context, bitmaps, onClickListener, null);
    }

    public ImagePagerAdapter(Context context, List<Bitmap> bitmaps, View.OnClickListener onClickListener,
                             OnScaleChangedListener onScaleChangedListener) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.onClickListener = onClickListener;
        this.onScaleChangedListener = onScaleChangedListener;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Builds a new view for each call; destroyed pages are not reused.
        PhotoView photoView = new PhotoView(context);
        photoView.setImageBitmap(bitmaps.get(position));
        // Taps are delivered through PhotoView's tap listener, and the view passed to onClick is
        // the tapped page.
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (onClickListener != null) onClickListener.onClick(view);
            }
        });
        // Only registered when a scale listener was given, so PhotoView's default is left alone
        // otherwise.
        if (onScaleChangedListener != null) {
            photoView.setOnScaleChangeListener(onScaleChangedListener);
        }
        container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Returns the view as the page key, which is what isViewFromObject compares and
        // destroyItem removes.
        return photoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
