/*
 * Plays a stream URL through the SDK player on a SurfaceView inflated into the given parent
 * layout, and exposes it as a single process-wide instance created by createInstance and fetched
 * with getInstance. A call to setItvObject tears down any current player, shows the view and
 * starts an AsyncTask that waits for the surface to exist. That task then creates and configures a
 * new SDK player and opens the URL asynchronously. The SDK reports back through m_listenerEvent:
 * the open-finished event starts playback, seeks to the saved start position and starts the
 * play-time ticks of TrackingHandler, while render-start, completion and error events drive
 * PlayerListener callbacks or tear-down. Positions and bookmarks come from pullPlayable, which
 * snapshots currentlyPlayingObject with the current position in seconds, and touch gestures toggle
 * the controller, the push-device list and full screen.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.TrackingDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.MinervaActivity;
import com.vallenex.android.itvfusion.devices.phones.adapters.MsePlayerAdapter;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection.VOOSMPAssetProperty;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_DECODER_TYPE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_PLAYER_ENGINE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.IOException;
import java.io.InputStream;

import static com.visualon.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;

public class HlsPlayer implements MinervaPlayer {
    private final static String TAG = HlsPlayer.class.getSimpleName();
    /**
     * Jump size in seconds for ff() and rew(). It is added to or subtracted from getPosition(),
     * which is in seconds, and the result is then converted to milliseconds for goTo().
     */
    private static final int FAST_TIMESTEP = 180;

    /**
     * Set by createInstance and cleared by release(); getInstance throws InstantiationException
     * while it is null.
     */
    private static HlsPlayer mInstance;
    /**
     * Static handler for play-time ticks; each constructor call replaces it with a handler bound
     * to that instance's mProvider.
     */
    private static TrackingHandler mTrackingHandler;

    /**
     * Item being played. It is set in WaitForSurfaceToInitPlayer.onPostExecute and cleared by stop
     * and on play completion; while it is null, pullPlayable returns null and the listener
     * callbacks that depend on it are skipped.
     */
    private ItvPlayableObject currentlyPlayingObject;

    /**
     * Construct the class
     */
    protected HlsPlayer(Context context, RelativeLayout parentView) {
        mContext = context;

        // The layout is inflated without a parent and then added explicitly, at MATCH_PARENT size
        // and centered, so it covers the whole of parentView.
        relativeParent = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.von_player, null);
        mParent = parentView;

        RelativeLayout.LayoutParams vonPlayerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        vonPlayerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        parentView.addView(relativeParent, vonPlayerParams);

        mseToggle = relativeParent.findViewById(R.id.mse_toggle);
        mseFlipper = (MseFlipper) relativeParent.findViewById(R.id.mse_flipper);

        m_svMain = (SurfaceView) relativeParent.findViewById(R.id.von_player_surface);
        m_shMain = m_svMain.getHolder();

        // The holder callback records surface creation in mSurfaceCreated, which the background
        // task polls before any SDK player is created.
        m_shMain.addCallback(m_cbSurfaceHolder);
        m_shMain.setFormat(PixelFormat.RGBA_8888);

        // Touches on the inflated layout go through this detector, which forwards recognized
        // gestures to mGestureListener.
        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));

        relativeParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGestureDetector.onTouchEvent(motionEvent);
            }
        });

        relativeParent.setTag("RELATIVE");
        m_svMain.setTag("SURFACE");

        mController = new HlsMediaController(context);
        mController.setHlsPlayer(this);

        // setupParameters passes cap.xml from the user path to the SDK as the device capability
        // file, so this copy has to happen before any player is set up.
        CommonFunc.copyfile(mContext, "cap.xml", "cap.xml");

        mProvider = new TrackingDataManager.TrackingInfoProvider();

        // Tracking is set up only when device tracking is enabled. A failed instantiate is logged
        // and construction continues, and mProvider and the TrackingHandler are created in either
        // case.
        if (FollowUpData.getInstance().hasDeviceTracking()) {
            try {
                TrackingDataManager.instantiate(context, FollowUpData.getInstance().trackingData, mProvider, (ItvFusionApp)mContext.getApplicationContext());
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        mTrackingHandler = new TrackingHandler(mProvider);

        // The push action and the toggle are wired only when both views exist in the inflated
        // layout; the single-tap path checks isMseEnabled() in the same way before touching them.
        if (isMseEnabled()) {
            mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mseFlipper.hide();

                            // Snapshots the current item with its position in seconds so the
                            // chosen device can continue from the same point. The target device is
                            // taken from the clicked row's tag.
                            Playable playable = pullPlayable();

                            StbManager.getInstance().sendPushCommand((ItvScreenDevice) v.getTag(), playable.getUri(), playable.getPosition());
                        }
                    });

            mseToggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The controller is hidden before the device list opens; an
                        // InstantiationException from hide is ignored.
                        mController.hide(false);
                    } catch (InstantiationException e) {
                    }

                    mseToggle.setVisibility(View.GONE);
                    // The list is rebuilt on every click from the devices that currently report
                    // the PUSH capability.
                    mseFlipper.setListAdapter(new MsePlayerAdapter(view.getContext(),
                            R.layout.mse_player_item,
                            StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH)));
                    mseFlipper.showList(null, null);
                }
            });
        }

        // Adds the hidden buffering spinner on top of the surface. It needs relativeParent, so it
        // has to run after inflation.
        initBufferringView();
    }

    /**
     * Overwrites any existing instance; stopping the previous one and its player is done by
     * release().
     */
    public static void createInstance(Context context, RelativeLayout parentView) {
        mInstance = new HlsPlayer(context, parentView);
    }

    /**
     * Throws instead of returning null, so callers must handle the case where createInstance has
     * not run yet.
     */
    public static HlsPlayer getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(TAG + " is not instantiated");
        } else {
            return mInstance;
        }
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    private VOCommonPlayer m_sdkPlayer = null;

    private SurfaceView m_svMain = null;
    private SurfaceHolder m_shMain = null;
    private int m_nPlayingVideoIndex = -1;
    private int m_nPlayingAudioIndex = 0;
    private int m_nPlayingSubtitleIndex = 0;
    private int m_nZoom = 0;

    /**
     * Last aspect ratio reported by the SDK; resizeSurface reapplies it every time it sets the
     * view size.
     */
    private VOOSMPType.VO_OSMP_ASPECT_RATIO m_nAspectRatio = VOOSMPType.VO_OSMP_ASPECT_RATIO.VO_OSMP_RATIO_AUTO;
    private boolean m_bOnError = false;
    private int m_nSelectedVideoIndex = 0;
    private int m_nSelectedAudioIndex = 0;
    private int m_nSelectedSubtitleIndex = 0;
    /**
     * Video dimensions from the size-changed event, read by getCorrectedVideoWidth.
     */
    private int m_nVideoWidth = 0;
    private int m_nVideoHeight = 0;
    private int m_nDuration = 0;
    private int m_nPos = 0;
    /**
     * Start position in seconds for the next open, or -1 for none. The open-finished event seeks
     * to it only when it is positive and then resets it to -1, so later events do not seek again.
     */
    private int m_nInitPos = -1;
    /**
     * URL that WaitForSurfaceToInitPlayer opens. It is read when the task finishes, not when the
     * task was started.
     */
    private String m_strVideoPath = "";
    private boolean m_bPaused = false;
    private boolean m_bStoped = false;
    private boolean m_bFullScreen = false;

    private boolean mHWDecoder = true;

    private HlsMediaController mController;

    private Context mContext;

    private PlayerListener mListener;

    private RelativeLayout mParent;
    private PlayerManager mPlayerManager;

    /**
     * True from the moment a start is queued until initPlayer creates the SDK player, so
     * isActive() reports true during the surface wait.
     */
    private boolean mStartRequested;
    /**
     * Written by the surface callbacks and polled by the background task; doInBackground also uses
     * the current Boolean object as the monitor for its timed wait.
     */
    private Boolean mSurfaceCreated = false;

    private RelativeLayout.LayoutParams mBufferringParams;
    private ProgressBar mBufferringView;

    private RelativeLayout relativeParent;

    private TrackingDataManager.TrackingInfoProvider mProvider;

    private View mseToggle;

    private MseFlipper mseFlipper;

    /**
     * Ties the surface lifecycle to the SDK player: size changes are acknowledged, and a destroyed
     * surface is detached from the player.
     */
    private SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            ItvLog.i(TAG, "Surface Changed to " + width + "x" + height);

            if (m_sdkPlayer != null) {
                // The SDK is told that the new surface size has been applied; with no player yet,
                // nothing is done.
                m_sdkPlayer.setSurfaceChangeFinished();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ItvLog.i(TAG, "Surface Created");

            mSurfaceCreated = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ItvLog.d(TAG, "Surface Destroyed");

            mSurfaceCreated = false;

            if (m_sdkPlayer != null) {
                m_sdkPlayer.setView(null);
            }
        }
    };

    /**
     * Receives the SDK's events, and every branch returns VO_OSMP_ERR_NONE. The error group tears
     * the player down through onError, the open-finished event completes the start begun in
     * playVideo, and the render-start and complete events report to mListener.
     */
    private VOCommonPlayerListener m_listenerEvent = new VOCommonPlayerListener() {
        private final String TAG = HlsPlayer.TAG;

        @Override
        public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2,
                                             Object obj) {
            ItvLog.d(TAG, nID.name());

            switch (nID) {
                /** Common error event */
                case VO_OSMP_CB_ERROR:
                    /** License loading fail event */
                case VO_OSMP_CB_LICENSE_FAIL:
                    /** Open Source Connection failed */
                case VO_OSMP_SRC_CB_CONNECTION_FAIL:
                    /** Open Source Meet Download failed */
                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
                    /** Open Source cannot recognize DRM format */
                case VO_OSMP_SRC_CB_DRM_FAIL:
                    /** Open Source Meet Parse Playlist error */
                case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
                case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
                case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
                case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
                    ItvLog.e(TAG, "Error " + nID.name());
                    // nID.getValue() is passed as the error code. onError stops and destroys the
                    // SDK player and sets m_sdkPlayer to null.
                    onError(m_sdkPlayer, nID.getValue(), 0);
                    break;

                /** Play finish event */
                case VO_OSMP_CB_PLAY_COMPLETE:
                    try {
                        mController.hide();
                    } catch (InstantiationException e) {
                    }

                    // The playable is captured before currentlyPlayingObject is cleared. Because
                    // it is cleared first, pullPlayable inside stop() returns null, so stop skips
                    // its bookmark and onStop callback and only onFinish is reported.
                    Playable playable = pullPlayable();
                    currentlyPlayingObject = null;

                    stop();

                    if (mListener != null && playable != null) {
                        mListener.onFinish(playable);
                    }

                    break;

                /** Start Buffering */
                case VO_OSMP_CB_VIDEO_START_BUFFER:
                    // The spinner is shown while the SDK rebuffers and is hidden again on the
                    // stop-buffer event.
                    showBufferring();
                    break;

                /** end Buffering */
                case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                    hideBufferring();
                    break;

                /** notify video scaling */
                case VO_OSMP_CB_VIDEO_ASPECT_RATIO:
                    // Stored only here; the ratio takes effect on the next resizeSurface call,
                    // which runs on size change and on render start.
                    m_nAspectRatio = VO_OSMP_ASPECT_RATIO.valueOf(nParam1);

                    ItvLog.i(TAG, "aspect ratio event " + m_nAspectRatio.name());

                    break;

                case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                    m_nVideoWidth = nParam1;
                    m_nVideoHeight = nParam2;

                    // Resets the SDK view size from mParent so the layout is recomputed for the
                    // new video size.
                    resizeSurface();
                    break;

                case VO_OSMP_CB_VIDEO_RENDER_START:
                    ItvLog.i(TAG, "starting render, surface dimen " + m_svMain.getWidth() + "x" + m_svMain.getHeight());

                    // onStartPlayback is reported on render start rather than when the open
                    // finishes, and only while an item is set.
                    resizeSurface();

                    playable = pullPlayable();

                    if (mListener != null && playable != null) {
                        mListener.onStartPlayback(playable);
                    }

                    break;

                case VO_OSMP_SRC_CB_BA_HAPPENED:
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is %d " + nParam1);

                    break;

                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER:
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param is %d "
                            + nParam1);

                    break;

                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS:
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is %d "
                            + nParam1);

                    break;

                /** Ready event */
                case VO_OSMP_SRC_CB_OPEN_FINISHED: {
                    ItvLog.d(TAG, "OnEvent VOOSMP_SRC_CB_Open_Finished, param is %d " + nParam1);

                    // nParam1 carries the open result; any value other than VO_OSMP_ERR_NONE goes
                    // to onError in the else branch.
                    if (nParam1 == VO_OSMP_ERR_NONE.getValue()) {
                        ItvLog.d(TAG, "MediaPlayer is opened async.");

                        // Counts one play and restarts the 5-second tick chain. Pending messages
                        // are removed first so that a repeated open does not leave two chains,
                        // each adding play time.
                        mProvider.addPlayCount(1);
                        mTrackingHandler.removeMessages(0);
                        mTrackingHandler.sendEmptyMessageDelayed(0, TrackingHandler.TICK_PERIOD);

                        // playVideo opens asynchronously, so playback is started here rather than
                        // in playVideo.
                        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.start();

                        if (nRet == VO_OSMP_ERR_NONE) {
                            ItvLog.d(TAG, "MediaPlayer run async");
                        } else {
                            onError(m_sdkPlayer, nRet.getValue(), 0);
                            // The break is required because onError has set m_sdkPlayer to null,
                            // and the code below dereferences it.
                            break;
                        }

                        m_nPos = (int) m_sdkPlayer.getPosition();
                        m_nDuration = (int) m_sdkPlayer.getDuration();

                        VOOSMPAssetProperty pProp = m_sdkPlayer.getVideoProperty(0);
                        int nWidthIndex = -1;
                        int nHeightIndex = -1;

                        // Scans the first video track's properties for the width and height keys,
                        // ignoring case, only to log the size when both are found.
                        for (int i = 0; i < pProp.getPropertyCount(); i++) {
                            if (pProp.getKey(i).equalsIgnoreCase("width")) {
                                nWidthIndex = i;
                            } else if (pProp.getKey(i).equalsIgnoreCase("height")) {
                                nHeightIndex = i;
                            }
                        }

                        if (nWidthIndex < 0 || nHeightIndex < 0) ;
                        else {
                            ItvLog.i(TAG, pProp.getValue(nWidthIndex) + " x " + pProp.getValue(nHeightIndex));
                        }

                        resizeSurface();

                        m_bStoped = false;
                        m_sdkPlayer.enableSubtitle(false);
                        // Subtitles are disabled and the initial bitrate is set to 500000 on every
                        // successful open.
                        m_sdkPlayer.setInitialBitrate(500000);

                        if (m_nInitPos > 0) {
                            // m_nInitPos is in seconds and setPosition takes milliseconds; for
                            // example, a bookmark of 90 becomes 90000.
                            m_sdkPlayer.setPosition(m_nInitPos * 1000L);
                            m_nInitPos = -1;
                        }
                    } else {
                        // A failed asynchronous open passes the SDK's code from nParam1 to
                        // onError.
                        onError(m_sdkPlayer, nParam1, 0);
                    }
                }
                break;

                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO: {

                    ItvLog.d(TAG, "VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO, param1 is " + nParam1);
                    // The adaptive-streaming sub-events are only logged. For a media-type change,
                    // nParam2 is decoded as a track type for the log message.
                    VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT info = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT
                            .valueOf(nParam1);

                    switch (info) {
                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                            ItvLog.d(TAG,
                                    "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is "
                                            + nParam2);
                            break;

                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE:

                            ItvLog.d(TAG,
                                    "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is "
                                            + nParam2);

                            VO_OSMP_AVAILABLE_TRACK_TYPE type = VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(nParam2);

                            switch (type) {
                                case VO_OSMP_AVAILABLE_PUREAUDIO:
                                    ItvLog.d(TAG,
                                            "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
                                    break;

                                case VO_OSMP_AVAILABLE_PUREVIDEO:
                                    ItvLog.d(TAG,
                                            "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
                                    break;

                                case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                                    ItvLog.d(TAG,
                                            "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
                                    break;

                                default:
                                    break;
                            }

                            break;

                        default:
                            break;

                    }

                }
                break;

                default:
                    break;
            }

            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        @Override
        public VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID, int nParam1,
                                                 int nParam2, Object obj) {
            switch (nID) {
                // The SDK asks for DRM server details synchronously, and the answer is set on the
                // player before the callback returns.
                case VO_OSMP_SRC_CB_SYNC_AUTHENTICATION_DRM_SERVER_INFO: {
                    VOOSMPVerificationInfo verificationInfo = new VOOSMPVerificationInfo();
                    verificationInfo.setDataFlag(1);
                    // This fallback is used only while ItvEdgeManager.CAS_SERVER is null.
                    String verificationString = "0.0.0.0:80";
                    if (ItvEdgeManager.CAS_SERVER != null) {
                        verificationString = ItvEdgeManager.CAS_SERVER;
                    }

                    verificationInfo.setVerificationString(verificationString);

                    m_sdkPlayer.setDRMVerificationInfo(verificationInfo);

                    ItvLog.d(TAG, "VO_OSMP_SRC_CB_DRM_VERIFICATION, drm callback, ");
                }
                break;

                default:
                    break;
            }

            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
    };

    /**
     * Maps the gestures reported by PlayerGestureListener: up and down go to mListener as focus
     * directions, a single tap toggles the overlays, and a double tap toggles full screen.
     */
    private OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {
        @Override
        public void onGestureUp() {
            if (mListener != null) {
                mListener.onGesture(View.FOCUS_UP);
            }
        }

        @Override
        public void onGestureDown() {
            if (mListener != null) {
                mListener.onGesture(View.FOCUS_DOWN);
            }
        }

        @Override
        public void onSigleTap() {
            // Taps are ignored while no start is pending and no SDK player exists. Otherwise a tap
            // closes the controller if it is shown, else closes the device list if that is shown,
            // else opens the controller.
            if (isActive()) {
                if (mController.isShown()) {
                    try {
                        mController.hide(true);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                } else if (mseFlipper != null &&
                        mseFlipper.isShown()) {
                    mseFlipper.hide();
                } else {
                    try {
                        mController.show();

                        // The push toggle is offered only when the views exist, multi-screen is
                        // enabled and the player is full screen.
                        if (isMseEnabled() && FollowUpData.getInstance().hasMultiScreen() &&
                                mPlayerManager.isFullScreen()) {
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

        @Override
        public void onDoubleTap() {
            // Both full-screen calls can throw InstantiationException, which is ignored.
            PlayerManager manager = mPlayerManager;
            try {
                if (manager != null) {
                    if (mPlayerManager.isFullScreen()) {
                        mPlayerManager.restoreSize();
                    } else {
                        mPlayerManager.goFullScreen();
                    }
                }
            } catch (InstantiationException e) {
            }
        }
    };

    private GestureDetector mGestureDetector;

    /**
     * Opens strPath with auto-detected format and software audio and video decoding. The open is
     * asynchronous, so success here only means that opening began; the start, seek and tracking
     * happen in the open-finished event.
     */
    private void playVideo(String strPath) {
        m_bOnError = false;

        VO_OSMP_SRC_FORMAT eSourceFormat = VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;

        VO_OSMP_SRC_FLAG eSourceFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC;

        eSourceFlag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;

        VOOSMPOpenParam pOpenParam = new VOOSMPOpenParam();
        // The two decoder flags are OR-ed into one bit mask.
        pOpenParam.setDecoderType(VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue()
                | VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue());

        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.open(strPath, eSourceFlag, eSourceFormat, pOpenParam);
        ItvLog.d(TAG, nRet.name());

        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is Opened.");

            if (eSourceFlag == VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_SYNC) {
                nRet = m_sdkPlayer.start();

                if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                    ItvLog.d(TAG, "MediaPlayer run sync");
                } else {
                    onError(m_sdkPlayer, nRet.getValue(), 0);
                }

                m_nPos = (int) m_sdkPlayer.getPosition();
                m_nDuration = (int) m_sdkPlayer.getDuration();

                m_bStoped = false;

                m_sdkPlayer.setInitialBitrate(500000);
            }
        } else {
            // A rejected open tears the new player down through onError.
            onError(m_sdkPlayer, nRet.getValue(), 0);
        }
    }

    /**
     * Replaces any existing SDK player with a newly initialized one. It runs from onPostExecute
     * after the surface exists, because setupParameters attaches the SurfaceView to the player.
     */
    private void initPlayer(String strPath) {
        Log.i("SamplePlayer", "Called initPlayer()");

        m_bOnError = false;

        // stopVideo stops, closes and destroys the old player and sets m_sdkPlayer to null before
        // the new one is created.
        stopVideo();
        m_sdkPlayer = new VOCommonPlayerImpl();

        // From here isActive() depends on m_sdkPlayer being non-null. It becomes false again if
        // init fails and onError destroys the player.
        mStartRequested = false;

        m_shMain.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);

        // The SDK's library path is the lib folder under the user path.
        String strPath2 = CommonFunc.getUserPath(mContext) + "/lib/";
        ItvLog.d(TAG, strPath2);
        VO_OSMP_PLAYER_ENGINE eEngineType = VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;

        Log.i("SamplePlayer", "Creating init object");
        VOOSMPInitParam pInitParam = new VOOSMPInitParam();

        pInitParam.setContext(mContext);
        pInitParam.setLibraryPath(strPath2);

        Log.i("SamplePlayer", "Calling init() on player");
        VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.init(eEngineType, pInitParam);

        Log.i(TAG, "init() cpmleted with code " + nRet.getValue());

        ItvLog.d(TAG, nRet.name());

        // Parameters, including the event listener, are set only after a successful init, so a
        // failed init leaves no listener registered.
        if (nRet == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is initialized.");
            setupParameters();
        } else {
            Log.i(TAG, "Error on init() " + nRet.getValue());
            onError(m_sdkPlayer, nRet.getValue(), 0);
        }
    }

    /**
     * Configures a freshly initialized player before playVideo opens it: view, view size, event
     * listener, capability file, license data, DRM identifier and buffer times.
     */
    private void setupParameters() {
        ItvLog.i(TAG, "setting up parameters");

        m_sdkPlayer.setView(m_svMain);

        int nWidth = LayoutUtils.getMetrics().widthPixels;
        int nHeight = LayoutUtils.getMetrics().heightPixels;

        // The initial view size is the full display; resizeSurface later replaces it with
        // mParent's size.
        m_sdkPlayer.setViewSize(nWidth, nHeight);

        m_sdkPlayer.setOnEventListener(m_listenerEvent);

        final String strFileFullPath = CommonFunc.getUserPath(mContext) + "/" + "cap.xml";
        m_sdkPlayer.setDeviceCapabilityByFile(strFileFullPath);

        // Up to 32 KiB of license data is read from the asset in a single read call. An
        // IOException is printed and the buffer is passed on as it stands.
        byte[] arrLicense = new byte[32 * 1024];

        try {
            InputStream in = mContext.getAssets().open("voVidDec.dat");
            in.read(arrLicense);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        m_sdkPlayer.setLicenseContent(arrLicense);

        String preAgreedLicense = "";

        preAgreedLicense = LayoutUtils.getFromStream(mContext,
                mContext.getResources().openRawResource(R.drawable.mse_pull_64_64), 31);

        // A null result is replaced so that setPreAgreedLicense always receives a non-null string.
        if (preAgreedLicense == null) {
            preAgreedLicense = "";
        }

        m_sdkPlayer.setPreAgreedLicense(preAgreedLicense);

        m_sdkPlayer.setDRMUniqueIndentifier(FollowUpData.getInstance().clientCasId);

        m_sdkPlayer.setInitialBufferTime(2 * 1000);

        m_sdkPlayer.setAnewBufferingTime(5 * 1000);
    }

    /** Called when error occurs */
    public boolean onError(VOCommonPlayer mp, int what, int extra) {
        ItvLog.e(TAG, "Error message, what is " + what + " extra is " + extra);

        // stopVideo already destroys the player, so the following uninitPlayer finds m_sdkPlayer
        // null and does nothing. True is returned in every case.
        stopVideo();
        uninitPlayer();

        if (!m_bOnError) {
            m_bOnError = true;
        }

        return true;
    }

    /** Stop Video */
    private void stopVideo() {
        // The flags are reset even when no player exists, so the stopped state is recorded after
        // an error or a repeated call.
        m_bPaused = false;
        m_bStoped = true;

        if (m_sdkPlayer != null) {
            m_sdkPlayer.stop();
            m_sdkPlayer.close();
            // After this, m_sdkPlayer is null, so a second call only resets the flags and
            // isActive() depends on mStartRequested alone.
            uninitPlayer();

            ItvLog.d(TAG, "MediaPlayer stoped.");
        }
    }

    public void uninitPlayer() {
        if (m_sdkPlayer != null) {
            // Release MediaPlayer
            m_sdkPlayer.destroy();
            // Other methods test this reference for null to tell whether a player exists.
            m_sdkPlayer = null;
            ItvLog.d(TAG, "MediaPlayer released.");
        }
    }

    @Override
    public void setFullScreenManager(PlayerManager manager) {
        mPlayerManager = manager;
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
    }

    @Override
    public void resetSurface() {
        // Recomputes the SDK view size from mParent's current dimensions.
        resizeSurface();
    }

    /**
     * Restarts the existing player if there is one and reports onStartPlayback for the current
     * item. Unlike start(), it also makes the view visible.
     */
    public void resume() {
        show();

        if (m_sdkPlayer != null) {
            m_sdkPlayer.start();
        }

        Playable playable = pullPlayable();

        if (playable != null) {
            mListener.onStartPlayback(playable);
        }
    }

    @Override
    public ItvPlayableObject pullPlayable() {
        // Returns null when nothing is playing. Otherwise it first writes the current position, in
        // whole seconds, into currentlyPlayingObject, then returns a new ItvPlayableObject built
        // from it, with stopPlayback called on that new object.
        ItvPlayableObject playable = null;

        if (currentlyPlayingObject != null) {
            currentlyPlayingObject.setPosition(getPosition());

            playable = new ItvPlayableObject(currentlyPlayingObject);

            playable.stopPlayback();
        }

        return playable;
    }

    @Override
    public boolean setItvObject(Playable playable) {
        // The previous item, if any, is reported to the activity's analytics listener before being
        // stopped; mContext must be a MinervaActivity for this cast to work.
        Playable lastWatched = pullPlayable();

        if (mListener != null && lastWatched != null) {
            ((MinervaActivity) mContext).getAnalyticsListener().onStopPlayback(lastWatched, false);
        }

        // The old player is torn down at once; the new one is created only after the surface wait.
        stopVideo();
        uninitPlayer();

        m_strVideoPath = playable.getPlaybackUrl();
        // The start position is kept in seconds and applied when the open finishes.
        m_nInitPos = playable.getPosition();

        ItvLog.d(TAG, "Starting " + m_strVideoPath + " from " + m_nInitPos);

        show();

        // Playback continues asynchronously, so returning true only confirms that a start was
        // queued.
        new WaitForSurfaceToInitPlayer().execute(playable);

        return true;
    }

    @Override
    public void stop(boolean byParental) {
        // The play-time ticks are stopped first so that no further time is added after stop.
        mTrackingHandler.removeMessages(0);

        // Captured before currentlyPlayingObject is cleared, so the bookmark and onStop both carry
        // the last position.
        Playable playable = pullPlayable();

        try {
            // Only items of type ASSET get a bookmark. An InstantiationException from the
            // PlayerManager is ignored.
            if (currentlyPlayingObject != null
                    && currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from stop()");
                mPlayerManager.setBookmark(playable.getPlayableId(), playable.getPosition());
            }
        } catch (InstantiationException e) {
        }

        if (m_sdkPlayer != null) {
            stopVideo();
        }

        try {
            mController.hide(true);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        m_bStoped = true;

        // Once cleared, pullPlayable returns null until the next start completes.
        currentlyPlayingObject = null;

        hide();

        // onStop fires only if an item was playing, and byParental is passed through unchanged.
        if (mListener != null && playable != null) {
            mListener.onStop(playable, byParental);
        }
    }

    @Override
    public void pause() {
        try {
            // Pausing an ASSET saves its bookmark and notifies mListener; items of other types are
            // only paused.
            if (currentlyPlayingObject != null &&
                    currentlyPlayingObject.getType() == ItvObjectType.ASSET) {
                ItvLog.d(TAG, "Setting bookmark from pause()");
                Playable playable = pullPlayable();

                if (playable != null) {
                    mPlayerManager.setBookmark(playable.getPlayableId(), playable.getPosition());
                    mListener.onPause(playable);
                }
            }

            if (m_sdkPlayer != null) {
                m_sdkPlayer.pause();
            }

            m_bPaused = true;
        } catch (InstantiationException e) {
        }
    }

    @Override
    public void hide() {
        // Only the inflated layout is hidden; this method does not touch the SDK player.
        relativeParent.setVisibility(View.GONE);
    }

    @Override
    public void start() {
        // Resumes the existing player without creating a new one. Even with no player,
        // onStartPlayback is still reported when an item is set.
        if (m_sdkPlayer != null) {
            m_sdkPlayer.start();
        }

        Playable playable = pullPlayable();

        if (playable != null) {
            mListener.onStartPlayback(playable);
        }
    }

    @Override
    public void show() {
        relativeParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public boolean onBackPressed() throws InstantiationException {
        // Returns false in every case, leaving the back press to the caller.
        return false;
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    private void resizeSurface() {
        if (m_sdkPlayer != null) {
            // Uses mParent's current size, so the values are only meaningful once the parent has
            // been laid out; it is called on size change, on render start and through
            // resetSurface.
            m_sdkPlayer.setViewSize(mParent.getWidth(), mParent.getHeight());
            m_sdkPlayer.setVideoAspectRatio(m_nAspectRatio);
        }
    }

    /**
     * Width the video would have at the stored aspect ratio, derived from the video height. For
     * example, a height of 720 at 16:9 gives (int) (720 * 1.778) = 1280, and a height of 480 at
     * 4:3 gives (int) 640.32 = 640.
     */
    private int getCorrectedVideoWidth() {
        ItvLog.i(TAG, m_nAspectRatio.name() + " " + m_nAspectRatio.getValue());

        switch (m_nAspectRatio) {

            case VO_OSMP_RATIO_ORIGINAL:
            case VO_OSMP_RATIO_AUTO:
            case VO_OSMP_RATIO_00:
            case VO_OSMP_RATIO_MAX:
                // Ratios without a fixed shape keep the reported width.
                return m_nVideoWidth;

            case VO_OSMP_RATIO_169:
                return (int) (m_nVideoHeight * 1.778);

            case VO_OSMP_RATIO_43:
                return (int) (m_nVideoHeight * 1.334);

            case VO_OSMP_RATIO_2331:
                return (int) (m_nVideoHeight * 2.33);

            case VO_OSMP_RATIO_21:
                return 2 * m_nVideoHeight;

            case VO_OSMP_RATIO_11:
                return m_nVideoHeight;

            default:
                return m_nVideoWidth;
        }
    }

    public boolean isSeekable() {
        // Live streams count as not seekable; m_sdkPlayer must be non-null when this is called.
        return !m_sdkPlayer.isLiveStreaming();
    }

    protected RelativeLayout getParent() {
        return mParent;
    }

    protected PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    protected void ff() {
        // currentlyPlayingObject must be set; items that do not allow trick play ignore the jump.
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            // getPosition() is in seconds, getDuration() and goTo() use milliseconds
            if (getPosition() < getDuration() / 1000 - FAST_TIMESTEP) {
                // Jumps ahead only if more than FAST_TIMESTEP seconds remain. With a duration of
                // 3600000 ms, position 100 seeks to 280000 ms, while position 3500 stays where it
                // is because 3500 is not below 3420.
                goTo((getPosition() + FAST_TIMESTEP) * 1000);
            }
        }
    }

    protected void rew() {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            // Rewinds only after more than FAST_TIMESTEP seconds have played; position 200 seeks
            // to 20000 ms, while position 150 does nothing.
            if (getPosition() > FAST_TIMESTEP) {
                goTo((getPosition() - FAST_TIMESTEP) * 1000);
            }
        }
    }

    protected int getDuration() {
        // Milliseconds taken straight from the SDK, or 0 when there is no player.
        return m_sdkPlayer != null ? (int) m_sdkPlayer.getDuration() : 0;
    }

    protected int getPosition() {
        // Seconds, truncated and clamped at 0; for example, an SDK position of 12750 gives 12.
        return m_sdkPlayer != null ? Math.max(0, (int) (m_sdkPlayer.getPosition() / 1000)) : 0;
    }

    protected View getDropBox() {
        return mseToggle;
    }

    @Override
    public boolean isActive() {
        // True while a start is waiting for the surface or while a player exists; single taps are
        // ignored otherwise.
        return mStartRequested || m_sdkPlayer != null;
    }

    protected void goTo(int millis) {
        if (currentlyPlayingObject.isTrickplayAllowed()) {
            Playable playable = pullPlayable();

            if (playable != null) {
                // The direction compares the current position, converted from seconds, with the
                // target; moving from 30 s to 60000 ms counts as forward. The listener hears of
                // the seek before the SDK performs it.
                boolean forward = (playable.getPosition() * 1000) < millis;
                mListener.onSeek(playable, forward);

                m_sdkPlayer.setPosition(millis);
                mController.stopTimeUpdate();
            }
        }
    }

    private void initBufferringView() {
        // A 48 dp indeterminate spinner, centered and hidden until a start-buffer event.
        mBufferringParams = new RelativeLayout.LayoutParams(LayoutUtils.dpToPixels(48),
                LayoutUtils.dpToPixels(48));
        mBufferringParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        mBufferringView = new ProgressBar(mContext);
        mBufferringView.setIndeterminate(true);
        mBufferringView.setVisibility(View.GONE);

        relativeParent.addView(mBufferringView, mBufferringParams);
    }

    private void showBufferring() {
        mBufferringView.setVisibility(View.VISIBLE);
    }

    private void hideBufferring() {
        mBufferringView.setVisibility(View.GONE);
    }

    /**
     * Delays player creation until the surface exists. The wait runs off the UI thread, and player
     * setup runs back on it in onPostExecute.
     */
    private class WaitForSurfaceToInitPlayer extends AsyncTask<Playable, Void, Playable> {
        @Override
        protected void onPreExecute() {
            mStartRequested = true;
        }

        @Override
        protected Playable doInBackground(Playable... params) {
            // Polls every 100 ms with no time limit. The loop rereads the field, so it ends at the
            // first check after surfaceCreated has set it to true.
            while (!mSurfaceCreated) {
                synchronized (mSurfaceCreated) {
                    try {
                        ItvLog.i(TAG, "surface still not created, waiting");
                        mSurfaceCreated.wait(100);
                    } catch (InterruptedException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }
            }

            return params[0];
        }

        @Override
        protected void onPostExecute(Playable playable) {
            // Both calls use m_strVideoPath, which holds the URL from the most recent setItvObject
            // call.
            initPlayer(m_strVideoPath);
            playVideo(m_strVideoPath);

            // The stored item is a new ItvPlayableObject built from the task's argument and marked
            // with startPlayback; from here on, pullPlayable reads its position.
            currentlyPlayingObject = new ItvPlayableObject(playable);

            currentlyPlayingObject.startPlayback();
        }
    }

    private boolean isMseEnabled() {
        return mseToggle != null && mseFlipper != null;
    }

    /**
     * Adds play time to the provider while playback runs. Message 0 reschedules itself every
     * TICK_PERIOD until removeMessages(0) is called, either in stop(boolean) or before a new chain
     * starts on open.
     */
    private static class TrackingHandler extends Handler {
        private static int TICK_PERIOD = 5000;

        private TrackingDataManager.TrackingInfoProvider mProvider;

        private TrackingHandler(TrackingDataManager.TrackingInfoProvider provider) {
            mProvider = provider;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick adds 5000 / 1000 = 5 seconds, which matches the delay between
                    // ticks.
                    mProvider.addPlayTime(TICK_PERIOD  / 1000);
                    sendEmptyMessageDelayed(0, TICK_PERIOD);
                    break;
                default:
                    break;
            }
        }
    }

    public static void release() {
        // The stop and the view removal happen only while a player exists; tracking is released
        // and the instance cleared in every case.
        if (mInstance != null &&
                mInstance.m_sdkPlayer != null) {
            mInstance.stop();

            // Removes every child of the parent, not only this player's layout.
            mInstance.mParent.removeAllViews();
        }

        TrackingDataManager.release();

        mInstance = null;
    }

}
