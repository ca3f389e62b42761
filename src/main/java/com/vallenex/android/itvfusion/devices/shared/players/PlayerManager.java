package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.PlayerCommunicator;

/**
 * Interface of the Player Manager.
 */
public interface PlayerManager extends PlayerCommunicator {

    /**
     * Shows the status bar.
     */
    public void showStatusBar() throws InstantiationException;

    /**
     * Hides the status bar.
     */
    public void hideStatusBar() throws InstantiationException;

    /**
     * Reports whether the status bar is hidden or not.
     *
     * @return TRUE if the status bar is hidden
     */
    public boolean isStatusBarHidden() throws InstantiationException;

    /**
     * Reports whether the player scales in full screen or not.
     *
     * @return TRUE if the player is in full screen
     */
    public boolean isFullScreen() throws InstantiationException;

    /**
     * Forces the player to enter full screen mode.
     */
    public void goFullScreen() throws InstantiationException;

    /**
     * Forces the player to go off full screen mode.
     */
    public void restoreSize() throws InstantiationException;

    /**
     * @param b true if we want to lock the screen brightness
     */
    public void lockBrightness(boolean b) throws InstantiationException;

    /**
     * Records a bookmark at the given position for the item with this id.
     */
    public void setBookmark(int position, int id)
            throws InstantiationException;
}
