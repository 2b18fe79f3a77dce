package com.github.chrisbanes.photoview;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Stand-in for the listener of PhotoView 2.x, which no registry here serves: it is the scale
 * listener of the served PhotoView 1.2.4, which calls onScaleChange(scaleFactor, focusX, focusY).
 */
public interface OnScaleChangedListener extends PhotoViewAttacher.OnScaleChangeListener {
}
