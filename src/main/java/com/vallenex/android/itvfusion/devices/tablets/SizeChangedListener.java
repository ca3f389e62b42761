/*
 * Callback taking the new width and height first, then the previous width and height.
 */
package com.vallenex.android.itvfusion.devices.tablets;

public interface SizeChangedListener {
	void onSizeChanged(int w, int h, int oldw, int oldh);
}
