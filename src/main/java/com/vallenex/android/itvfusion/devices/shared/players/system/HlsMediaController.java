/*
 * Builds the on-screen transport bar for an HlsPlayer and drives its auto-hide and progress
 * ticking through one Handler. show refreshes the play/pause icon and the duration, then posts an
 * immediate progress tick (message 1, which reposts itself every second) and a 5-second auto-hide
 * (message 0). Any click or seek restarts that 5-second timer, and hide cancels both the timer and
 * the ticking. Buttons are told apart by their view tags, so the layout's tags must match the
 * strings tested in the click listener. setHlsPlayer must be called before show, hide or any
 * button press.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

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

public class HlsMediaController {

    private static final String TAG = HlsMediaController.class.getSimpleName();

    /**
     * 100 dp converted to pixels once, when the instance is created.
     */
    private final int CONTROLLER_HEIGHT = LayoutUtils.dpToPixels(100);

    private LinearLayout mHlsMediaController;
    private ImageView pauseResumeButton;
    private ImageView stopButton;
    private ImageView rewButton;
    private ImageView ffButton;
    private ImageView fullscreenButton;
    private SeekBar seekBar;

    private static RelativeLayout parentView;
    private HlsPlayer mHlsPlayer;

    private View mToggle;

    /**
     * Read from the player on each show and also used as the seek bar's maximum; formatTime treats
     * it as milliseconds.
     */
    private int videoDuration;

    /**
     * True while the user drags the thumb, so onProgressChanged does not seek on every move and
     * only the release seeks.
     */
    private boolean seekBarLocked;

    private boolean shown;
    private static boolean isFullSize;

    public HlsMediaController(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHlsMediaController = (LinearLayout) mInflater.inflate(R.layout.hls_media_controls, null);
        pauseResumeButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        stopButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_stop);
        rewButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_rew);
        ffButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_ff);
        fullscreenButton = (ImageView) mHlsMediaController.findViewById(R.id.hls_controls_fullscreen);
        seekBar = (SeekBar) mHlsMediaController.findViewById(R.id.hls_controls_seek);

        // One click listener serves the container and every button, choosing the action from the
        // clicked view's tag.
        mHlsMediaController.setOnClickListener(controllerOnClickListener);
        pauseResumeButton.setOnClickListener(controllerOnClickListener);
        stopButton.setOnClickListener(controllerOnClickListener);
        rewButton.setOnClickListener(controllerOnClickListener);
        ffButton.setOnClickListener(controllerOnClickListener);
        fullscreenButton.setOnClickListener(controllerOnClickListener);
        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
    }
    public void setHlsPlayer(HlsPlayer video) {
        seekBarLocked = false;
        mHlsPlayer = video;
        parentView = video.getParent();
        // Added invisible so the bar only appears when show is called.
        mHlsMediaController.setVisibility(View.INVISIBLE);
        parentView.addView(mHlsMediaController,
                           new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CONTROLLER_HEIGHT));
        // The RelativeLayout parent converts the passed params to its own type during addView,
        // which is why reading them back with this cast works; ALIGN_PARENT_BOTTOM then pins the
        // bar to the bottom.
        RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) mHlsMediaController.getLayoutParams();
        controllerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mHlsMediaController.setLayoutParams(controllerParams);
    }

    public boolean isShown() {
        return shown;
    }

    public boolean isFullScreen() {
        return isFullSize;
    }

    public void show() throws InstantiationException {
        // The tag is set from the player's paused state so the next click on this button takes the
        // opposite action.
        if(!mHlsPlayer.isPaused()) {
            pauseResumeButton.setImageResource(R.drawable.ic_media_pause);
            pauseResumeButton.setTag("pause");
        } else {
            pauseResumeButton.setImageResource(R.drawable.ic_media_play);
            pauseResumeButton.setTag("resume");
        }

        mHlsMediaController.setVisibility(View.VISIBLE);
        mHlsMediaController.bringToFront();
        // Raised both on itself and through the parent so it draws above the video; requestLayout
        // applies the new child order.
        parentView.bringChildToFront(mHlsMediaController);
        parentView.requestLayout();

        // The duration is refreshed on every show, so the seek bar's maximum follows the current
        // stream.
        getVideoDuration();

        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().showStatusBar();
        }

        // Pending hides are cleared before reposting, so only one 5-second hide timer is ever
        // queued.
        controllerHandler.removeMessages(0);
        controllerHandler.removeMessages(9);
        // Ticks once right away so the time label is current the moment the bar appears.
        controllerHandler.sendEmptyMessage(1);
        controllerHandler.sendEmptyMessageDelayed(0, 5000);
        controllerHandler.sendEmptyMessageDelayed(9, 5000);
        shown = true;
    }

    /**
     * Cancels the auto-hide and the ticking before hiding; the status bar is hidden only when the
     * player manager reports full screen.
     */
    public void hide(boolean hideDropBox) throws InstantiationException {

        controllerHandler.removeMessages(0);
        controllerHandler.removeMessages(1);
        mHlsMediaController.setVisibility(View.INVISIBLE);
        if (mHlsPlayer.getPlayerManager() != null) {
            if (mHlsPlayer.getPlayerManager().isFullScreen()) {
                mHlsPlayer.getPlayerManager().hideStatusBar();
            }
        }

        // mToggle is set through setMseToggle and stays null until then, so the null check
        // prevents a crash.
        if (hideDropBox && mToggle != null) {
            mToggle.setVisibility(View.GONE);
        }
        shown = false;
    }

    public void goFullScreen() throws InstantiationException {
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().goFullScreen();
        }
    }

    public void restoreSize() throws InstantiationException {
        if (mHlsPlayer.getPlayerManager() != null) {
            if (mHlsPlayer.getPlayerManager().isFullScreen()) {
                mHlsPlayer.getPlayerManager().restoreSize();
            }
            // Hides the bar right away after restoring size, but only when a player manager
            // exists.
            controllerHandler.removeMessages(0);
            controllerHandler.sendEmptyMessage(0);
        }
    }

    protected void setMseToggle(View toggle) {
        mToggle = toggle;
    }

    /**
     * pause and resume keep the button's tag and icon in step with the click listener, which
     * dispatches on that tag.
     */
    public void pause() {
        mHlsPlayer.pause();
        pauseResumeButton.setTag("resume");
        pauseResumeButton.setImageResource(R.drawable.ic_media_play);
    }

    public void resume() {
        mHlsPlayer.resume();
        pauseResumeButton.setTag("pause");
        pauseResumeButton.setImageResource(R.drawable.ic_media_pause);
    }

    private void getVideoDuration() {
        videoDuration = mHlsPlayer.getDuration();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration)).setText(formatTime(videoDuration));
        seekBar.setMax(videoDuration);
    }

    private void updateSeekBar() {
        // The position is scaled by 1000 to match the millisecond duration; for example, 75
        // becomes 75000, shown as "00:01:15".
        int currentPosition = mHlsPlayer.getPosition() * 1000;
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
        seekBar.setProgress(currentPosition);
    }

    private void updateTimeDisplay() {
        // Reads the seek bar rather than the player, so during a drag the label follows the thumb.
        int currentPosition = seekBar.getProgress();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(currentPosition));
    }

    private String formatTime(int msec) {
        // Example: 3725000 ms gives sec 3725 % 60 = 5, min 62 % 60 = 2 and hour 1, so the result
        // is "01:02:05"; hours are not wrapped.
        int sec = msec / 1000;
        sec = sec % 60;
        sec = sec % 60;

        int min = msec / 1000 / 60;
        min = min % 60;

        int hour = msec / 1000 / 60 / 60;

        return String.format("%02d:%02d:%02d", hour, min, sec);
    }

    public void stopTimeUpdate() {
        controllerHandler.removeMessages(1);
    }

    public void resumeTimeUpdate() {
        // Removing before sending keeps a single self-reposting tick chain instead of stacking a
        // second one.
        controllerHandler.removeMessages(1);
        controllerHandler.sendEmptyMessage(1);
    }

    //***********************************************************************
    // LISTENERS
    //***********************************************************************

    private View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
            if (v.getTag().equals("pause")) {
                    mHlsPlayer.pause();
                    v.setTag("resume");
                ((ImageView) v).setImageResource(R.drawable.ic_media_play);
            } else if (v.getTag().equals("resume")) {
                    mHlsPlayer.start();
                    v.setTag("pause");
                ((ImageView) v).setImageResource(R.drawable.ic_media_pause);
            } else if (v.getTag().equals("stop")) {
                // After stop the tag becomes "empty", which no branch matches, so the button does
                // nothing until show resets its tag.
                mHlsPlayer.stop(false);

                pauseResumeButton.setTag("empty");
                pauseResumeButton.setImageResource(R.drawable.ic_media_play);
                restoreSize();
            } else if (v.getTag().equals("ff")) {
                mHlsPlayer.ff();
            } else if (v.getTag().equals("rew")) {
                mHlsPlayer.rew();
            } else if (v.getTag().equals("fullscreen")) {
                    // Without a player manager the click returns early, which also skips the
                    // auto-hide restart below.
                    if(mHlsPlayer.getPlayerManager() == null) {
                        return;
                    }
                    if (mHlsPlayer.getPlayerManager().isFullScreen()) {
                    restoreSize();
                } else {
                    goFullScreen();
                }
            }
            // Every handled click restarts the 5-second auto-hide.
            controllerHandler.removeMessages(0);
            controllerHandler.removeMessages(9);
            controllerHandler.sendEmptyMessageDelayed(0, 5000);
            controllerHandler.sendEmptyMessageDelayed(9, 5000);
            } catch(InstantiationException ex) {
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A user move seeks right away unless a drag is in progress; setProgress calls from
            // updateSeekBar arrive with fromUser false and only refresh the label.
            if (fromUser && !seekBarLocked) {
                mHlsPlayer.goTo(progress);
                controllerHandler.removeMessages(0);
                controllerHandler.removeMessages(9);
                controllerHandler.sendEmptyMessageDelayed(0, 5000);
                controllerHandler.sendEmptyMessageDelayed(9, 5000);
            } else {
                updateTimeDisplay();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The auto-hide is cancelled for the whole drag so the bar cannot vanish under the
            // user's finger.
            seekBarLocked = true;
            controllerHandler.removeMessages(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBarLocked = false;
            // Seeks once, on release, to the thumb's final position, then rearms the auto-hide.
            mHlsPlayer.goTo(HlsMediaController.this.seekBar.getProgress());
            controllerHandler.removeMessages(0);
            controllerHandler.sendEmptyMessageDelayed(0, 5000);
            controllerHandler.sendEmptyMessageDelayed(9, 5000);
        }
    };

    private Handler controllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Auto-hide: hides the bar and toggle, then stops the ticking.
                case 0:
                    try {
                        hide(true);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    removeMessages(1);
                    break;
                // Each tick updates the bar and schedules the next one a second later, until
                // message 1 is removed.
                case 1:
                    updateSeekBar();
                    sendEmptyMessageDelayed(1, 1000);
                    break;
            }
        }
    };

}
