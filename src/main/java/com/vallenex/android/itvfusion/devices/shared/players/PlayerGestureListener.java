/*
 * Turns GestureDetector callbacks into OnPlayerGestureListener calls. Mostly vertical flings
 * become up or down gestures, and confirmed single taps, long presses and double taps are passed
 * on as they are. A null listener is allowed; in that case only downs and double taps are still
 * claimed.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener for the purpose of video player.
 * 
 */
public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {

    private OnPlayerGestureListener mListener;
    
    /**
     * GestureListener constructor
     * @param listener - {@link OnPlayerGestureListener}
     */
    public PlayerGestureListener(OnPlayerGestureListener listener) {
        this.mListener = listener;
    }
    
    @Override
    public boolean onDown(MotionEvent e) {
        // Claiming every down lets the detector go on to report the flings, taps and long presses
        // that follow.
        return true;
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if(mListener != null) {
            // For example, velocityX 300 and velocityY -900 is mostly vertical and negative, so it
            // is an up gesture; mostly horizontal flings return false.
            if(Math.abs(velocityY) > Math.abs(velocityX)) {
                if(velocityY < 0) {
                    mListener.onGestureUp();
                } else {
                    mListener.onGestureDown();
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mListener != null) {
            mListener.onSigleTap();
            return true;
        }
        return false;
    }
    
    @Override
    public void onLongPress(MotionEvent e) {
        if(this.mListener != null) {
            mListener.onLongClick();
        }
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null) {
            mListener.onDoubleTap();
        }
        return true;
    }
}
