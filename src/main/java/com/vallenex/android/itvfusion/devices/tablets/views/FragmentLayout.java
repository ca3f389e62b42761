package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vallenex.android.itvfusion.devices.tablets.SizeChangedListener;

/**
 * Root layout of a fragment: reports its size changes to its SizeChangedListener.
 */
public class FragmentLayout extends RelativeLayout {

    /**
     * Holds at most one listener. A new one replaces the old, and null stops the reports.
     */
    private SizeChangedListener sizeChangedListener;

    public FragmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentLayout(Context context) {
        super(context);
    }

    public void setSizeChangedListener(SizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass runs first, then the listener is told. On the first layout oldw and oldh
        // are 0. With no listener the change goes unreported.
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
