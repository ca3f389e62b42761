package com.vallenex.android.itvfusion.devices.shared.players;

/**
 * Callbacks for gestures performed on the player area.
 * 
 * @see PlayerGestureListener
 */
public interface OnPlayerGestureListener {
    
    /**
     * representing a gesture up in the player area
     */
    public void onGestureUp();
    
    /**
     * representing a gesture down in the player area
     */
    public void onGestureDown();

    /**
     * Verify and confirm that a single tap is done on the player surface
     */
    public void onSigleTap();
    
    /**
     * Long click performed on players' area
     */
    public void onLongClick();
    
    /**
     * double tap has been performed on player area
     */
    public void onDoubleTap();
}
