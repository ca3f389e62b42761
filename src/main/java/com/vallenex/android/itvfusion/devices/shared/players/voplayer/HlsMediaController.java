/*
 * Shows a bottom bar of playback controls over the player and keeps it in step with playback.
 * Clicks are dispatched by view tag to the HlsPlayer, and the pause/resume button swaps its tag
 * and icon so one view toggles. A Handler drives two timers: UPDATE_TIME refreshes the seek bar
 * and clock each second while shown, and DISMISS_CONTROLLERS hides the bar 5 seconds later, a
 * delay restarted by clicks and seeks. setHlsPlayer must be called before show, hide or any click,
 * since they all use the player and its parent.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

/**
 * Class which handles the display of the controllers
 *
 */
public class HlsMediaController {
    private static final String TAG = HlsMediaController.class.getSimpleName();
    /**
     * 100 dp converted to pixels, used as the fixed height of the bar.
     */
    private final int CONTROLLER_HEIGHT = LayoutUtils.dpToPixels(100);

    private LinearLayout mHlsMediaController;
    /**
     * Static, so it is shared by all instances and replaced by each setHlsPlayer call.
     */
    private static RelativeLayout parentView;

    private HlsPlayer mHlsPlayer;

    private ImageView pauseResumeButton;
    private ImageView stopButton;
    private ImageView rewButton;
    private ImageView ffButton;
    private ImageView fullscreenButton;
    private SeekBar seekBar;

    private boolean shown;
    private static boolean isFullSize;
    /**
     * True while a finger is on the seek bar; it defers seeking until release.
     */
    private boolean seekBarLocked;

    public HlsMediaController(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHlsMediaController = (LinearLayout) inflater.inflate(R.layout.hls_media_controls, null);
        pauseResumeButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        stopButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_stop);
        rewButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_rew);
        ffButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_ff);
        fullscreenButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_fullscreen);
        seekBar = (SeekBar) mHlsMediaController.findViewById(R.id.hls_controls_seek);
        mHlsMediaController.setOnClickListener(controllerOnClickListener);
        pauseResumeButton.setOnClickListener(controllerOnClickListener);
        // Starting tag so a first click pauses; show() later resets it from the player's real
        // state.
        pauseResumeButton.setTag("pause");
        stopButton.setOnClickListener(controllerOnClickListener);
        rewButton.setOnClickListener(controllerOnClickListener);
        ffButton.setOnClickListener(controllerOnClickListener);
        fullscreenButton.setOnClickListener(controllerOnClickListener);
        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
    }

    public void setHlsPlayer(HlsPlayer video) {
        // Clears a lock that may be left from a previous player.
        seekBarLocked = false;
        mHlsPlayer = video;
        parentView = mHlsPlayer.getParent();
        mHlsMediaController.setVisibility(View.INVISIBLE);
        // Added hidden until show(); RelativeLayout converts the LinearLayout params into its own
        // type on add, which is why the cast below succeeds.
        parentView.addView(mHlsMediaController, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CONTROLLER_HEIGHT));
        RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mHlsMediaController.getLayoutParams();
        // Pins the bar to the bottom of the player's parent.
        controllerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mHlsMediaController.setLayoutParams(controllerParams);
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isFullScreen() {
        return isFullSize;
    }

    public void show() {
        // The icon and tag follow the real state, so the next press pauses an active player and
        // resumes an inactive one.
        if (mHlsPlayer.isActive()) {
            pauseResumeButton.setImageResource(R.drawable.ic_media_pause);
            pauseResumeButton.setTag("pause");
        } else {
            pauseResumeButton.setImageResource(R.drawable.ic_media_play);
            pauseResumeButton.setTag("resume");
        }
        mHlsMediaController.setVisibility(View.VISIBLE);
        mHlsMediaController.bringToFront();
        // Both calls are made so the bar draws above the video and other children of the parent.
        parentView.bringChildToFront(mHlsMediaController);
        parentView.requestLayout();
        // Duration is re-read on every show and becomes the seek bar's maximum.
        getVideoDuration();
        if (mHlsPlayer.getPlayerManager() != null) {
            try {
                mHlsPlayer.getPlayerManager().showStatusBar();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        // Removing before sending keeps a single pending dismiss, due 5 seconds from now.
        controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
        controllerHandler.removeMessages(MSGS.POPULATE_INFO);
        // Starts the once-a-second tick loop immediately.
        controllerHandler.sendEmptyMessage(MSGS.UPDATE_TIME);
        controllerHandler.sendEmptyMessageDelayed(MSGS.DISMISS_CONTROLLERS, 5000L);
        controllerHandler.sendEmptyMessageDelayed(MSGS.POPULATE_INFO, 5000L);
        shown = true;
    }

    public void hide() throws InstantiationException {
        hide(true);
    }

    public void hide(boolean hideDropBox) throws InstantiationException {
        controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
        controllerHandler.removeMessages(MSGS.UPDATE_TIME);
        mHlsMediaController.setVisibility(View.INVISIBLE);
        // The status bar is only hidden in fullscreen; in windowed mode it is left as is.
        if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
            mHlsPlayer.getPlayerManager().hideStatusBar();
        }
        // Passing false hides the controls while leaving the drop box visible.
        if (mHlsPlayer.getDropBox() != null && hideDropBox) {
            mHlsPlayer.getDropBox().setVisibility(View.INVISIBLE);
        }
        shown = false;
    }

    public void goFullScreen() throws InstantiationException {
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().goFullScreen();
        }
    }

    public void restoreSize() throws InstantiationException  {
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().restoreSize();
            controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
            // After leaving fullscreen the bar is dismissed at once instead of after the usual 5
            // seconds.
            controllerHandler.sendEmptyMessage(MSGS.DISMISS_CONTROLLERS);
        }
    }

    public void pause() {
        mHlsPlayer.pause();
        pauseResumeButton.setTag("resume");
        pauseResumeButton.setImageResource(R.drawable.ic_media_play);
    }

    public void resume() {
        mHlsPlayer.start();
        pauseResumeButton.setTag("pause");
        pauseResumeButton.setImageResource(R.drawable.ic_media_pause);
    }

    private View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                // The toggle button carries "pause" or "resume"; the other branches match the tags
                // "stop", "ff", "rew" and "fullscreen".
                if (view.getTag().equals("pause")) {
                    mHlsPlayer.pause();
                    view.setTag("resume");
                    ((ImageView) view).setImageResource(R.drawable.ic_media_play);
                } else if (view.getTag().equals("resume")) {
                    mHlsPlayer.start();
                    view.setTag("pause");
                    ((ImageView) view).setImageResource(R.drawable.ic_media_pause);
                } else if (view.getTag().equals("stop")) {
                    mHlsPlayer.stop(false);
                    // The "empty" tag matches no branch; show() sets the tag again.
                    pauseResumeButton.setTag("empty");
                    pauseResumeButton.setImageResource(R.drawable.ic_media_play);
                } else if (view.getTag().equals("ff")) {
                    mHlsPlayer.ff();
                } else if (view.getTag().equals("rew")) {
                    mHlsPlayer.rew();
                } else if (view.getTag().equals("fullscreen")) {
                    // Returning here skips the timer reset below, so the pending dismiss keeps its
                    // original time.
                    if (mHlsPlayer.getPlayerManager() == null) {
                        return;
                    }
                    if (mHlsPlayer.getPlayerManager().isFullScreen()) {
                      restoreSize();
                    } else {
                      goFullScreen();
                    }
                }
                // Every handled click restarts the 5-second countdown to hiding the bar.
                controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
                controllerHandler.removeMessages(MSGS.POPULATE_INFO);
                controllerHandler.sendEmptyMessageDelayed(MSGS.DISMISS_CONTROLLERS, 5000L);
                controllerHandler.sendEmptyMessageDelayed(MSGS.POPULATE_INFO, 5000L);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Programmatic updates from updateSeekBar and movements during a drag only refresh the
            // clock; a user change outside a drag, such as from keys, seeks at once.
            if (!fromUser || seekBarLocked) {
              updateTimeDisplay();
            } else {
                mHlsPlayer.goTo(progress);
                controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
                controllerHandler.removeMessages(MSGS.POPULATE_INFO);
                controllerHandler.sendEmptyMessageDelayed(MSGS.DISMISS_CONTROLLERS, 5000L);
                controllerHandler.sendEmptyMessageDelayed(MSGS.POPULATE_INFO, 5000L);
            }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Cancels dismissal so the bar stays up while dragging; onStopTrackingTouch re-arms
            // it.
            seekBarLocked = true;
            controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarLocked = false;
            // Seeks once on release, to the thumb's final position.
            mHlsPlayer.goTo(HlsMediaController.this.seekBar.getProgress());
            controllerHandler.removeMessages(MSGS.DISMISS_CONTROLLERS);
            controllerHandler.sendEmptyMessageDelayed(MSGS.DISMISS_CONTROLLERS, 5000L);
            controllerHandler.sendEmptyMessageDelayed(MSGS.POPULATE_INFO, 5000L);
        }
    };

    private Handler controllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSGS.DISMISS_CONTROLLERS:
                    try {
                        hide(true);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    // Removed here too, so the tick loop stops once the bar is dismissed.
                    removeMessages(MSGS.UPDATE_TIME);
                    break;
                case MSGS.UPDATE_TIME:
                    updateSeekBar();
                    // The tick reschedules itself, so the loop runs until UPDATE_TIME is removed
                    // by hide, a dismiss or stopTimeUpdate.
                    this.sendEmptyMessageDelayed(MSGS.UPDATE_TIME, 1000L);
                    break;
            }
        }
    };

    private int videoDuration;

    private void getVideoDuration() {
        videoDuration = mHlsPlayer.getDuration();
        TextView durationTextView = ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration));
        durationTextView.setText(formatTime(videoDuration));
        seekBar.setMax(videoDuration);
    }

    private void updateSeekBar() {
        // The position is multiplied by 1000 before display and seek-bar use; a position of 90
        // becomes 90000 and shows as "00:01:30".
        int currentPosition = mHlsPlayer.getPosition() * 1000;
        TextView currentPositionTextView = (TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time);
        currentPositionTextView.setText(formatTime(currentPosition));
        seekBar.setProgress(currentPosition);

    }

    private void updateTimeDisplay() {
        // Reads the thumb rather than the player, so the clock follows a drag before any seek
        // happens.
        int currentPosition = seekBar.getProgress();
        TextView currentTimeTextView = (TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time);
        currentTimeTextView.setText(formatTime(currentPosition));
    }

    private String formatTime(int msec) {
        // For 3,725,000 ms: 3725 s gives sec 5, min 62 % 60 = 2, hour 1, shown as "01:02:05";
        // hours are not wrapped.
        int sec = msec / 1000 % 60 % 60;
        int min = msec / 1000 / 60 % 60;
        int hour = msec / 1000 / 60 / 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    public void stopTimeUpdate() {
        controllerHandler.removeMessages(MSGS.UPDATE_TIME);
    }

    public void resumeTimeUpdate() {
        // Removing first leaves at most one pending tick before restarting the loop.
        controllerHandler.removeMessages(MSGS.UPDATE_TIME);
        controllerHandler.sendEmptyMessage(MSGS.UPDATE_TIME);
    }

    private static class MSGS {
        public static final int DISMISS_CONTROLLERS = 0;
        public static final int UPDATE_TIME = 1;
        public static final int POPULATE_INFO = 9;
    }

}
