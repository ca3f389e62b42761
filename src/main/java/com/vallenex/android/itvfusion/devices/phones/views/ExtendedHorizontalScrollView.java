/*
 * Horizontal scroller that turns raw scroll offsets into edge events for one IScrollStateListener:
 * reaching or leaving the left end, being at or leaving the right end, plus every new offset.
 * Reporting can be muted with notifyListener or the three-argument scrollTo, and that choice stays
 * in effect until it is changed. A start offset given to setInitialScrollPosition is applied on
 * the next draw or layout request, then cleared to -1.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.vallenex.android.utils.ItvLog;

public class ExtendedHorizontalScrollView extends HorizontalScrollView {

    private static final String TAG = ExtendedHorizontalScrollView.class.getSimpleName();
    
    /**
     * Called from onScrollChanged only while notification is on; onScrollChanged(int) gets the new
     * horizontal offset after any edge callbacks.
     */
    public interface IScrollStateListener {
        void onScrollMostRight(View view);
        void onScrollMostLeft(View view);
        void onScrollFromMostRight(View view);
        void onScrollFromMostLeft(View view);
        void onScrollChanged(int l);
    }
    
    /**
     * Set by notifyListener and by scrollTo(x, y, notify) and not reset afterwards, so later
     * scrolls stay muted or reported until it is changed again.
     */
    private boolean notifyScrollListener = true;
    private boolean prepareCalled = true;
    private IScrollStateListener scrollStateListener;
    
    /**
     * Pending offset, -1 when none; it starts at 0, so until a position is set the first draw or
     * layout request scrolls to x = 0.
     */
    private int initialScrollPosition;

    public ExtendedHorizontalScrollView(Context context) {
        super(context);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // forceLayout clears this flag, so the first layout after it sets the flag back and logs.
        if(!prepareCalled) {
            prepareCalled = true;
            ItvLog.d(TAG, "Calling prepare"); 
            prepareCalled = true;
        }
    }
    
    private void prepare() {
        if(scrollStateListener != null) {
            View content = getChildAt(0);
            if(content.getLeft() >= 0) {
                scrollStateListener.onScrollMostLeft(this);
            }
            if(content.getLeft() < 0) {
                scrollStateListener.onScrollFromMostLeft(this);
            }
            if(content.getRight() <= getWidth()) {
                scrollStateListener.onScrollMostRight(this);
            }
            if(content.getLeft() > getWidth()) {
                scrollStateListener.onScrollFromMostRight(this);
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(notifyScrollListener)
        if(scrollStateListener != null) {
            // Arrival at the left end fires only on the change that reaches 0, not while the view
            // rests there.
            if(l == 0 && l != oldl) {
                ItvLog.d(TAG, "l: " + l + " oldl: " + oldl);
                scrollStateListener.onScrollMostLeft(this);
            } else if(l != 0 && oldl == 0) {
                scrollStateListener.onScrollFromMostLeft(this);
            }
            
            // Largest offset the content allows; for example, a 1000 px wide last child in a 400
            // px view gives 600.
            int mostRightL = getChildAt(getChildCount() - 1).getWidth() - getWidth();
            
            // Unlike the left edge, this fires on every change at or past 600, not only on
            // arrival.
            if(l >= mostRightL) {
                scrollStateListener.onScrollMostRight(this);
            }
            // Leaving the right end is reported once, for example when the offset goes from 600 to
            // 550.
            if(oldl >= mostRightL && l < mostRightL) {
                scrollStateListener.onScrollFromMostRight(this);
            }
            scrollStateListener.onScrollChanged(l);
        }
    }

    @Override
    public int getSolidColor() {
        // Opaque black tells the View framework that the background is solid, which it uses when
        // drawing fading edges.
        return Color.argb(255, 0, 0, 0);
    }
    
    public void setScrollStateListener(IScrollStateListener listener) {
        this.scrollStateListener = listener;
    }
    
    @Override
    public void forceLayout() {
        prepareCalled = false;
        super.forceLayout();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The pending position is applied and then cleared to -1 in onDraw, or in requestLayout
        // once the scroll actually reaches it.
        if(initialScrollPosition != -1) {
            this.scrollTo(initialScrollPosition, 0);
            initialScrollPosition = -1;
        }
    }
    
    public void scrollTo(int x, int y, boolean notifyListener) {
        this.notifyScrollListener = notifyListener;
        super.scrollTo(x, y);
    }
    
    public void notifyListener(boolean notify) {
        this.notifyScrollListener = notify;
    }
    
    public void setInitialScrollPosition(int pos) {
        initialScrollPosition = pos;
    }
    
    @Override
    public void requestLayout() {
        super.requestLayout();
        if(initialScrollPosition != -1) {
            this.scrollTo(initialScrollPosition, 0);
            // The pending offset is cleared only once it is reached, so a target the content
            // cannot yet scroll to is tried again on each later layout request.
            if(getScrollX() == initialScrollPosition) {
                initialScrollPosition = -1;
            }
        }
    }
}
