package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;

/**
 * Minerva Player listener.
 * Provide an instance of this class when you call {@link MinervaPlayer#setPlayerListener(PlayerListener)} method.
 */
public interface PlayerListener {

    /**
     * Callback on player started.
     *
     * @param playable -- started playable object
     */
    public void onStartPlayback(Playable playable);

    /**
     * Callback on player stopped.
     *
     * @param playable -- last stopped playable object
     * @param full     -- whether it was a full stop or not
     */
    public void onStop(Playable playable, boolean full);

    /**
     * Callback on player paused.
     *
     * @param playable -- paused playable object
     */
    public void onPause(Playable playable);

    /**
     * Callback on player finished.
     *
     * @param playable -- last played playable object
     */
    public void onFinish(Playable playable);

    /**
     * Callback on player error.
     *
     * @param itvObj -- playable object played by the player
     */
    public void onError(Playable itvObj);

    /**
     * Callback on player seek call.
     *
     * @param itvObj   -- playable object played by the player
     * @param fromUser -- whether it was triggered by user interaction or not
     */
    public void onSeek(Playable itvObj, boolean fromUser);

    /**
     * Callback on player gesture.
     *
     * @param gestureType -- type of the performed gesture
     */
    public void onGesture(int gestureType);
}
