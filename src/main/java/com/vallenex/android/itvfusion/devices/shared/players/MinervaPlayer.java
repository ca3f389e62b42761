package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.datamanagers.TrackingDataManager;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.interfaces.Playable;

public interface MinervaPlayer {

    void setPlayerListener(PlayerListener playerListener);

    /**
     * Starts the playback.
     */
    void start();

    /**
     * Stops the playback.
     */
    void stop();

    /**
     * Stops the playback.
     *
     * @param full whether it is a full stop
     */
    void stop(boolean full);

    void pause();

    /**
     * @param playable - internal ItvObject which will be translated into provider specific Playable
     * @return false if the playable could not be set
     */
    boolean setItvObject(Playable playable);

    void resetSurface();

    void setFullScreenManager(PlayerManager manager);
    /**
     * The return value tells whether the player consumed the back press.
     */
    boolean onBackPressed() throws InstantiationException;
    
    void show();
    
    void hide();

    /**
     * Reports whether the player is in active state.
     *
     * @return whether the player is ready for playback action.
     */
    boolean isActive();

    TrackingDataManager.TrackingInfoProvider getTrackingProvider();
    
    /**
     * Returns the playable object currently held by the player.
     */
    public ItvPlayableObject pullPlayable();
}
