package com.vallenex.android.interfaces;

/**
 * The controls of a player: start takes what to play, and the rest act on it.
 */
public interface PlaybackControls {
    void start(Playable playable);
    void stop();
    void pause();
    void resume();
    void ff();
    void rew();
    void goTo(int msec);
    int getPosition();
}
