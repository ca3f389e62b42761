/*
 * FrameLayout that hands each touch event reaching its own onTouchEvent to the GestureDetector set
 * through setOnGestureListener. It claims every such event. The detector must be set before the
 * first touch, because the field is used without a null check.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GestureFrame extends FrameLayout {
    
    GestureDetector epgOnGestureListener;
    
    public GestureFrame(Context context) {
        super(context);
    }

    public GestureFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GestureFrame(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setOnGestureListener(GestureDetector gestureListener) {
        this.epgOnGestureListener = gestureListener;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        epgOnGestureListener.onTouchEvent(event);
        // Returning true keeps the rest of each gesture's events coming to this view.
        return true;
    }

}
