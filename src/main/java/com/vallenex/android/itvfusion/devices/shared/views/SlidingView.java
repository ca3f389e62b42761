/*
 * A panel that slides sideways by the width of its content. It inflates an optional thumb view and
 * content view from resource ids into this LinearLayout, then starts shifted right by the content
 * width. A single tap on the thumb, or open() and close(), animates translationX by that width in
 * the needed direction. While the animation runs, the thumb's touches are swallowed. The
 * animation's start and end callbacks lock the thumb, flip the opened flag and notify an optional
 * listener.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

public class SlidingView extends LinearLayout
{
    private final static String TAG = SlidingView.class.getSimpleName();

    /**
     * On state changed listener for this sliding view
     */
    public static interface OnStateChangedListener
    {
        /**
         * Called from the animation's end callback, with the state the panel has just reached.
         */
        public void onStateChanged(SlidingView v, boolean opened);
        /**
         * Called from the animation's start callback, before the opened flag changes.
         */
        public void onStateChanging(SlidingView v);
    }

    private int  mThumbRes = -1;
    private float mThumbWidth;
    private float mThumbHeight;
    private int  mContentRes = -1;
    private float mContentWidth;
    private boolean mThumbBottom;
    private boolean mOpened;
    /**
     * True from animation start to animation end; while set, thumb touches are consumed without
     * reaching the gesture detector.
     */
    private boolean mThumbLocked;
    /**
     * Set in switchStates before the animation starts, so open() and close() refuse to queue a
     * second relative slide in the gap before onAnimationStart fires.
     */
    private boolean mAnimationRunning = false;

    private GestureDetector mDetector;
    private OnStateChangedListener mStateListener;
    private View mThumbView;
    private View mContentView;


    private Animator.AnimatorListener mAnimatorListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationStart(Animator animation)
        {
            ItvLog.d(TAG, "animation started " + animation);
            mThumbLocked = true;
            if (mStateListener != null) {
                mStateListener.onStateChanging(getView());
            }
        }

        @Override
        public void onAnimationEnd(Animator animation)
        {
            ItvLog.d(TAG, "aniation ended " + animation);
            mThumbLocked = false;
            mAnimationRunning = false;
            // The state flips only when the slide finishes, so isOpen() still reports the old
            // state during the animation.
            mOpened = !mOpened;
            if (mStateListener != null) {
                mStateListener.onStateChanged(getView(), mOpened);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
    };

    private View.OnTouchListener mTouchListener =  new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            ItvLog.d(TAG, "Thumb touched, locked " + mThumbLocked);

            // Returning true while locked still consumes the event, so a tap during a slide cannot
            // start a second translation.
            return mThumbLocked ? true : mDetector.onTouchEvent(event);
        }
    };

    private GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener()
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;    /* consume the down event so that the following tap is detected */
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            switchStates();
            return true;
        }
    };

    public boolean isOpen()
    {
        return mOpened;
    }

    public void open()
    {
        // With a content width of 800, the closed panel sits at translationX 800, and opening
        // moves it by -800 to 0. A repeated call while it is open or sliding is ignored, because a
        // second relative move would overshoot.
        if (!mOpened && !mAnimationRunning) {
            switchStates();
        }
    }

    public void close()
    {
        if (mOpened && !mAnimationRunning) {
            switchStates();
        }
    }

    public void setOnStateChangedListener(OnStateChangedListener listener)
    {
        mStateListener = listener;
    }

    /**
     * This constructor reads no attributes, so the resource ids stay -1, no children are added and
     * the content width is 0, which makes every slide a zero move.
     */
    public SlidingView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initializeSlidingView(context);
    }

    public SlidingView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().
                obtainStyledAttributes(attrs, R.styleable.SlidingView, 0, 0);
        try {
            // Values are read by position in the SlidingView styleable array, so these indices
            // must match its declared order; the dimension defaults are pixel values.
            mThumbRes = a.getResourceId(3, -1);
            mThumbWidth =  a.getDimension(0, 100);
            mThumbHeight = a.getDimension(1, 48);
            mContentRes = a.getResourceId(4, -1);
            mContentWidth = a.getDimension(2, 800);
            // Only the integer value 2 puts the thumb at the bottom; the default 1 and any other
            // value leave the gravity unchanged.
            mThumbBottom = a.getInt(5, 1) == 2;
        } finally {
            a.recycle();
        }
        initializeSlidingView(context);
    }

    public SlidingView(Context context)
    {
        super(context);
        initializeSlidingView(context);
    }

    /**
     * Must run after the attribute fields are set, because it sizes the children and the start
     * offset from them.
     */
    private void initializeSlidingView(Context context)
    {
        if (mThumbBottom) {
            setGravity(Gravity.BOTTOM);
        }
        mDetector = new GestureDetector(context, mGestureListener);
        mDetector.setIsLongpressEnabled(false);

        if (mThumbRes != -1) {
            mThumbView = LayoutInflater.from(context).inflate(mThumbRes, null);
            mThumbView.setBackgroundColor(0xd0000000);
            mThumbView.setOnTouchListener(mTouchListener);
            ItvLog.d(TAG, "Adding thumb " + mThumbWidth + "x" + mThumbHeight);
            addView(mThumbView, new LinearLayout.LayoutParams((int)mThumbWidth, (int)mThumbHeight));
        }
        if (mContentRes != -1) {
            mContentView = LayoutInflater.from(context).inflate(mContentRes, null);
            mContentView.setBackgroundColor(0xd0000000);
            /* swallow all touches on the content so they don't reach views beneath it */
            mContentView.setOnTouchListener(new View.OnTouchListener()   {  @Override
                                                             public boolean onTouch(View v, MotionEvent event)  { return true; } });
            // The content is given exactly mContentWidth, so one slide of that distance moves it
            // fully in or out.
            addView(mContentView, new LinearLayout.LayoutParams((int)mContentWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        mOpened = false;
        mThumbLocked = false;
        // Starts in the closed position, shifted right by the full content width.
        setTranslationX(mContentWidth);
    }

    private void switchStates()
    {
        if (mThumbView != null && mContentView != null) {
            // getChildAt(0) and getChildAt(1) are the thumb and the content only when both were
            // added, which is why both are checked first.
            ItvLog.d(TAG, "Thumb dimension: " + getChildAt(0).getWidth() + "x" +  getChildAt(0).getHeight());
            ItvLog.d(TAG, "Content dimension: " + getChildAt(1).getWidth() + "x" +  getChildAt(1).getHeight());
        }
        mAnimationRunning = true;
        // The direction comes from the current state: when open it moves +width back to closed,
        // and when closed it moves -width.
        animate().translationXBy(mOpened ? mContentWidth : -mContentWidth).setListener(mAnimatorListener);
    }

    /**
     * Gives the anonymous listeners a reference to this view, since inside them "this" is the
     * listener.
     */
    private SlidingView getView()
    {
        return this;
    }

    public View getThumbView()
    {
        return mThumbView;
    }

    public View getContentView()
    {
        return mContentView;
    }
}
