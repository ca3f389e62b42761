/*
 * Gallery that drops its own layout requests, so it is laid out again only through
 * callRequestLayout. It also steps the selection one item forward or back, and the newly selected
 * view then takes focus.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class FocusedGallery extends Gallery {
    
    public FocusedGallery(Context context) {
        super(context);
    }

    public FocusedGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusedGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Layout requests are ignored; use {@link #callRequestLayout()} to request a layout.
     */
    @Override
    public void requestLayout() {}
    
    public void callRequestLayout() {
        super.requestLayout();
    }
    
    public void selectNext() {
        // On the last item nothing happens; with an empty adapter both sides are -1, so nothing
        // happens either.
        if(getSelectedItemPosition() != getCount() - 1) {
            setSelection(getSelectedItemPosition() + 1);
            getSelectedView().requestFocus();
        }
    }
    
    public void selectPrevious() {
        if(getSelectedItemPosition() > 0) {
            setSelection(getSelectedItemPosition() - 1);
            getSelectedView().requestFocus();
        }
    }

}
