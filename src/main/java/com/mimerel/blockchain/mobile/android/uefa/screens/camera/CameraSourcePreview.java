/*
 * Stacks every child over the whole preview area, so the camera view and any overlay share one
 * size.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * The container of the camera preview; its children fill it.
 */
public class CameraSourcePreview extends ViewGroup {

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Child coordinates are relative to this view, so each child gets the span right -
            // left by bottom - top.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
