/*
 * Plays HLS streams in a VideoView held by one static instance, with a shared loading overlay, a
 * media controller, gesture handling and an optional multi-screen push menu. Callers create the
 * instance with createInstance, then hand it content through setItvObject, which stops the
 * previous item, stores a copy, sets the stream path and starts playback. The VideoView callbacks
 * and the inactiveHandler message loop then drive the rest: hiding the loading overlay, seeking to
 * the saved resume point and adding tracked play time every five seconds. Every state change is
 * reported to the PlayerListener as a detached copy of the current playable.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.TrackingDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.MsePlayerAdapter;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

/**
 * MinervaPlayer implementation that plays HLS streams through a
 * {@link VideoView}.
 */
public class HlsPlayer implements MinervaPlayer {

    private static final String TAG = HlsPlayer.class.getSimpleName();
    /**
     * Step in seconds for ff and rew, compared against positions from getPosition, which are
     * seconds.
     */
    private static final int FAST_TIMESTEP = 180;
    
    /**
     * Single shared player; replaced by createInstance and recreateInstance and cleared by
     * release.
     */
    private static HlsPlayer                       mInstance;
    /**
     * Static so that recreateInstance can build a new player with the context of the previous one.
     */
    private static Context                         mContext;
    protected PlayerListener                       playerListener;
    private   VideoView                            display;
    private   RelativeLayout                       mParentView;
    private   RelativeLayout                       videoFrame;
    private   GestureDetector                      mGestureDetector;
    private   View                                 mseToggle;
    private   MseFlipper                           mseFlipper;
    /**
     * Set by setItvObject before it calls start, so start schedules no tracking tick until
     * onPrepared has counted the play.
     */
    private   boolean                              preparing;
    private   HlsMediaController                   controller;
    private   boolean                              paused;
    private   OnSeekCompleteListener               seekListener;
    private   TrackingDataManager.TrackingInfoProvider mProvider;
    private PlayerManager fullScreenManager;
    /**
     * Armed by onPrepared and cleared after the one seek to the stored resume position, so the
     * seek is made only once per preparation.
     */
    private boolean initialSeek;
    private boolean playerActive;
    private         ItvPlayableObject              currentlyPlayingObject;

    /**
     * Message loop for playback state: 0 shows the loading overlay and starts polling, 1 polls
     * every 500 ms until playback has moved, 2 seeks to the resume point once the duration is
     * known, 3 adds tracked play time.
     */
    Handler inactiveHandler = new Handler() {

        // Kept equal to the 5 seconds added per tick, so the tracked play time matches the wall
        // time spent playing.
        private int trackingTickPeriod = 5 * 1000;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // Show loading circle by default
                    // Clearing both messages first keeps repeated setItvObject calls from stacking
                    // several polling loops.
                    removeMessages(0);
                    removeMessages(1);
                    // Adds the overlay only when none is attached, so one tagged view is shared
                    // with show, hide and stop.
                    if (mParentView.findViewWithTag("INACTIVE") == null) {
                        showPreparing();
                    }
                    sendEmptyMessageDelayed(1, 500);
                    break;

                case 1: // Remove loading circle if we have a current position, otherwise wait for the seek
                    // getPosition is in whole seconds, so the overlay stays until at least one
                    // second has played or a resume seek has moved the position.
                    if(getPosition() == 0) {
                        sendEmptyMessageDelayed(1, 500);
                    } else {
                        removeMessages(0);
                        removeMessages(1);
                        if (mParentView.findViewWithTag("INACTIVE") != null) {
                            mParentView.removeView(mParentView.findViewWithTag("INACTIVE"));
                        }
                        // Clicks the video frame and then marks the stored object as playing once
                        // real playback has been observed.
                        videoFrame.performClick();
                        currentlyPlayingObject.startPlayback();
                    }
                    break;
                case 2:
                    // getDuration is not positive until the stream reports a length, so the seek
                    // waits for it; a stored position of 42 seconds is sent as seekTo(42000)
                    // milliseconds.
                    if (initialSeek && getDuration() > 0) {
                        if (currentlyPlayingObject != null) {
                            if (currentlyPlayingObject.getPosition() > 0) {
                                initialSeek = false;
                                display.seekTo(currentlyPlayingObject.getPosition() * 1000);
                            }
                        }
                    } else if (initialSeek) {
                        if (currentlyPlayingObject != null) {
                            if (currentlyPlayingObject.getPosition() > 0) {
                                sendEmptyMessageDelayed(2, 500);
                            }
                        }
                    }
                    break;
                case 3: //Update tracking
                    // Each tick credits 5 seconds and reschedules itself; pause, stop and
                    // completion remove message 3 to end the loop.
                    mProvider.addPlayTime(5);
                    sendEmptyMessageDelayed(3, trackingTickPeriod);
                    break;
            }
        }
    };

    /**
     * Listen for gestures and forward them to the {@link PlayerListener} if
     * needed or modify the state of the player if needed.
     */
    private OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {

        @Override
        public void onGestureUp() {
            if (playerListener != null) {
                playerListener.onGesture(View.FOCUS_UP);
            }
        }

        @Override
        public void onGestureDown() {
            if (playerListener != null) {
                playerListener.onGesture(View.FOCUS_DOWN);
            }
        }

        @Override
        public void onDoubleTap() {

        }

        // A tap closes whichever overlay is open, the controller first and then the multi-screen
        // list; with neither shown it opens the controller. Taps are ignored while the player is
        // inactive.
        @Override
        public void onSigleTap() {
            if (isActive()) {
                if (controller.isShown()) {
                    try {
                        controller.hide(true);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                } else if (mseFlipper != null && mseFlipper.isShown()) {
                    mseFlipper.hide();
                } else {
                    try {
                        controller.show();

                        // The multi-screen toggle is offered only in full screen, when the views
                        // exist and the follow-up data allows multi-screen.
                        if (isMseEnabled() && FollowUpData.getInstance().hasMultiScreen() && fullScreenManager.isFullScreen()) {
                            mseToggle.setVisibility(View.VISIBLE);
                        }

                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }
        }

        @Override
        public void onLongClick() {

        }

    };

    /**
     * Must be called before getInstance; each call replaces the shared instance and adds a new
     * video frame to parentView.
     */
    public static void createInstance(Context context, RelativeLayout parentView) {
        mInstance = new HlsPlayer(context, parentView);
    }

    /**
     * Builds a fresh player in the same parent and carries over the listener and full-screen
     * manager, so callers keep working after an error tears down the old VideoView. The tracking
     * provider is created anew.
     */
    private static void recreateInstance() {
        if (mInstance != null) {
            HlsPlayer newPlayer = new HlsPlayer(mContext, mInstance.mParentView);
            newPlayer.playerListener = mInstance.playerListener;
            newPlayer.fullScreenManager = mInstance.fullScreenManager;
            mInstance = newPlayer;
        }
    }

    /**
     * This player uses a {@link VideoView} on the background. To use this
     * player, first call the
     * {@link HlsPlayer#createInstance(Context, RelativeLayout)} method.
     * 
     * @param context The {@link Context} where the player will be instantiated.
     * @param parentView The {@link RelativeLayout} where the player
     *            will be attached.
     */
    protected HlsPlayer(Context context, RelativeLayout parentView) {
        this(context, null, parentView);
    }

    /**
     * Inflates the player layout into parentView, wires the controller, touch gestures and the
     * VideoView callbacks, creates the tracking provider and, when the layout has the multi-screen
     * views, the push action. The url parameter is not read.
     */
    protected HlsPlayer(Context context, String url, RelativeLayout parentView) {

        ItvLog.d(TAG, "Instantiating player");
        mContext = context;
        seekListener = new OnSeekCompleteListener();

        // Inflate the main HLS_Player Layout
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        videoFrame = (RelativeLayout) inflater.inflate(R.layout.hls_player, null);
        display = (VideoView) videoFrame.findViewById(R.id.hls_player_window);
        mseToggle = videoFrame.findViewById(R.id.mse_toggle);
        mseFlipper = (MseFlipper) videoFrame.findViewById(R.id.mse_flipper);
        mParentView = parentView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mParentView.addView(videoFrame, params);

        // Setup the Controller for this Player
        controller = new HlsMediaController(context);
        controller.setHlsPlayer(this);
        controller.setMseToggle(mseToggle);

        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));
        // All touches on the frame go to the gesture detector, which turns them into the callbacks
        // of mGestureListener.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        // Setup Media Events
        display.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Ends the tracking loop, then takes the playable before clearing
                // currentlyPlayingObject, since pullPlayable returns null once it is cleared.
                inactiveHandler.removeMessages(3);
                Playable playable = pullPlayable();
                hide();
                currentlyPlayingObject = null;
                if (playerListener != null && playable != null) {
                    playerListener.onFinish(playable);
                }
            }
        });
        display.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (playerListener != null) {
                    playerListener.onError(pullPlayable());
                }
                // Stops with byParental false, detaches every view in the parent and releases the
                // MediaPlayer. Returning true marks the error as handled, so the VideoView does
                // not go on to call onCompletion.
                stop(false);
                mParentView.removeAllViews();
                mp.release();

                // Recreate instance to allow for future plays
                recreateInstance();
                return true;
            }
        });
        
        display.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A pending tick means tracking was already running, as after resume; only a fresh
                // start, which leaves no tick pending, counts as a new play.
                if (!inactiveHandler.hasMessages(3)) {
                    mProvider.addPlayCount(1);
                }
                inactiveHandler.removeMessages(3);
                inactiveHandler.sendEmptyMessageDelayed(3, 5 * 1000);
                // Registered here because the MediaPlayer only exists once the VideoView has
                // prepared it.
                mp.setOnSeekCompleteListener(seekListener);
                if (currentlyPlayingObject != null) {
                    ItvLog.d(TAG, "Starting from " + currentlyPlayingObject.getPosition());
                }
                preparing = false;
                initialSeek = true;
                // Starts the resume-point seek of message 2 now that the player is prepared.
                inactiveHandler.sendEmptyMessage(2);
                if (playerListener!=null && currentlyPlayingObject != null) {
                    try {
                        playerListener.onStartPlayback(clonePlayable());
                    } catch (NoPlayableException e) {
                        // ignore
                    }
                }
            }
        });

        mProvider = new TrackingDataManager.TrackingInfoProvider();

        // Instantiate the device Tracking Data Manager
        if (FollowUpData.getInstance().hasDeviceTracking()) {
            try {
                TrackingDataManager.instantiate(context,
                        FollowUpData.getInstance().trackingData, mProvider,
                        (ItvFusionApp) mContext.getApplicationContext());
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        preparing = false;

        if (isMseEnabled()) {

            // Push sends the current URI and position in seconds to the device stored in the
            // tapped row's tag.
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false,
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            mseFlipper.hide();
                            Playable playable = pullPlayable();
                            StbManager.getInstance().sendPushCommand(
                                    (ItvScreenDevice) v.getTag(), playable.getUri(),
                                    playable.getPosition());
                        }
                    });

            mseToggle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // Hides the controller without the flag that stop and tap hiding pass,
                        // then swaps the toggle for the list of devices that support push.
                        controller.hide(false);
                    } catch (InstantiationException e) {
                    }
                    mseToggle.setVisibility(View.GONE);
                    mseFlipper.setListAdapter(new MsePlayerAdapter(v.getContext(),
                            R.layout.mse_player_item, StbManager.getInstance()
                                    .getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH)));
                    mseFlipper.showList(null, null);
                }
            });
        }
    }

    /**
     * Get an instance of the player.
     * 
     * @return An instance of the player.
     * @throws InstantiationException if the player is not instantiated.
     */
    public static HlsPlayer getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(String.format("%s is not instantiated", TAG));
        }

        return mInstance;
    }

    /**
     * @return <code>true</code> if the player is instantiated.
     */
    public static boolean isInstantiated() {
        return mInstance != null;
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    @Override
    public void setFullScreenManager(PlayerManager manager) {
        this.fullScreenManager = manager;
    }

    protected PlayerManager getPlayerManager() {
        return this.fullScreenManager;
    }

    /**
     * Sets a {@link PlayerListener} for this player.
     * 
     * @param playerListener The {@link PlayerListener} to attach.
     */
    @Override
    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public HlsMediaController getController() {
        return controller;
    }

    public RelativeLayout getParent() {
        return mParentView;
    }

    @Override
    public void resetSurface() {

    }

    /**
     * True only when the stream can seek in both directions.
     */
    public boolean isSeekable() {
        return display.canSeekBackward() && display.canSeekForward();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Milliseconds, and not positive until the stream reports a length.
     */
    public int getDuration() {
        return display.getDuration();
    }

    /**
     * Whole seconds, truncated; 65900 ms gives 65.
     */
    public int getPosition() {
        return display.getCurrentPosition() / 1000;
    }

    /**
     * Takes a target in milliseconds and does nothing unless trick play is allowed. The listener
     * is told the direction by comparing the old position in seconds times 1000 with the target,
     * and a copy carrying the new position in seconds is given to seekListener so the restart is
     * reported when the seek completes.
     */
    public void goTo(int position) {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            final Playable playable = pullPlayable();
            if (playable != null) {
                final boolean forward = (playable.getPosition() * 1000) < position;
                playerListener.onSeek(playable, forward);
                Playable seekPlayable = pullPlayable();
                if (seekPlayable != null) {
                    ItvLog.d(TAG, "Setting position to " + position);
                    seekPlayable.setPosition(position / 1000);
                    seekListener.setPlayable(seekPlayable);
                }
                display.seekTo(position);
                // Halts the controller's time updates during the seek.
                controller.stopTimeUpdate();
            }
        }
    }

    @Override
    public void start() {
        show();
        display.start();
        playerActive = true;
        paused = false;
        // While a new item is still preparing, onPrepared starts the tracking tick instead, so the
        // play count is taken there.
        if (!preparing) {
            inactiveHandler.removeMessages(3);
            inactiveHandler.sendEmptyMessageDelayed(3, 5 * 1000);
        }
        try {
            playerListener.onStartPlayback(clonePlayable());
        } catch (NoPlayableException e) {
            ItvLog.w(TAG, "Start Failed No Playable Set");
        }
    }

    @Override
    public void pause() {
        try {
            // Only ASSET items get a bookmark, saved with the position in seconds before the
            // pause.
            if (currentlyPlayingObject != null
                    && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from pause()");
                fullScreenManager.setBookmark(pullPlayable().getPlayableId(),
                        currentlyPlayingObject.getPosition());
                playerListener.onPause(pullPlayable());
            }
            display.pause();
            inactiveHandler.removeMessages(3);
            paused = true;
        } catch (InstantiationException e) {
        }
    }

    public void resume() {
        show();
        display.resume();
        // Counts as active only when an item is loaded, and only then restarts the tracking tick.
        playerActive = currentlyPlayingObject != null;
        paused = false;
        if (playerActive) {
            inactiveHandler.removeMessages(3);
            inactiveHandler.sendEmptyMessageDelayed(3, 5 * 1000);
        }
        try {
            playerListener.onStartPlayback(clonePlayable());
        } catch (NoPlayableException e) {
            ItvLog.w(TAG, "Resume Failed No Playable Set");
        }
    }

    @Override
    public void stop() {
        // Passes true for byParental; internal stops pass false.
        stop(true);
    }

    /**
     * Order matters: the listener and the bookmark both read currentlyPlayingObject through
     * pullPlayable, so both come before it is cleared.
     */
    @Override
    public void stop(boolean byParental) {
        inactiveHandler.removeMessages(3);
        if (playerListener != null) {
            playerListener.onStop(pullPlayable(), byParental);
        }

        try {
            if (currentlyPlayingObject != null
                    && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from stop()");
                fullScreenManager.setBookmark(pullPlayable().getPlayableId(),
                        currentlyPlayingObject.getPosition());
            }
        } catch (InstantiationException e) {
        }

        // Removes the loading overlay outright, whereas hide only makes it gone.
        if (mParentView.findViewWithTag("INACTIVE") != null) {
            mParentView.removeView(mParentView.findViewWithTag("INACTIVE"));
        }

        display.stopPlayback();

        try {
            controller.hide(true);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        playerActive = false;
        currentlyPlayingObject = null;
        hide();

    }

    public void ff() {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            // getPosition() is in seconds, getDuration() and goTo() use milliseconds
            if (getPosition() < getDuration() / 1000 - FAST_TIMESTEP) {
                goTo((getPosition() + FAST_TIMESTEP) * 1000);
            }
        }
    }

    public void rew() {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            // At 500 s this goes to goTo(320000); within the first 180 seconds nothing happens.
            if (getPosition() > FAST_TIMESTEP) {
                goTo((getPosition() - FAST_TIMESTEP) * 1000);
            }
        }
    }

    /**
     * A null stream reports an error to the listener instead of setting a path.
     */
    public void setHlsStream(String hlsStream) {
        ItvLog.d(TAG, "" + hlsStream);
        if (hlsStream != null) {
            display.setVideoPath(hlsStream);
        } else if (playerListener != null) {
            playerListener.onError(pullPlayable());
        }
    }

    @Override
    public boolean setItvObject(Playable itvObject) {
        // Set first so the start below leaves the tracking tick to onPrepared.
        preparing = true;
        try {
            if (currentlyPlayingObject != null
                    && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from setItvObject()");
                fullScreenManager.setBookmark(pullPlayable().getPlayableId(), currentlyPlayingObject
                        .getPosition());
            }
        } catch (InstantiationException e) {
        }
        // Stops the previous item, saving its bookmark and notifying the listener, before the new
        // object replaces it.
        stop(false);
        currentlyPlayingObject = new ItvPlayableObject(itvObject);

        // Set the URI for the VideoView
        setHlsStream(itvObject.getPlaybackUrl());

        start();
        // Message 0 shows the loading overlay until playback has moved.
        inactiveHandler.sendEmptyMessage(0);
        return true;
    }

    public Playable getPlayable() {
        return this.currentlyPlayingObject;
    }

    /**
     * Refreshes the stored position from the VideoView and returns a copy marked as stopped; null
     * when nothing is loaded.
     */
    @Override
    public ItvPlayableObject pullPlayable() {
        ItvPlayableObject playable = null;
        if (currentlyPlayingObject != null) {
            currentlyPlayingObject.setPosition(getPosition());
            playable = new ItvPlayableObject(currentlyPlayingObject);
            playable.stopPlayback();
        }

        return playable;
    }
    
    /**
     * Unlike pullPlayable this does not refresh the stored position, and it throws when nothing is
     * loaded instead of returning null.
     */
    public Playable clonePlayable() throws NoPlayableException {
        if(currentlyPlayingObject == null) {
            throw new NoPlayableException();
        }
        
        ItvPlayableObject clone = new ItvPlayableObject(currentlyPlayingObject);
        clone.stopPlayback();
        return clone;
    }

    public static void release() {
        if (mInstance != null) {
            // Views are stopped and detached only if something is playing or paused; the tracking
            // manager and the shared instance are always released.
            if (mInstance.display.isPlaying() || mInstance.paused) {
                mInstance.stop();
                mInstance.mParentView.removeAllViews();
            }
        }

        TrackingDataManager.release();
        mInstance = null;
    }

    /*
     * Player Status
     */

    public void showPreparing() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inactive = inflater.inflate(R.layout.player_inactive, null);
        inactive.setTag("INACTIVE");
        inactive.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        mParentView.addView(inactive);
    }

    @Override
    public boolean isActive() {
        return playerActive;
    }

    public boolean isVisible() {
        return videoFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    public void hide() {
        View buffering = mParentView.findViewWithTag("INACTIVE");
        if(buffering != null) {buffering.setVisibility(View.GONE);}
        // INVISIBLE rather than GONE, so the frame keeps its place in the layout.
        videoFrame.setVisibility(View.INVISIBLE);
    }

    @Override
    public void show() {
        View buffering = mParentView.findViewWithTag("INACTIVE");
        if(buffering != null) {buffering.setVisibility(View.VISIBLE);}
        videoFrame.setVisibility(View.VISIBLE);
    }

    private boolean isMseEnabled() {
        return mseToggle != null && mseFlipper != null;
    }

    @Override
    public boolean onBackPressed() throws InstantiationException {
        boolean out = true;
        if (controller.isShown()) {
            controller.hide(true);
        } else if (mseFlipper.isShown()) {
            mseFlipper.hide();
        } else {
            out = false;
        }
        return out;
    }

    /*
     * Inner Classes
     */

    private final class OnSeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {

        public Playable seekingPlayable;

        public void setPlayable(Playable seekingPlayable) {
            this.seekingPlayable = seekingPlayable;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            ItvLog.d(TAG, "Seek complete playable set " + (seekingPlayable != null));
            if (seekingPlayable != null) {
                playerListener.onStartPlayback(seekingPlayable.clone());
            }
            // Cleared after each completion so a later seek without a new playable is not
            // reported.
            seekingPlayable = null;
        }
    }
    
    /**
     * Thrown by clonePlayable when no item is loaded; start and resume catch it and log.
     */
    private static class NoPlayableException extends Throwable {
        private static final long serialVersionUID = 1L;
    }
}
