/*
 * Plays a Playable's stream in a SurfaceView that it adds to a parent RelativeLayout, through one
 * static instance that instantiate sets and getInstance returns (null until instantiate runs).
 * start removes any earlier player and view and adds a new SurfaceView. It builds the MediaPlayer
 * only once that surface's holder reports surfaceCreated, so the controls do nothing before then.
 * mPlayer and surface are the shared state: releasePlayer clears both, and it is reached from
 * start, from stop and from the completion callback. Each control checks mPlayer for null first,
 * so calls made with no live player are ignored.
 */
package com.vallenex.android.player.system;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlaybackControls;
import com.vallenex.android.utils.ItvLog;

public class Player implements PlaybackControls {
    private static final String TAG = Player.class.getSimpleName();

    private MediaPlayer mPlayer;
    private SurfaceView surface;
    private RelativeLayout parent;

    /**
     * Held statically so callers reach the player through getInstance; each instantiate call
     * overwrites it.
     */
    private static Player mInstance;

    public static void instantiate(RelativeLayout parent) {
        mInstance = new Player(parent);
    }

    public static Player getInstance() {
        return mInstance;
    }

    protected Player(RelativeLayout parent) {
        this.parent = parent;
    }

    private Context getContext() {
        return parent.getContext();
    }

    /**
     * Frees the MediaPlayer and detaches the SurfaceView. Both fields end null, so the next start
     * builds fresh ones and the null checks in the controls skip their work.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = null;
        if (surface != null) {
            parent.removeView(surface);
        }
        surface = null;
    }

    @Override
    public void start(final Playable playable) {
        // Keeps at most one surface of this player in the parent at a time.
        if (mPlayer != null || surface != null) {
            releasePlayer();
        }

        surface = new SurfaceView(parent.getContext());
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // MediaPlayer.create prepares the player and returns null on failure, in which
                // case nothing is played.
                if (mPlayer != null) {
                    // A SurfaceView's surface can be created again for the same view, so a player
                    // tied to the old surface is freed first.
                    mPlayer.release();
                }
                mPlayer = MediaPlayer.create(getContext(), Uri.parse(playable.getPlaybackUrl()), holder);
                if (mPlayer == null) {
                    ItvLog.e(TAG, "Could not create player");
                    return;
                }
                // Runs when playback ends normally and also after an error: onError below returns
                // false, which MediaPlayer treats as unhandled and follows with onCompletion, so
                // both paths release the player and remove the view.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        releasePlayer();
                    }
                });
                mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        ItvLog.e(TAG, "What: " + what + " Extra: " + extra);
                        return false;
                    }
                });
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
        parent.addView(surface);
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            releasePlayer();
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mPlayer != null) {
            // This is the only call to MediaPlayer.start in the class, so it both resumes after
            // pause and begins playback of a freshly prepared player.
            mPlayer.start();
        }
    }

    @Override
    public void ff() {
    }

    @Override
    public void rew() {
    }

    @Override
    public void goTo(int msec) {
        if (mPlayer != null) {
            // msec is milliseconds from the start of the media, as MediaPlayer.seekTo expects.
            mPlayer.seekTo(msec);
        }
    }

    @Override
    public int getPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        } else {
            // -1 signals that no player exists, for example before the surface is created or after
            // playback has completed.
            return -1;
        }
    }

}
