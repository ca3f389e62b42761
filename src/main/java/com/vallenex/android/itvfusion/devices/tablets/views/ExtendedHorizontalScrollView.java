/*
 * A HorizontalScrollView that reports left and right edge crossings and every scroll offset to one
 * registered listener, and applies a pending initial scroll once the content can take it.
 * onScrollChanged drives the listener, gated by a flag that scrollTo(x, y, notify) and
 * notifyListener set and that stays as set until changed again. setInitialScrollPosition stores an
 * offset that requestLayout and onDraw both try to apply, with -1 marking that nothing is pending.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class ExtendedHorizontalScrollView extends HorizontalScrollView {

    private final static String TAG = ExtendedHorizontalScrollView.class.getSimpleName();

    /**
     * Receives edge and offset callbacks; while null, none are sent.
     */
    private IScrollStateListener scrollStateListener;

    private boolean notifyScrollListener = true;

    /**
     * Pending scroll offset in pixels, -1 meaning none; like any int field it starts at 0.
     */
    private int initialScrollPosition;

    private boolean prepareCalled = true;

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedHorizontalScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!prepareCalled) {
            prepareCalled = true;
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (notifyScrollListener && scrollStateListener != null) {
            // Left-edge events fire only on the crossing, when exactly one of the new and old
            // offsets is 0.
            if (l == 0 && oldl != 0) {
                scrollStateListener.onScrollMostLeft(this);
            } else if (l != 0 && oldl == 0){
                scrollStateListener.onScrollFromMostLeft(this);
            } 
            
            // Largest scroll offset is the last child's width minus the viewport, e.g. 1200 - 800
            // = 400, so at least one child is expected. Unlike the left edge, onScrollMostRight
            // fires on every change at or past this value, not only on arrival.
            int mostRightL = this.getChildAt(this.getChildCount()-1).getWidth() - this.getWidth();
            if (l >= mostRightL) {
                scrollStateListener.onScrollMostRight(this);
            } 
            
            if (oldl >= mostRightL && l < mostRightL) {
                scrollStateListener.onScrollFromMostRight(this);
            }

            scrollStateListener.onScrollChanged(l);
            
        }
    }

    /**
     * Opaque black; the framework uses a non-zero solid color here when drawing this view's fading
     * edges.
     */
    @Override
    public int getSolidColor() {
        return Color.argb(255, 0, 0, 0); 
    }

    public void setScrollStateListener(IScrollStateListener scrollStateListener) {
        this.scrollStateListener = scrollStateListener;
    }

    @Override
    public void forceLayout() {
        prepareCalled = false;
        super.forceLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pending initial scroll is applied on the first draw, or on a layout request that
        // reaches it, then cleared.
        if (initialScrollPosition != -1) {
            scrollTo(initialScrollPosition, 0);
            initialScrollPosition = -1;
        }
    }

    /**
     * The flag is set before scrolling so onScrollChanged, run by the scroll, sees it; it is not
     * restored afterwards, so passing false also silences later scrolls.
     */
    public void scrollTo(int x, int y, boolean notifyListener) {
        notifyScrollListener = notifyListener;
        super.scrollTo(x, y);
    }

    public void notifyListener(boolean notify) {
        this.notifyScrollListener = notify;
    }

    public void setInitialScrollPosition(int position) {
        initialScrollPosition = position;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        if (initialScrollPosition != -1) {
            scrollTo(initialScrollPosition, 0);
            // Kept pending until the scroll reaches it: before layout the content has no width
            // yet, so the scroll is clamped, and the next draw tries again.
            if (getScrollX() == initialScrollPosition) {
                initialScrollPosition = -1;
            }
        }
    }

    public interface IScrollStateListener {

        void onScrollMostRight(View v);
        void onScrollFromMostRight(View v);
        void onScrollMostLeft(View v);
        void onScrollFromMostLeft(View v);
        void onScrollChanged(int length);

    }

}
