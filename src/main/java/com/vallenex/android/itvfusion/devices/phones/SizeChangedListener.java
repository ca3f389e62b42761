/*
 * Declares a single callback that receives a new width and height, followed by the old ones.
 */
package com.vallenex.android.itvfusion.devices.phones;

/**
 * Listener for size changes.
 */

public interface SizeChangedListener {
    void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight);
}
