// Stand-in for com.github.chrisbanes.photoview.OnPhotoTapListener (PhotoView 2.x, not served
// here): a tap on the shown photo, with x and y as fractions (0..1) of the photo's width and
// height.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
