/*
 * A FrameLayout that forwards every touch it receives to a GestureDetector given through
 * setOnGestureListener, which must be set before the first touch, as it is used unchecked.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GestureFrame extends FrameLayout {

	GestureDetector epgOnGestureListener;

	public GestureFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GestureFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GestureFrame(Context context) {
		super(context);

	}

	public void setOnGestureListener(GestureDetector epgOnGestureListener) {
		this.epgOnGestureListener = epgOnGestureListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		epgOnGestureListener.onTouchEvent(event);

		// Returning true claims the whole touch sequence, so the later move and up events also
		// arrive here.
		return true;
	}
}
