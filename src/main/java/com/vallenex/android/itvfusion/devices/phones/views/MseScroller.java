/*
 * Horizontal scroller that can be given an offset to jump to once: setInitialScroll stores it, and
 * the next onDraw scrolls there and clears it back to -1. While the value is -1, which is the
 * default, drawing leaves the scroll position alone.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.vallenex.android.utils.ItvLog;

public class MseScroller extends HorizontalScrollView {
    
    private static final String TAG = MseScroller.class.getSimpleName();
    private int initialScroll = -1;

    public MseScroller(Context context) {
        super(context);
    }
    
    public MseScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public MseScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setInitialScroll(int initialScroll) {
        this.initialScroll = initialScroll;
    }
    

    @Override
    public void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
        // Scrolling after super.onDraw applies the offset once the view is being drawn, and so
        // already laid out; resetting to -1 stops it repeating on later draws.
        if(initialScroll != -1) {
            ItvLog.d(TAG, "Scrolling to: " + initialScroll);
            this.scrollTo(initialScroll, 0);
            initialScroll = -1;
        }
    }
}
