// Stand-in for the VisualOn OSMP SDK, which can't be had. It shows no pixels, but does the player's
// bookkeeping: open() fetches and reads the HLS playlist, the position runs against SystemClock
// while playing, and the listener gets its events on the main thread.
package com.visualon.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import static com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

public class VOCommonPlayerImpl implements VOCommonPlayer {
    private static final String TAG = VOCommonPlayerImpl.class.getSimpleName();
    private static final int TIMEOUT = 10 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VOCommonPlayerListener mListener;

    /** Raised by every close, so a read that finishes after it is dropped. */
    private int mSession;
    private boolean mOpened;
    private boolean mLive;
    private long mDuration;

    private boolean mPlaying;
    private boolean mRendered;
    /** The position at mMark, the SystemClock.uptimeMillis() of the last start, pause or seek. */
    private long mPosition;
    private long mMark;

    private final Runnable mComplete = new Runnable() {
        @Override
        public void run() {
            mPosition = mDuration;
            mPlaying = false;
            fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0);
        }
    };

    /** What open() reads from a playlist: error is the event to send when it can't. */
    private static class Playlist {
        boolean live = true;
        long duration;
        VO_OSMP_CB_EVENT_ID error;
    }

    @Override
    public VO_OSMP_RETURN_CODE init(VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE destroy() {
        close();
        mListener = null;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        mListener = listener;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE open(final String url, VO_OSMP_SRC_FLAG flag,
                                    VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        close();

        if (flag == VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC) {
            Playlist playlist = load(url);

            if (playlist.error != null) {
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_SOURCE;
            }

            opened(playlist);
            return VO_OSMP_ERR_NONE;
        }

        final int session = mSession;

        new Thread(new Runnable() {
            @Override
            public void run() {
                final Playlist playlist = load(url);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (session != mSession) {
                            return;
                        }

                        if (playlist.error != null) {
                            fire(playlist.error, 0);
                        } else {
                            opened(playlist);
                            fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, VO_OSMP_ERR_NONE.getValue());
                        }
                    }
                });
            }
        }, TAG).start();

        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE close() {
        stop();
        mSession++;
        mOpened = false;
        mHandler.removeCallbacksAndMessages(null);
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE start() {
        if (!mOpened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }

        if (!mPlaying) {
            mPlaying = true;
            mMark = SystemClock.uptimeMillis();
            schedule();
        }

        if (!mRendered) {
            mRendered = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    fire(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_RENDER_START, 0);
                }
            });
        }

        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE pause() {
        mPosition = getPosition();
        mPlaying = false;
        schedule();
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE stop() {
        pause();
        mPosition = 0;
        mRendered = false;
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public long setPosition(long msec) {
        mPosition = Math.max(0, mLive ? msec : Math.min(msec, mDuration));
        mMark = SystemClock.uptimeMillis();
        schedule();
        return mPosition;
    }

    @Override
    public long getPosition() {
        long position = mPosition + (mPlaying ? SystemClock.uptimeMillis() - mMark : 0);
        return mLive ? position : Math.min(position, mDuration);
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    @Override
    public boolean isLiveStreaming() {
        return mLive;
    }

    @Override
    public VOOSMPAssetProperty getVideoProperty(int index) {
        // No frames are decoded, so the size is 0 x 0.
        return new VOOSMPAssetProperty() {
            private final String[] keys = {"width", "height"};

            @Override
            public int getPropertyCount() {
                return keys.length;
            }

            @Override
            public String getKey(int i) {
                return keys[i];
            }

            @Override
            public Object getValue(int i) {
                return 0;
            }
        };
    }

    // Settings that matter only for real decoding and rendering.

    @Override
    public VO_OSMP_RETURN_CODE setView(SurfaceView view) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setViewSize(int width, int height) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VO_OSMP_ASPECT_RATIO ratio) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBitrate(int bitrate) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBufferTime(int msec) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setAnewBufferingTime(int msec) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] license) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreAgreedLicense(String license) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMUniqueIndentifier(String id) {
        return VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_ERR_NONE;
    }

    private void opened(Playlist playlist) {
        mOpened = true;
        mLive = playlist.live;
        mDuration = playlist.duration;
        mPosition = 0;
    }

    /** Sends PLAY_COMPLETE at the end of a finite stream while it plays. */
    private void schedule() {
        mHandler.removeCallbacks(mComplete);

        if (mPlaying && !mLive) {
            mHandler.postDelayed(mComplete, mDuration - mPosition);
        }
    }

    private void fire(VO_OSMP_CB_EVENT_ID id, int param1) {
        if (mListener != null) {
            mListener.onVOEvent(id, param1, 0, null);
        }
    }

    private static Playlist load(String url) {
        Playlist playlist = new Playlist();

        try {
            read(url, playlist);
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            playlist.error = VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL;
        } catch (IllegalArgumentException e) {
            Log.w(TAG, url + ": " + e);
            playlist.error = VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR;
        }

        return playlist;
    }

    /**
     * Live without #EXT-X-ENDLIST; the duration is the sum of the #EXTINF lengths. A master
     * playlist is followed to its first variant.
     */
    private static void read(String url, Playlist playlist) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        double seconds = 0;
        boolean variant = false;

        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line = in.readLine();

            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                throw new IllegalArgumentException("not an HLS playlist");
            }

            while ((line = in.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0].trim());
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    playlist.live = false;
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variant = true;
                } else if (variant && !line.isEmpty() && !line.startsWith("#")) {
                    read(new URL(new URL(url), line).toString(), playlist);
                    return;
                }
            }
        }

        playlist.duration = Math.round(seconds * 1000);
    }
}
