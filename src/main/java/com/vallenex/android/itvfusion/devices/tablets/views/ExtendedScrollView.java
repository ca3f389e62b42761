package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical twin of ExtendedHorizontalScrollView: a scroll position set before the content is laid
 * out is applied on the next layout.
 */
public class ExtendedScrollView extends ScrollView {

    /**
     * -1 means no pending scroll.
     */
    private int scrollPosition = -1;

    public ExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedScrollView(Context context) {
        super(context);
    }

    /**
     * Takes y in pixels. Passing -1 cancels a pending scroll rather than scrolling to -1.
     * requestLayout makes sure onLayout comes.
     */
    public void setScrollPosition(int y) {
        scrollPosition = y;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs after super.onLayout so the child has its size. ScrollView.scrollTo clamps
        // against the real content height.
        if (scrollPosition != -1) {
            scrollTo(0, scrollPosition);
            // Cleared so that later layouts do not pull the view back from where the user has
            // scrolled.
            scrollPosition = -1;
        }
    }
}
