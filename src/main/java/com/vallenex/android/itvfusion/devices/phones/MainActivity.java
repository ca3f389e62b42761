/*
 * Runs the phone user interface: a player area, a fragment area below it, two action bars and an
 * options menu for search, remote control, device choice, parental lock and logout. Start-up has
 * two phases: Initialize sets up data managers on a background thread, then InitCompleteRunnable
 * installs the main fragment on the UI thread and wires HlsPlayer to playerManager and
 * playerListener. Every play request goes through the startPlaybackOf overloads into the MSEBundle
 * variant. That variant either pushes the item to the companion device, or resolves it in the
 * background, checks parental permission and hands it to HlsPlayer. Companion-device commands
 * arrive through playerManager and are moved onto the main thread by PlayerHandler. Most methods
 * share currentPlayable, fragmentFullScreen, companionDevice, orientationDisabled and
 * startPlaybackLocked, and NFC beaming carries the current stream between phones.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SearchView;
import android.widget.Toast;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.EventFactory;
import com.vallenex.android.analytics.EventFactory.WrongParameterException;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.AnalyticsDataManager;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.EpgDataManager.EpgNotCollectedException;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.datamanagers.ParentalControlManager.Response;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.datamanagers.TrackingDataManager;
import com.vallenex.android.datamanagers.UsersDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvChannelObject;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.dataobjects.ItvRecordingObject;
import com.vallenex.android.devicemanagers.AnalyticsManager;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.interfaces.AnalyticsEventListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.MinervaActivity;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.fragments.DetailsFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MainFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.RemoteControlFragment;
import com.vallenex.android.itvfusion.devices.phones.fragments.SearchPhoneFragment;
import com.vallenex.android.itvfusion.devices.shared.CompanionScreenType;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.stb.ItvAndroidPhoneDevice;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.stb.ItvScreenDevice.ItvScreenCapability;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.visualon.OSMPUtils.voLog;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * This is the main activity for hosting the main menu {@link MainFragment}, the Remote and the Search.
 */
public class MainActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback, MinervaActivity {

    /**
     * Log tag for every log call in the activity and its inner classes, including the static
     * block, which runs before any instance exists.
     */
    private final static String TAG = MainActivity.class.getSimpleName();

    static {
        // Runs once, when the class is first initialized and before any onCreate. If the native
        // library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails.
        voLog.v(TAG, "Befor loadLibrary, libViewRightWebClient");
        System.loadLibrary("ViewRightWebClient");
        voLog.v(TAG, "After loadLibrary, libViewRightWebClient");

    }

    /**
     * Progress dialog shown by onCreate while Initialize runs. Only InitCompleteRunnable.run
     * dismisses it, so that runnable has to run once after every onCreate that reaches this point.
     */
    private ProgressDialog pd;

    /**
     * Created lazily in the first successful onResume and reused afterwards. It is enabled only
     * while the companion screen type is LOCAL, and onPause disables it.
     */
    private OrientationEventListener orientationListener;

    /**
     * Set in onCreateOptionsMenu and null before that. Several callers pass
     * menuHandle.findItem(...) straight on, so they require the options menu to exist already.
     */
    private Menu menuHandle;

    /**
     * The object now playing locally; it is set at the end of a successful start and cleared on
     * stop and finish. currentPlayableDetails is the object the parental check used: for a channel
     * the current program, otherwise the same object.
     */
    private ItvCommonObject currentPlayable;
    private ItvCommonObject currentPlayableDetails;

    /**
     * True when the fragment area fills the space between the two action bars and hides the
     * player; false when it sits below the player. InitCompleteRunnable starts it as true.
     */
    private boolean fragmentFullScreen;

    /**
     * False after onCreate and set to true at the end of every successful onResume. The
     * resume-only block therefore runs on the second and later resumes.
     */
    private boolean resumingFromPause;

    /**
     * emergencyRelease is set by release() and makes onDestroy skip releasing the managers.
     * orientationDisabled stops the orientation listener from forcing full screen; it is set
     * whenever code changes the layout mode and cleared when the device is physically turned
     * between portrait and landscape.
     */
    private boolean emergencyRelease;
    private boolean orientationDisabled;

    /**
     * Playback to restore later. onPause fills it from the player, and onNewIntent fills it from a
     * beamed NFC message. The resume-only block of onResume replays it at its stored position.
     */
    private ItvPlayableObject resumePlayable;


    /**
     * Created during field initialization, so the no-argument Handler binds to the looper of the
     * thread that builds the activity, the main thread. Messages posted from other threads are
     * therefore handled on the UI thread.
     */
    private PlayerHandler playerHandler = new PlayerHandler();

    /**
     * Where non-local play requests go. THIS_SCREEN means play on this phone and null means no
     * target; getCompanionScreenType derives its result from this field.
     */
    private ItvScreenDevice companionDevice;

    /**
     * This phone as an ItvScreenDevice. It is compared by reference against companionDevice, and
     * its name and identifier are filled in onResume and when the device menu opens. It is
     * replaced by null when FollowUpData reports no playback.
     */
    private ItvScreenDevice THIS_SCREEN = new ItvAndroidPhoneDevice() {

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public boolean supportsJSON() {
            return true;
        }

        @Override
        public ItvScreenCapability[] getCapability() {
            // Returns an empty array, so the local screen advertises no capability.
            return new ItvScreenCapability[0];
        }

    };

    /**
     * Captured the first time the search item is selected. The close listener of the search view
     * makes it visible again.
     */
    private MenuItem searchMenuItem;

    /**
     * Guard against overlapping starts. While one start request is resolving in the background,
     * further requests are dropped, not queued. It is cleared on the null-object path, on the
     * companion path and in onPostExecute.
     */
    private boolean startPlaybackLocked = false;

    private boolean searchDisplayed = false;

    /**
     * Second start-up phase, which must run on the UI thread after Initialize has finished its
     * background work. It is run by onPostExecute, or by onResume once initTaskCompleted is true.
     * Whichever caller runs it sets initializationComplete to null, so it runs only once.
     */
    private class InitCompleteRunnable implements Runnable {

        /**
         * Written on the background thread at the end of doInBackground and read by onResume on
         * the UI thread.
         */
        private boolean initTaskCompleted = false;

        @Override
        public void run() {

            // Closes the dialog opened in onCreate now that the managers exist.
            pd.dismiss();

            // The fragment starts by covering the player area; the player is paused and hidden
            // further down.
            fragmentFullScreen = true;

            // The main fragment is installed only when branding data exists, and it takes its
            // title from there. It replaces the holder content under the tag MAIN without a back
            // stack entry, so it is the root that back navigation returns to.
            if (BrandingDataManager.isInstantiated()) {
                try {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.main_fragment_holder, new MainFragment().setRoot(ItvEdgeManager.getInstance().getRootList())
                            .setActionBarTitle(BrandingDataManager.getInstance().getTitle()), "MAIN");

                    ft.commit();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

            // Layout that places the fragment between the player and the bottom bar. The shrink
            // animation applies it when it ends.
            restoreParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            restoreParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
            restoreParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);

            // The player is created only when FollowUpData allows playback. When it is absent, the
            // HlsPlayer calls below throw InstantiationException and are skipped.
            if (FollowUpData.getInstance().hasPlayback()) {
                HlsPlayer.createInstance(getContext(), ((RelativeLayout) findViewById(R.id.main_player_holder)));
            }

            try {
                // Both callbacks are wired before anything plays. The player is then paused and
                // hidden, because the fragment covers its area at start-up.
                HlsPlayer.getInstance().setFullScreenManager(playerManager);
                HlsPlayer.getInstance().setPlayerListener(playerListener);

                HlsPlayer.getInstance().pause();
                HlsPlayer.getInstance().hide();
            } catch (InstantiationException e) {
            }

            // A launching intent with NFC_URI and NFC_POSITION extras starts that stream here at
            // once. startLocally and force are both true, so the companion device and the same-URI
            // check are ignored.
            if (getIntent().getStringExtra("NFC_URI") != null) {
                resumePlayable = new ItvPlayableObject(getIntent().getStringExtra("NFC_URI"), Integer.valueOf(getIntent().getStringExtra("NFC_POSITION")).intValue());
                startPlaybackOf(resumePlayable, true, true, resumePlayable.getPosition());
            }

            // Multiscreen support creates StbManager if needed and starts it with the raw keystore
            // resource.
            if (FollowUpData.getInstance().hasMultiScreen()) {
                if (StbManager.getInstance() == null) {
                    StbManager.instantiate((ItvFusionApp) getApplication());
                }

                StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
            }

            // Start-up always ends with the parental lock on; lockParental also refreshes the lock
            // icon.
            lockParental(menuHandle.findItem(R.id.menu_unlock));
        }

    }

    /**
     * First start-up phase. onPreExecute, on the UI thread, creates the second-phase runnable and
     * takes the wake lock. doInBackground does the network set-up, and onPostExecute releases the
     * wake lock and may run the second phase.
     */
    private class Initialize extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            initializationComplete = new InitCompleteRunnable();

            ((ItvFusionApp) getApplication()).acquireWakeLock();

        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // If the edge data managers fail, release() logs the user out and finishes the
                // activity. The remaining steps of this method still run.
                ItvEdgeManager.getInstance().instantiateEdgeDataManagers();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
                release();
            }

            try {
                // Accounts are fetched using the device MAC address and stored. UsersDataManager
                // is released right after storing them.
                UsersDataManager.getInstance().retrieveAndStoreAccounts(ItvEdgeManager.getInstance().getDeviceDate().getMacAddress());
                UsersDataManager.release();
            } catch (InstantiationException e) {
                ItvLog.e(TAG, "InstantiationException!");
            }

            // Recordings support depends on the FollowUpData flag; a failure is logged and
            // start-up goes on.
            if (FollowUpData.getInstance().hasRS()) {
                try {
                    RecordingsDataManager.instantiate((ItvFusionApp) getApplication());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }

            }

            if (FollowUpData.getInstance().hasAnalytics()) {
                try {
                    // Analytics uses the configured analytics system and the raw keystore; JSON
                    // and instantiation failures are only logged.
                    AnalyticsManager.instantiate(getContext(), FollowUpData.getInstance().analyticsSystem, R.raw.edgekeystore);
                } catch (JSONException e) {
                    ItvLog.w(TAG, "Analytics: " + e.toString());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, "Analytics: " + e.toString());
                }
            }

            // Queues the LOGIN event; if AnalyticsDataManager is missing, the listener only logs.
            analytics.onLogin();

            // Tells onResume that the second phase may run there if onPostExecute did not run it.
            initializationComplete.initTaskCompleted = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void hasVod) {
            // The second phase runs here only if it is still pending and releaseWakeLock returns
            // true. Otherwise the next onResume picks it up through initTaskCompleted.
            if (initializationComplete != null && ((ItvFusionApp) getApplication()).releaseWakeLock()) {
                initializationComplete.run();
                initializationComplete = null;
            }
        }

    }

    /**
     * Moves player commands onto the UI thread; the message codes are the constants below. For
     * START_PLAYBACK, arg1 is the command id and arg2 is the start position.
     */
    private class PlayerHandler extends Handler {

        /**
         * Ids of recent START_PLAYBACK commands; an INVALIDATE_ID message removes each one 5000 ms
         * after it was added.
         */
        private ArrayList<Integer> commandList = new ArrayList<Integer>();

        public final int START_PLAYBACK = 0;
        public final int STOP_PLAYBACK = 1;
        public final int INVALIDATE_ID = 2;
        public final int SEND_START_PLAY_EVENT = 3;
        public final int SEND_STOP_PLAY_EVENT = 4;
        public final int NOTIFY_MSE_COMMAND_STATUS = 5;

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
            case START_PLAYBACK:
                // A bundle pushed from a companion device starts locally and forced, and its
                // command id is passed on so a status reply can go back to that device. A plain
                // object starts with startLocally false, so it may be sent on to the companion.
                if (msg.obj instanceof MSEBundle) {
                    ItvLog.i(TAG, "Starting playback from MSE device " + ((MSEBundle) msg.obj).device.toString() + " for command " + msg.arg1);
                    startPlaybackOf(((MSEBundle) msg.obj), true, true, msg.arg2, Integer.valueOf(msg.arg1));
                } else if (msg.obj instanceof ItvCommonObject) {
                    startPlaybackOf(((ItvCommonObject) msg.obj), false, true, msg.arg2);
                }

                // Example: command 7 is added at time 0, and the INVALIDATE_ID message for 7
                // removes it at 5000 ms.
                commandList.add(msg.arg1);
                sendMessageDelayed(obtainMessage(INVALIDATE_ID, msg.arg1, 0), 5000);
                break;
            // Stops and hides the player, clears currentPlayable, then tells the current fragment
            // that playback is now null.
            case STOP_PLAYBACK:
                try {

                    if (HlsPlayer.isInstantiated()) {
                        HlsPlayer.getInstance().stop(false);
                        HlsPlayer.getInstance().hide();

                        currentPlayable = null;

                        if (getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null) {
                            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyPlaybackChanged(currentPlayable);
                        }
                    }

                } catch (InstantiationException e) {

                }
                break;
            case INVALIDATE_ID:
                // Integer.valueOf selects ArrayList.remove(Object), which removes the first
                // element equal to the id. remove(int) would treat the id as an index.
                commandList.remove(Integer.valueOf(msg.arg1));
                break;
            case SEND_START_PLAY_EVENT:
                // Usually arrives after the delay set in onStartPlayback, unless a stop removed it
                // first.
                analytics.onStartPlayback((Playable) msg.obj);
                break;
            case SEND_STOP_PLAY_EVENT:
                // arg1 0 means playback finished (onFinish sends 0); 1 means it was stopped or
                // failed.
                analytics.onStopPlayback((Playable) msg.obj, msg.arg1 == 0 ? true : false);
                break;
            case NOTIFY_MSE_COMMAND_STATUS:
                // The text was prepared in onNotificationReceived with the device name already
                // inserted.
                showMseCommandStatus((String) msg.obj);
                break;
            default:
                break;
            }
        }

    }

    /**
     * The pending second start-up phase; null before Initialize.onPreExecute and after it has run.
     */
    private InitCompleteRunnable initializationComplete;

    /**
     * Null until InitCompleteRunnable sets it. expandFragment copies the holder's current params
     * if it is still null, and shrinkListener applies it at the end of the animation.
     */
    private RelativeLayout.LayoutParams restoreParams;

    /**
     * Given to HlsPlayer for full-screen control and to StbManager for companion commands. It
     * covers layout, status bar, push, pull, stop, status notifications and bookmarks.
     */
    private PlayerManager playerManager = new PlayerManager() {

        // The player holder's original layout params, captured on the first full-screen entry and
        // put back by restoreSize.
        RelativeLayout.LayoutParams playerLayoutParams = null;

        @Override
        public void goFullScreen() throws InstantiationException {

            // Throws when there is no player. It returns silently when nothing is active, so full
            // screen is only entered during playback.
            if (!HlsPlayer.isInstantiated()) {
                throw new InstantiationException("HlsPlayer is not instantiated");
            }

            if (!HlsPlayer.getInstance().isActive()) {
                return;
            }

            // Stops the orientation listener from calling this again until the phone is physically
            // rotated out of landscape and back.
            orientationDisabled = true;
            // INVISIBLE is used, not GONE, because isFullScreen tests for exactly INVISIBLE; the
            // fragment holder's visibility is the stored full-screen state.
            findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);

            findViewById(R.id.main_action_bar).setVisibility(View.GONE);
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.GONE);

            if (playerLayoutParams == null) {
                playerLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_player_holder).getLayoutParams();
            }

            // Forces landscape regardless of how the phone is held.
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // The player is shown only when no parental overlay is in the holder, so blocked
            // content stays covered.
            if (findViewById(R.id.parental_alert_view) == null) {

                HlsPlayer.getInstance().show();

            }

            // The holder now fills the whole parent.
            findViewById(R.id.main_player_holder).setLayoutParams(
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // The surface reset is posted so that it runs after the layout pass has applied the
            // new size.
            findViewById(R.id.main_player_holder).post(new Runnable() {

                @Override
                public void run() {

                    try {
                        HlsPlayer.getInstance().resetSurface();
                    } catch (InstantiationException e) {
                    }
                }
            });

            // Low-profile mode dims the system bars; isStatusBarHidden compares against exactly
            // this flag.
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            getActionBar().hide();
        }

        // Same steps as goFullScreen but in reverse landscape. It has no active-playback check,
        // keeps the action bars visible and shows the player even when a parental overlay is
        // present.
        public void goReverseFullScreen() throws InstantiationException {

            orientationDisabled = true;
            findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);

            findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
            findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);

            if (playerLayoutParams == null) {
                playerLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_player_holder).getLayoutParams();
            }

            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);

            HlsPlayer.getInstance().show();

            ((FrameLayout) findViewById(R.id.main_player_holder)).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));

            findViewById(R.id.main_player_holder).post(new Runnable() {

                @Override
                public void run() {

                    try {
                        HlsPlayer.getInstance().resetSurface();
                    } catch (InstantiationException e) {
                    }
                }
            });

            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

            getActionBar().hide();
        }

        @Override
        public void restoreSize() throws InstantiationException {

            // Returns to portrait. Making the fragment holder visible again ends the full-screen
            // state that isFullScreen reports.
            orientationDisabled = true;
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            findViewById(R.id.main_fragment_holder).setVisibility(View.VISIBLE);
            findViewById(R.id.main_details).setVisibility(View.VISIBLE);
            findViewById(R.id.main_action_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.main_action_bar_bottom).setVisibility(View.VISIBLE);

            // Null when full screen was never entered; the holder then keeps its current params.
            if(playerLayoutParams != null) {
            	findViewById(R.id.main_player_holder).setLayoutParams(playerLayoutParams);
            }

            findViewById(R.id.main_player_holder).post(new Runnable() {

                @Override
                public void run() {

                    try {
                        HlsPlayer.getInstance().resetSurface();
                    } catch (InstantiationException e) {
                    }
                }
            });
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            getActionBar().show();

            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyLayoutChanged(fragmentFullScreen);

            // In the fragment-full-screen layout the player area is covered, so leaving player
            // full screen stops any active playback and hides the player.
            if (fragmentFullScreen) {
                if (HlsPlayer.getInstance().isActive()) {
                    HlsPlayer.getInstance().stop(false);
                }
                HlsPlayer.getInstance().hide();
            }

        }

        @Override
        public boolean isFullScreen() {
            // True only between goFullScreen or goReverseFullScreen and the next restoreSize.
            return findViewById(R.id.main_fragment_holder).getVisibility() == View.INVISIBLE;
        }

        @Override
        public void showStatusBar() {
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        @Override
        public void hideStatusBar() {
            findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        @Override
        public boolean isStatusBarHidden() {
            return findViewById(R.id.main_player_holder).getSystemUiVisibility() == View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        @Override
        public void lockBrightness(boolean lock) {
        }

        // Called when a companion device pushes a stream. It builds an object that holds only the
        // URI and posts START_PLAYBACK with cmdId as arg1 and position as arg2. It returns false
        // at once; the outcome is reported later through sendStatusUpdate.
        @Override
        public boolean pushContent(ItvScreenDevice device, int cmdId, String uri, int position) {

            ItvLog.d(TAG, uri);
            ItvLog.d(TAG, String.valueOf(position));
            ItvCommonObject receivedContent = new ItvCommonObject();
            receivedContent.setUri(uri);
            MSEBundle bundle = new MSEBundle();
            bundle.playable = receivedContent;
            bundle.device = device;
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.START_PLAYBACK, cmdId, position, bundle));
            return false;
        }

        @Override
        public Playable pullContent() throws InstantiationException {

            return HlsPlayer.getInstance().pullPlayable();

        }

        @Override
        public void stopPlayback(int cmdId) {
            // Posted to the handler so the player is only touched on the main thread.
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.STOP_PLAYBACK, cmdId, 0));
        }

        @Override
        public void onNotificationReceived(ItvScreenDevice device, int cmdId, PlayStatus status) {

            ItvLog.d(TAG, "Notification received from " + device.getName() + " result " + status.toString());

            String message = null;

            // Maps a failure status reported by a device to a user message. Statuses not listed
            // leave message null, and nothing is shown.
            switch (status) {
                case STANDBY:
                    message = getString(R.string.push_failed_standby);
                    break;
                case PARENTAL:
                    message = getString(R.string.push_failed_parental);
                    break;
                case NOT_PURCHASED:
                    message = getString(R.string.push_failed_not_purchased);
                    break;
                case RESTRICTED:
                    message = getString(R.string.push_failed_legal);
                    break;
                case NO_CONTENT:
                    message = getString(R.string.pull_failed_no_content);
                    break;
                case CANNOT_EXECUTE:
                    message = getString(R.string.push_failed_device_busy);
                    break;
                case REQUEST_REJECTED:
                    message = getString(R.string.command_failed_rejected);
                    break;
                case TECHNICALLY_UNPLAYABLE:
                    message = getString(R.string.push_failed_technically_unplayable);
                    break;
                case UNKNOWN_ERROR:
                    message = getString(R.string.command_failed_unknown);
                    break;
                default:
                    break;
            }

            // The ##STB_NAME## placeholder is replaced with the device name. A device without a
            // name produces no toast.
            if (message != null && device.getName() != null) {
                playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.NOTIFY_MSE_COMMAND_STATUS, message.replace("##STB_NAME##", device.getName())));
            }

        }

        @Override
        public void setBookmark(int playableId, final int position) {

            ItvLog.d(TAG, "Setting bookmark... ID: " + playableId + " Position: " + position);

            // Runs the edge call on a background thread with params[0] as id and params[1] as
            // position. Any exception is logged.
            new AsyncTask<Integer, Void, Void>() {

                @Override
                protected Void doInBackground(Integer... params) {

                    try {
                        ItvEdgeManager.getInstance().setBookmark(params[0], params[1]);

                        ItvLog.d(TAG, "Setting bookmark succeded");
                    } catch (Exception e) {
                        ItvLog.w(TAG, "Setting bookmark failed");
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void param) {
                    // Refreshes the current fragment only while its holder is visible, that is,
                    // when the player is not full screen.
                    if (findViewById(R.id.main_fragment_holder).getVisibility() == FrameLayout.VISIBLE) {
                        ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyPlayableUpdated();
                    }
                };

            }.execute(playableId, position);

        }

    };

    /**
     * Registered with StbManager in onResume. Added screens are ignored. Removing the current
     * companion is posted to the main thread, shows a toast and falls back to the local screen.
     */
    private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {

        @Override
        public void itvScreenAdded(ItvScreenDevice device) {
        }

        @Override
        public void itvScreenRemoved(final ItvScreenDevice device) {

            playerHandler.post(new Runnable() {

                @Override
                public void run() {

                    if (device.equals(companionDevice)) {
                        showCompanionDeviceUnavailable();
                    }

                }
            });
        }

    };

    /**
     * Each message (what 0) carries the object whose parental permission must be checked again
     * when a time window ends. Handling it restarts playback locally, which repeats the permission
     * check. startPlaybackOf and onPause clear pending messages.
     */
    private Handler parentalControlScheduler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            startPlaybackOf((ItvCommonObject) msg.obj, true);
        }
    };

    /**
     * Player callbacks. Each one ignores a null playable, which startPlaybackOf relies on when it
     * calls onError(null).
     */
    private PlayerListener playerListener = new PlayerListener() {

        @Override
        public void onError(Playable playable) {

            if (playable == null) {
                return;
            }

            // Removing the pending start event first means playback that fails before the delay
            // never reports a start. The analytics listener then also drops the matching stop.
            playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 1, 0, playable));

            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise, so the dialog and layout changes happen on the UI thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    try {
                        HlsPlayer.getInstance().stop();
                        if (playerManager.isFullScreen()) {
                            playerManager.restoreSize();
                        }
                    } catch (InstantiationException e) {
                    }

                    AlertDialog error = new AlertDialog.Builder(getContext()).create();
                    error.setTitle(null);
                    error.setMessage(getContext().getResources().getString(R.string.playback_error));
                    // The OK button restores normal size again if the player is still full screen
                    // when the dialog is closed.
                    error.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                if (playerManager.isFullScreen()) {
                                    playerManager.restoreSize();
                                }
                            } catch (InstantiationException e) {
                            }
                            dialog.dismiss();
                        }
                    });
                    error.show();
                }
            });
        }

        @Override
        public void onFinish(Playable playable) {

            if (playable == null) {
                return;
            }

            playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
            // arg1 0 marks the stop as a finished playback.
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 0, 0, playable));

            try {
                if (playerManager != null) {
                    // Resets the bookmark to 0, so the next play of this item starts from the
                    // beginning.
                    playerManager.setBookmark(playable.getPlayableId(), 0);
                    if (playerManager.isFullScreen()) {
                        playerManager.restoreSize();
                    }
                }
            } catch (InstantiationException e) {
            }

            currentPlayable = null;

            try {
                if (playable.getType() == ItvObjectType.ASSET) {
                    // For assets, the last-seen recommendation is stored only if the position
                    // passed the threshold checked in showRecommendations.
                    showRecommendations(new ItvPlayableObject(playable));
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        @Override
        public void onStop(Playable playable, boolean byParentalControl) {

            if (playable == null) {
                return;
            }

            playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
            playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 1, 0, playable));

            // A parental stop leaves currentPlayable and the layout as they are. Any other stop
            // clears currentPlayable, restores size, expands the fragment over the player and
            // tells the fragment that playback ended.
            if (!byParentalControl) {

                currentPlayable = null;

                try {
                    playerManager.restoreSize();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }

                setInstantFullscreen();

                if (getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null) {
                    ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyPlaybackChanged(currentPlayable);
                }
            }

            try {
                if (playable.getType() == ItvObjectType.ASSET) {
                    showRecommendations(new ItvPlayableObject(playable));
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, e.toString());
            }
        }

        @Override
        public void onStartPlayback(Playable playable) {

            if (playable == null) {
                return;
            }

            ItvLog.d(TAG, "Listener notified of Start at " + playable.getPosition());

            // Live channels are reported to analytics only after 30 seconds of watching
            int analyticsDelay = 0;
            if (playable.getType() == ItvObjectType.TV_CHANNEL) {
                analyticsDelay = 30000;
            }

            // Each start replaces any pending start event. Example: tune to channel A at 0 s and
            // to B at 10 s; A's event is removed and B's fires at 40 s.
            playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
            playerHandler.sendMessageDelayed(playerHandler.obtainMessage(playerHandler.SEND_START_PLAY_EVENT, playable), analyticsDelay);

            try {
                // The fragment is told which object is current; when no fragment is attached, the
                // exception is ignored.
                getCurrentFragment().notifyPlaybackChanged(currentPlayable);
            } catch (FragmentDetachedException e) {
            }
        }

        @Override
        public void onPause(Playable playback) {
            if (playback != null) {
                ItvLog.d(TAG, "Listener notified of Pause at " + playback.getPosition());
                // Trickplay type 4 is sent for a pause; onSeek sends 1 for fast-forward and 2
                // otherwise.
                analytics.onTrickplay(playback, 4);
            }
        }

        @Override
        public void onSeek(Playable playback, boolean ff) {
            if (playback != null) {
                ItvLog.d(TAG, "Listener notified of Seek at " + playback.getPosition());
                analytics.onTrickplay(playback, ff ? 1 : 2);
            }
        }

        @Override
        public void onGesture(int gesture) {

            try {
                // Gestures switch channels only while a live channel plays full screen.
                if (playerManager.isFullScreen() && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {

                    int currentChannel = EpgDataManager.getInstance().findChannel(currentPlayable);

                    // Code 33 tunes to the next playable channel and 130 to the previous one;
                    // other codes are ignored.
                    switch (gesture) {
                        case 33:
                            tuneToChannel(EpgDataManager.getInstance().getNextPlayableChannel(currentChannel, true));
                            break;
                        case 130:
                            tuneToChannel(EpgDataManager.getInstance().getPrevPlayableChannel(currentChannel, true));
                            break;
                        default:
                            break;
                    }
                }
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

    };

    /**
     * NFC foreground-dispatch settings; built in onCreate, enabled in onResume and disabled in
     * onPause.
     */
    private IntentFilter[] intentFiltersArray;

    private PendingIntent pendingIntent;

    private NfcAdapter mAdapter;

    private SearchView searchView;

    private String[][] techListsArray;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Whether or not the checks below pass, super.onCreate must run first.
        super.onCreate(savedInstanceState);

        emergencyRelease = false;

        // Without the edge and branding singletons, the activity logs out through release() and
        // finishes without building its UI.
        if (!ItvEdgeManager.isInstantiated() || !BrandingDataManager.isInstantiated()) {
            release();
        }
        else {

            RecordingsDataManager.isInstantiated();

            ItvLog.d(TAG, getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_width) + ":" +
                    getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height));

            // The activity starts in portrait; only the full-screen methods switch to landscape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            setContentView(R.layout.main);

            resumingFromPause = false;

            getActionBar().setDisplayShowHomeEnabled(false);

            //Hide the status bar at the top
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // The recommendations manager gets localized titles and is created only when the
            // feature is enabled.
            if (FollowUpData.getInstance().hasRecommendations()) {
                try {
                    RecommendationsDataManager.instantiate(getString(R.string.recommendations_title), getString(R.string.recommendation_for_last_seen), (ItvFusionApp) getApplication());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

            if (FollowUpData.getInstance().hasAnalytics()) {
                AnalyticsManager.startWorkerThread();
            }

            // Stays up until InitCompleteRunnable dismisses it.
            pd = ProgressDialog.show(this, "", getApplicationContext().getText(R.string.initializing), false);

            chacheFragmentLayout();

            mAdapter = NfcAdapter.getDefaultAdapter(this);
            // FLAG_ACTIVITY_SINGLE_TOP delivers a matching NFC intent to this running instance
            // through onNewIntent instead of creating a new activity.
            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // Matches the MIME type that createNdefMessage writes, so only this app's beamed
                // messages are dispatched here.
                ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
            } catch (MalformedMimeTypeException e) {
                ItvLog.w(TAG, e.toString());
            }
            intentFiltersArray = new IntentFilter[]{ndef};
            techListsArray = new String[][]{new String[]{NfcF.class.getName()}};

            if (mAdapter != null) {
                // Registers createNdefMessage as the source of the message sent when this phone
                // beams.
                mAdapter.setNdefPushMessageCallback(this, this);
            }

            // The search view is built before Initialize runs; building it also creates
            // SearchDataManager.
            initSearchView();

            // Initialize managers asynchronously

            new Initialize().execute();

        }

    }

    /**
     * Clears the LOGGED_IN flag in the preferences named after Login and marks the activity so
     * onDestroy skips manager release. It then starts the component registered under the action
     * package + ".Initializer" and finishes.
     */
    public void release() {

        ItvLog.w(TAG, "ItvEdgeManager has died");

        SharedPreferences.Editor prefsEditor = getSharedPreferences(Login.class.getName(), Context.MODE_PRIVATE).edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        prefsEditor.commit();

        emergencyRelease = true;

        String initializerClassName = getPackageName() + ".Initializer";

        ItvLog.d(TAG, initializerClassName);

        Intent intent = new Intent(initializerClassName);
        intent.putExtra("LOGGED_IN", false);
        startActivity(intent);
        finish();

        ItvLog.w(TAG, "Emergency release");

    }

    @Override
    public void onResume() {
        ItvLog.d(TAG, "onResume() called");

        super.onResume();

        ItvLog.d(TAG, "super.onResume() passed");

        // Covers the case where the background work finished but onPostExecute did not run the
        // second phase.
        if (initializationComplete != null && initializationComplete.initTaskCompleted) {
            //Already Initialized!
            initializationComplete.run();
            initializationComplete = null;
        }

        if (AnalyticsManager.isInstantiated()) {
            try {
                AnalyticsManager.resume();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        // Recreates StbManager, which onPause releases.
        if (FollowUpData.getInstance().hasMultiScreen()) {

            if (StbManager.getInstance() == null) {
                StbManager.instantiate((ItvFusionApp) getApplication());
            }

        }

        if (ItvEdgeManager.isInstantiated() && BrandingDataManager.isInstantiated()) {

            // LayoutUtils is initialized again on every resume with the current display metrics
            // and the tablet flag.
            LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));

            if (orientationListener == null) {
                // Angles run from 0 to 359. Landscape is 241–299, exclusive bounds. Portrait is
                // above 320 or below 220; that also covers ORIENTATION_UNKNOWN, which is -1.
                // Angles 220–240 and 300–320 change nothing. Nothing happens while currentPlayable
                // is null.
                orientationListener = new OrientationEventListener(this) {

                    private boolean lastOrientationLandscape;

                    @Override
                    public void onOrientationChanged(int orientation) {

                        if (currentPlayable != null && orientation < 300 && orientation > 240) {

                            try {
                                // Full screen is tried before orientationDisabled is cleared. The
                                // first landscape reading after a code-driven layout change only
                                // re-arms the listener, and a later reading in the band enters
                                // full screen.
                                if (!playerManager.isFullScreen() && !orientationDisabled) {
                                    playerManager.goFullScreen();
                                }
                            } catch (InstantiationException e) {
                            }

                            if (!lastOrientationLandscape) {

                                orientationDisabled = false;

                            }

                            lastOrientationLandscape = true;

                        } else if (currentPlayable != null && (orientation > 320 || orientation < 220)) {

                            if (lastOrientationLandscape) {

                                orientationDisabled = false;

                            }

                            lastOrientationLandscape = false;

                        }

                    }
                };
            }

            // Automatic full screen on rotation is active only when playback stays on this phone.
            if (getCompanionScreenType() == CompanionScreenType.LOCAL) {
                if (orientationListener != null) {
                    orientationDisabled = false;
                    orientationListener.enable();
                }
            } else {
                if (orientationListener != null) {
                    orientationDisabled = true;
                    orientationListener.disable();
                }
            }

            if (mAdapter != null) {
                mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
            }

            // Every resume renames the local screen and makes it the companion device again,
            // replacing any previously chosen device. Without playback support the companion
            // becomes null.
            if (FollowUpData.getInstance().hasPlayback()) {
                THIS_SCREEN.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
                THIS_SCREEN.setIdentifier(FollowUpData.getInstance().deviceId);
            } else {
                THIS_SCREEN = null;
            }

            setCompanionDevice(THIS_SCREEN);

            if (StbManager.getInstance() != null) {
                // Routes StbManager commands and screen changes to this activity.
                StbManager.getInstance().setPlayerCommunicator(playerManager);
                StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
            }

            try {
                if (RecommendationsDataManager.isInstantiated()) {
                    RecommendationsDataManager.getInstance().initializeLastSeenAsset(this);
                }
            } catch (InstantiationException e) {
            }

            // Runs only on resumes after the first successful one: it locks parental control if it
            // was unlocked, resumes recordings, restarts StbManager and replays what onPause
            // saved.
            if (resumingFromPause) {

                if (!ParentalControlManager.getInstance().isLocked()) {
                    lockParental(menuHandle.findItem(R.id.menu_unlock));
                }

                try {
                    RecordingsDataManager.resume();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }

                if (FollowUpData.getInstance().hasMultiScreen()) {
                    StbManager.getInstance().start(this, R.raw.edgekeystore);
                }

                if (resumePlayable != null) {

                    startPlaybackOf(resumePlayable, true, true, resumePlayable.getPosition());

                }
            }

            // Tracking needs the player's tracking provider, so it is created only once the player
            // exists. After onPause released it, it is created again here.
            if (!TrackingDataManager.isInstantiated() && HlsPlayer.isInstantiated()) {
                try {
                    TrackingDataManager.instantiate(this, FollowUpData.getInstance().trackingData, HlsPlayer.getInstance().getTrackingProvider(), (ItvFusionApp) getApplication());
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }

            // Any later resume counts as a resume from pause.
            resumingFromPause = true;
        } else {
            release();
        }

    }


    @Override
    public void onRestart() {
        super.onRestart();
        // If the edge manager died while the activity was stopped, the user is logged out.
        if (!ItvEdgeManager.isInstantiated()) {
            release();
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        ItvLog.d(TAG, intent.toString());

        // Expects the layout written by createNdefMessage in its first message: record 0 "true" or
        // "false", record 1 customer id, record 2 URI, record 3 position. Messages with fewer than
        // four records are ignored.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
            return;
        }

        NdefMessage msg = (NdefMessage) rawMsgs[0];

        NdefRecord[] records = msg.getRecords();

        if (records == null || records.length < 4) {
            return;
        }

        // Boolean.valueOf is true only for "true", ignoring case; any other payload counts as no
        // playback.
        boolean hasPlayback = Boolean.valueOf(new String(records[0].getPayload()));

        // Only playback beamed by the same customer is accepted. It is stored, not started;
        // onPause runs before this method and onResume after it, and onResume replays
        // resumePlayable.
        if (hasPlayback && new String(records[1].getPayload()).equals(FollowUpData.getInstance().customerId)) {
            try {
                // If the position fails to parse, resumePlayable keeps the value onPause stored.
                resumePlayable = new ItvPlayableObject(new String(records[2].getPayload()), Integer.valueOf(new String(records[3].getPayload())).intValue());
            } catch (NumberFormatException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {

        Playable playback;

        boolean hasPlayback;
        String uri;
        String position;
        String customerId;

        // Any failure here, including having no player, falls back to placeholders with
        // hasPlayback false. The receiving phone ignores those because of record 0.
        try {
            playback = playerManager.pullContent();
            uri = playback.getUri();
            position = String.valueOf(playback.getPosition());
            customerId = FollowUpData.getInstance().customerId;
            hasPlayback = true;
        } catch (Exception e) {
            hasPlayback = false;
            uri = "NULL";
            position = "0";
            customerId = "NO_CUSTOMER";
            ItvLog.i(TAG, "No playable for NFC");
        }

        // Record order must match what onNewIntent reads. The final Android application record
        // makes the receiving device open this package.
        NdefMessage msg = new NdefMessage(new NdefRecord[]{
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", String.valueOf(hasPlayback).getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", customerId.getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", uri.getBytes()),
                createMimeRecord("application/com.vallenex.android.itvfusion.devices", position.getBytes()),
                NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")});
        return msg;
    }

    public NdefRecord createMimeRecord(String mimeType, byte[] payload) {
        // A MIME media record: ASCII type bytes, an empty id and the given payload.
        byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], payload);
    }

    public void setNavigationUpEnabled(String title) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(title);
    }

    public void setNavigationUpDisabled() {
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setTitle(R.string.app_name);
    }

    private Context getContext() {
        return this;
    }


    private ItvPlayableObject currentAssetPlayable;

    public ItvPlayableObject getCurrentAssetPlayable() {
        // Refreshes currentAssetPlayable from the player. It changes only when showRecommendations
        // accepts the playable, so the previous value, which may be null, can come back.
        try {
            showRecommendations(HlsPlayer.getInstance().pullPlayable());
        } catch (InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        }

        return currentAssetPlayable;
    }

    private void showRecommendations(ItvPlayableObject playable) throws InstantiationException {
        // The threshold is multiplied by 60 before the comparison. With a threshold of 5 the
        // position must exceed 300; 300 itself does not qualify.
        if (playable != null && playable.getType() == ItvObjectType.ASSET
                && playable.getPosition() > RecommendationsDataManager.getInstance().getTimeThreshold() * 60) {

            currentAssetPlayable = playable;

            // The title and id are saved to default shared preferences under the LAST_SEEN_ASSET
            // keys.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();

            editor.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
            editor.putInt("LAST_SEEN_ASSET_ID", currentAssetPlayable.getPlayableId());

            editor.commit();
        }
    }

    private void showMseCommandStatus(String status) {
        Toast.makeText(getContext(), status, Toast.LENGTH_SHORT).show();
    }

    /**
     * Defaults: not local, so the item may go to the companion device.
     */
    public void startPlaybackOf(ItvCommonObject playable) {
        startPlaybackOf(playable, false);
    }

    public void startPlaybackOf(ItvCommonObject playable, boolean startLocally) {
        startPlaybackOf(playable, startLocally, false);
    }

    /**
     * Defaults the start position to 0, which the background step applies to the object.
     */
    public void startPlaybackOf(ItvCommonObject playable, boolean startLocally, boolean forceStartPlayback) {
        startPlaybackOf(playable, startLocally, forceStartPlayback, 0);
    }

    public void startPlaybackOf(ItvCommonObject playable, boolean startLocally, boolean forcePlayback, int position) {
    	// Wraps the object in a bundle with no device and no command id, so no status is ever sent
    	// back for these calls.
    	MSEBundle bundle = new MSEBundle();
    	bundle.playable = playable;
		startPlaybackOf(bundle, startLocally, forcePlayback, position, null);
    }
    

    /**
     * A play request plus the device that sent it. The device is non-null only for companion
     * pushes, which expect status replies.
     */
    private class MSEBundle {
        private ItvCommonObject playable;
        private ItvScreenDevice device;
    }

    public void startPlaybackOf(final MSEBundle bundle, boolean startLocally, boolean forcePlayback, int position, Integer commandId) {

        ItvLog.d(TAG, "Starting payback of " + bundle.playable);
        
        // Requests that arrive while another start is resolving are dropped.
        if (startPlaybackLocked) {
            return;
        }

        startPlaybackLocked = true;

        ItvCommonObject playable = bundle.playable;
        
        if (playable == null) {

            // onError ignores null, so this call has no effect on the player. Only a device push
            // gets the -1 status reply.
            playerListener.onError(null);

            if (bundle.device != null && commandId != null) {
                StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId.intValue());
            }

            startPlaybackLocked = false;

            return;
        }

        // A request that is not local while the companion is not this phone is sent to the
        // companion instead of playing here.
        if (!startLocally && companionDevice != THIS_SCREEN) {

            final Runnable sendToCompanion = new Runnable() {

                @Override
                public void run() {
                    // Pushes only the URI, with the third argument -1.
                    StbManager.getInstance().sendPushCommand(companionDevice, bundle.playable.getUri(), -1);
                }
            };

            if (bundle.playable.getType() == ItvObjectType.TV_CHANNEL) {
                try {
                    // For a channel, permission comes from the program scheduled now. If it is
                    // refused, an unlock dialog is posted and the push happens only after a
                    // correct password.
                    if (ParentalControlManager.getInstance().getPermissions(EpgDataManager.getInstance().getCurrentScheduledProgram(bundle.playable)).isAllowed()) {
                        sendToCompanion.run();
                    } else {
                        ItvLog.d(TAG, "sending restricted programs is not allowed");

                        playerHandler.post(new Runnable() {

                            @Override
                            public void run() {

                                showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);

                            }
                        });
                    }
                } catch (EpgNotCollectedException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            } else {

                // Non-channel items use their own restricted flag instead of EPG data.
                if (!bundle.playable.isRestricted()) {
                    sendToCompanion.run();
                } else {
                    playerHandler.post(new Runnable() {

                        @Override
                        public void run() {

                            showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);

                        }
                    });
                }
            }

            // Pushing does not wait for an answer, so the guard is released here.
            startPlaybackLocked = false;

            return;
        }

        boolean parentalHasBeenOn = false;

        // A parental overlay in the player is removed. Its presence forces a restart even for the
        // same URI, so content that was blocked starts again.
        if (findViewById(R.id.parental_alert_view) != null) {
            ((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
            parentalHasBeenOn = true;
        }

        final boolean forceStartPlayback = forcePlayback || parentalHasBeenOn;

        // Any pending parental re-check is dropped; a new one may be scheduled once the object is
        // resolved.
        parentalControlScheduler.removeMessages(0);

        // The result is the parental-info object; playbackInfoCarrier stores the object to play. A
        // lookup through AbsDataManager may hit the network, so this runs off the UI thread.
        new AsyncTask<ItvCommonObject, Void, ItvCommonObject>() {

            private ItvCommonObject playbackInfoCarrier = null;

            @Override
            protected ItvCommonObject doInBackground(ItvCommonObject... params) {

            	try {
	                ItvCommonObject parentalInfoCarrier;
	
	                // Recordings carry their own parental data. Other objects are resolved through
	                // AbsDataManager when they are not already Playable; resumePlayable (from pause or
	                // NFC) carries only uri and position, so it is fetched too. For channels, parental
	                // data comes from the current program.
	                if (params[0] instanceof ItvRecordingObject) {
	                	
	                    playbackInfoCarrier = params[0];
	                    parentalInfoCarrier = params[0];
	                    
	                } else {
	
	                    ItvLog.d(TAG, "Getting object at " + params[0].getUri());
	
	                    if (params[0] instanceof Playable && params[0] != resumePlayable) {
	                        playbackInfoCarrier = params[0];
	                    } else {
	                        playbackInfoCarrier = AbsDataManager.get(params[0].getUri());
	                    }
	
	                    // A position of 0 or more overrides the object's own position; a negative
	                    // one keeps it. The default overloads pass 0, so they start from the
	                    // beginning.
	                    if (position >= 0) {
	                        ((Playable) playbackInfoCarrier).setPosition(position);
	                    }
	
	                    if (playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL) {
	                        // May return null when no program is found; onPostExecute then
	                        // schedules a re-check for the next program start.
	                        parentalInfoCarrier = EpgDataManager.getInstance().getCurrentProgram(params[0]);
	                    } else {
	                        parentalInfoCarrier = playbackInfoCarrier;
	                    }
	                }
	
	                return parentalInfoCarrier;
            	} catch (Exception e) {
            		// Any failure is logged and returns null parental info. playbackInfoCarrier
            		// keeps whatever was assigned before the failure.
            		while (true) {
            			ItvLog.w(TAG, e.toString());
            			try {
							return null;
						} catch (Exception e2) {
							e = e2;
						}
            		}
            	}

            }

            @Override
            protected void onPostExecute(ItvCommonObject parentalInfoCarrier) {

                // Released first, so the callbacks and dialogs below can start playback again.
                startPlaybackLocked = false;

                // Checks run in order: no object sends -1, not technically playable sends
                // TECHNICALLY_UNPLAYABLE, and no playback URL sends NOT_PURCHASED. Replies go only
                // to a device that sent a command id.
                if (playbackInfoCarrier == null) {

                    if (bundle.device != null && commandId != null) {
                        StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId.intValue());
                    }

                } else if (!playbackInfoCarrier.isTechnicallyPlayable()) {

                    if (bundle.device != null && commandId != null) {
                        StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.TECHNICALLY_UNPLAYABLE.getValue(), commandId.intValue());
                    }

                } else if (!((Playable) playbackInfoCarrier).hasPlaybackUrl()) {

                    if (bundle.device != null && commandId != null) {
                        StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.NOT_PURCHASED.getValue(), commandId.intValue());
                    }
                    
                } else if(!playbackInfoCarrier.isTechnicallyPlayable()) {
                	
                	if (bundle.device != null && commandId != null) {
                		StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId.intValue());
                	}
                
                } else {

                    ItvLog.d(TAG, "will attempt to play locally");

                    // Checked against the program for channels and against the item itself
                    // otherwise; a null response counts as denied.
                    Response parentalControl = ParentalControlManager.getInstance().getPermissions(parentalInfoCarrier);

                    if (parentalControl == null || !parentalControl.isAllowed()) {

                        // A non-local request asks for the password and, after a correct one,
                        // retries the whole start with the same arguments. Returning here leaves
                        // currentPlayable unchanged and schedules no re-check.
                        if (!startLocally) {
                            playerHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable() {

                                        @Override
                                        public void run() {

                                            startPlaybackOf(bundle, startLocally, forcePlayback, position, commandId);
                                        }
                                    });
                                }
                            });

                            return;

                        }

                        ItvLog.d(TAG, "Stopping player due to parental control");
                        try {
                            // A local request stops the player and shows the overlay. A device
                            // push also gets status 2 and returns.
                            HlsPlayer.getInstance().stop(true);
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        }

                        displayParentalAlert();

                        if (bundle.device != null && commandId != null) {
                            StbManager.getInstance().sendStatusUpdate(bundle.device, 2, commandId.intValue());
                            return;
                        }

                    } else {

                        // Playback restarts only when forced, when nothing is current, or when the
                        // URI differs. Starting the item that is already playing leaves it running
                        // undisturbed.
                        if (forceStartPlayback || currentPlayable == null
                                || !currentPlayable.getUri().equals(playbackInfoCarrier.getUri())) {

                            ItvLog.d(TAG, "Starting playback of " + ((Playable) playbackInfoCarrier).getPlaybackUrl() + " from " + ((Playable) playbackInfoCarrier).getPosition() + " sec");

                            try {

                                // A false result sends -1. A true result notifies the fragment and
                                // sends 0 to the device.
                                if (HlsPlayer.getInstance().setItvObject(new ItvPlayableObject((Playable) playbackInfoCarrier))) {

                                	 if (getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null) {
	                                	 ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyPlaybackChanged(playbackInfoCarrier);
	                                 }
                                	 
                                    if (bundle.device != null && commandId != null) {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device, 0, commandId.intValue());
                                    }

                                    // Goes full screen when the fragment covers the player area or
                                    // when the request came from a device, so pushed content fills
                                    // the screen.
                                    if (playbackInfoCarrier.isTechnicallyPlayable() && (fragmentFullScreen || bundle.device != null)) {

                                        try {
                                            playerManager.goFullScreen();
                                        } catch (InstantiationException e) {
                                            ItvLog.w(TAG, e.toString());
                                        }

                                    }

                                } else {

                                    if (bundle.device != null && commandId != null) {
                                        StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId.intValue());
                                    }

                                }
                            } catch (InstantiationException e) {
                                ItvLog.w(TAG, e.toString());
                            }
                        }

                    }

                    // Schedules a re-check 1000 ms after the permission expires. Example: expiry
                    // at now plus 60000 ms fires after 61000 ms. An expiry already past gives a
                    // negative delay, which the Handler delivers at once.
                    if (parentalControl != null && parentalControl.getExpireTime() >= 0) {
                        ItvLog.i(TAG, "Scheduling parental control for end time");
                        parentalControlScheduler.sendMessageDelayed(
                                parentalControlScheduler.obtainMessage(0,
                                        playbackInfoCarrier), parentalControl.getExpireTime() - System.currentTimeMillis() + 1000);
                    } else if (parentalInfoCarrier == null
                            && playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL && EpgDataManager.isInstantiated()) {
                        try {
                            long nextScheduleBegins = EpgDataManager.getInstance().getNextProgramStartTime(playbackInfoCarrier);
                            if (nextScheduleBegins > 0) {
                                ItvLog.i(TAG, "Scheduling parental control for next begin time " + nextScheduleBegins);
                                parentalControlScheduler.sendMessageDelayed(
                                        parentalControlScheduler.obtainMessage(0,
                                                playbackInfoCarrier), nextScheduleBegins - System.currentTimeMillis() + 1000);
                            }
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }

                    // This is also recorded when a local request was refused, so
                    // setParentalIconState can restart it after an unlock.
                    currentPlayable = playbackInfoCarrier;
                    currentPlayableDetails = parentalInfoCarrier;

                }

            }

        }.execute(playable);
    }

    private void displayParentalAlert() {
        // The overlay is added once, centered in the player holder. Other methods look for it by
        // id to tell whether playback is blocked.
        if (findViewById(R.id.parental_alert_view) == null) {
            LayoutParams parentalAlertParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            parentalAlertParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((RelativeLayout) findViewById(R.id.main_player_holder)).addView(LayoutInflater.from(this).inflate(
                    R.layout.parental_overlay, null), parentalAlertParams);

        }
    }

    private void displayNotTechnicallyPlayable() {
        Toast.makeText(this, getString(R.string.technically_unplayable), Toast.LENGTH_SHORT).show();
    }

    public ItvCommonObject getCurrentPlayback() {
        return currentPlayable;
    }

    @Override
    public void onBackPressed() {

        try {
            // The player gets the first chance to handle back.
            if (HlsPlayer.isInstantiated() && HlsPlayer.getInstance().onBackPressed()) {
                return;
            }
        } catch (InstantiationException e) {
        }

        try {
            // In full screen, back only restores normal size.
            if (playerManager.isFullScreen()) {

                playerManager.restoreSize();

                if (currentPlayable != null && currentPlayable.getType() == ItvObjectType.ASSET) {
                }

                return;
            }
        } catch (InstantiationException e1) {
        }

        try {
            // Leaving search clears stored results before the fragment is popped.
            if (getCurrentFragment().getType() == ItvFragmentType.SEARCH) {

                try {
                    SearchDataManager.getInstance().clear();
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }

            }
        } catch (FragmentDetachedException e2) {
        }

        try {
            // On the main fragment, back opens the options menu instead of leaving the activity.
            if (getCurrentFragment().getType() == ItvFragmentType.MAIN) {

                openOptionsMenu();

                return;
            }
        } catch (FragmentDetachedException e) {
        }

        super.onBackPressed();
    }

    public void setInstantFullscreen() {

        try {
            // In live TV the player is only hidden and keeps streaming; otherwise it is also
            // paused.
            if (!isInLiveTv()) {
                HlsPlayer.getInstance().pause();
            }
            HlsPlayer.getInstance().hide();
        } catch (InstantiationException e1) {
        }

        ItvLog.d(TAG, "EXPANDING FRAGMENT");

        // The fragment is placed between the two action bars without animation.
        RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_action_bar);
        fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
        fragmentFullScreen = true;
        
        findViewById(R.id.main_fragment_holder).setLayoutParams(fullScreenParams);

        try {
            getCurrentFragment().notifyLayoutChanged(true);
        } catch (FragmentDetachedException e) {

        }
    }

    public void setInstantHalfscreen() {

        try {
            // Shrinks only when playback is allowed and a player exists; otherwise the fragment
            // keeps the full area.
            if (FollowUpData.getInstance().hasPlayback() && HlsPlayer.isInstantiated()) {

                ItvLog.d(TAG, "SHRINKING FRAGMENT");

                RelativeLayout.LayoutParams halfScreenParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                halfScreenParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
                halfScreenParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);
                fragmentFullScreen = false;
                
                findViewById(R.id.main_fragment_holder).setLayoutParams(halfScreenParams);

                try {
                    getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException e) {

                }

                // The player is shown only after the fragment has moved below it.
                HlsPlayer.getInstance().show();
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Until the edge manager exists, the menu has no items.
        if (!ItvEdgeManager.isInstantiated()) {
            return super.onCreateOptionsMenu(menu);
        }

        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.main_menu, menu);

        menuHandle = menu;

        // Applies a device chosen before the menu existed to the new menu items.
        setCompanionDevice(companionDevice);

        // Without multiscreen support, the remote and device items are disabled and dimmed to
        // alpha 100, against 255 when enabled.
        if (!FollowUpData.getInstance().hasMultiScreen()) {
            menuHandle.findItem(R.id.menu_remote).setEnabled(false);
            menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
            menuHandle.findItem(R.id.menu_mse).setEnabled(false);
            menuHandle.findItem(R.id.menu_mse).getIcon().setAlpha(100);
        }

        // Besides updating the icon, this can restart current playback; see setParentalIconState.
        setParentalIconState(menuHandle.findItem(R.id.menu_unlock));

        return super.onCreateOptionsMenu(menu);
    }

    private void initSearchView() {

        // Becomes the custom action bar view and stays hidden until the search item is chosen. Its
        // text is pre-filled from the query stored in SearchDataManager.
        searchView = new SearchView(this);
        searchView.setIconifiedByDefault(true);

        searchView.setQueryHint(getResources().getString(R.string.search));

        try {
            SearchDataManager.instantiate((ItvFusionApp) getApplication());
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        try {
            searchView.setQuery(SearchDataManager.getInstance().getQuery(), false);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus also makes the view unfocusable.
                if(!hasFocus) {
                    searchView.setFocusable(false);
                }
            }

        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    searchView.setQuery(SearchDataManager.getInstance().getQuery(), false);
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }


        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                // The listener is removed around setIconified(true) and attached again afterwards,
                // so collapsing the view here does not re-enter this method.
                searchView.setOnCloseListener(null);
                searchView.setIconified(true);

                searchView.setVisibility(View.GONE);

                searchDisplayed = false;

                searchMenuItem.setVisible(true);

                searchView.setOnCloseListener(this);
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {

                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                    searchView.clearFocus();
                    searchView.setIconified(true);

                } else {
                    // Focusing the query field while the fragment is half-screen expands the
                    // fragment.
                    if (!fragmentFullScreen) {
                        switchFragmentSize();
                    }
                }
            }

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Runs the search in the background, then hides the keyboard and collapses the
                // view.
                new Search().execute(query);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

                searchView.clearFocus();
                searchView.setIconified(true);

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returns true and does nothing, so typing runs no search.
                return true;
            }
        });

        searchView.setVisibility(View.GONE);

        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(searchView);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        int viewId = item.getItemId();

        if (viewId == R.id.menu_logout) {

            logout();

        } else if (viewId == R.id.menu_discover) {

            discoverDevices();

        } else if (viewId == R.id.menu_remote) {

            // The remote item stays disabled while the remote fragment is open;
            // notifyFragmentDestroyed enables it again.
            if (item.isEnabled()) {

                item.getIcon().setAlpha(100);
                item.setEnabled(false);

                presentNewFragment(new RemoteControlFragment().setActionBarTitle(R.string.remote), ItvFragmentType.REMOTE.name());

            }

        } else if (viewId == R.id.menu_search) {

            searchMenuItem = item;

            searchView.setVisibility(View.VISIBLE);
            searchView.setIconified(false);

            searchDisplayed = true;

        } else if (viewId == R.id.menu_mse) {

            // Disabled until the multiscreen fragment is destroyed. The list shows this phone
            // first when playback is allowed, then devices with push, pull or remote capability.
            item.setEnabled(false);

            ArrayList<ItvScreenDevice> mseList = new ArrayList<ItvScreenDevice>();

            if (FollowUpData.getInstance().hasPlayback()) {
                THIS_SCREEN.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
                THIS_SCREEN.setIdentifier(FollowUpData.getInstance().deviceId);
                mseList.add(THIS_SCREEN);
            } else {
                THIS_SCREEN = null;
            }

            mseList.addAll(StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenCapability.PUSH, ItvScreenCapability.PULL, ItvScreenCapability.REMOTE));

            presentNewFragment(new MultiscreenFragment().setDevices(mseList, companionDevice).setActionBarTitle(R.string.devices), ItvFragmentType.MULTISCREEN.name());

        } else if (viewId == R.id.menu_unlock) {
            // Toggles the parental lock; unlocking goes through the password dialog.
            if (ParentalControlManager.getInstance().isLocked()) {
                showUnlockDialog(item, null);
            } else {
                lockParental(item);
            }
        }
        else if( viewId == android.R.id.home ) {
        	
        	// The count is read once before popping, and each popBackStack call is queued. Three
        	// entries means three pops back to the root fragment.
        	for(
        		int i = getFragmentManager().getBackStackEntryCount(); 
        		i > 0; 
        		i--) 
        	{
        		ItvLog.d(TAG, "requesting pop " + i);
        		getFragmentManager().popBackStack();
        	}
        	try {
                SearchDataManager.getInstance().clear();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        } 
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        // Saves and releases in this order, so the matching onResume steps can rebuild them.
        super.onPause();

        try {
            getCurrentFragment().onPause();
        } catch (FragmentDetachedException e) {
        }

        ItvLog.d(TAG, "onPause() called");

        if (AnalyticsManager.isInstantiated()) {
            try {
                AnalyticsManager.pause();
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }

        parentalControlScheduler.removeMessages(0);

        try {
            // Active playback is saved as resumePlayable and stopped; onResume replays it. With no
            // active playback the field is cleared, so nothing is replayed.
            if (HlsPlayer.isInstantiated() && HlsPlayer.getInstance().isActive()) {
                resumePlayable = HlsPlayer.getInstance().pullPlayable();
                HlsPlayer.getInstance().stop(false);
            } else {
                resumePlayable = null;
            }
        } catch (InstantiationException e) {
        }

        if (RecordingsDataManager.isInstantiated()) {
            RecordingsDataManager.pause();
        }

        // Both are created again in onResume.
        TrackingDataManager.release();

        StbManager.release();

        ((ItvFusionApp) getApplication()).releaseWakeLock();

        ItvLog.d(TAG, "onPause() finished");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ItvLog.d(TAG, "onDestroy() called");

        // Nothing is released if release() already ran or the edge manager is gone.
        if (!ItvEdgeManager.isInstantiated() || emergencyRelease) {
            ItvLog.d(TAG, "onDestroy() finished");
            return;
        }

        ItvLog.d(TAG, "onDestroy() releasing managers");

        try {
            ItvEdgeManager.getInstance().getImageManager().purgeCache();
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        if (AnalyticsManager.isInstantiated()) {
            try {
                // Failures while stopping analytics are ignored so the remaining releases still
                // run.
                AnalyticsManager.stop();
            } catch (CalledFromWrongThreadException e) {

            } catch (InstantiationException e) {

            }
        }

        EpgDataManager.release();
        VodDataManager.release();
        ItvEdgeManager.release();
        HlsPlayer.release();

        if (RecommendationsDataManager.isInstantiated()) {
            RecommendationsDataManager.release();
        }

        if (RecordingsDataManager.isInstantiated()) {
            RecordingsDataManager.release();
        }

        ItvLog.d(TAG, "onDestroy() finished");

    }

    private void logout() {
        // A user logout records LOG_OFF; onEdgeCommError calls logout(String) directly and sends
        // no event.
        analytics.onLogout();
        logout(null);
    }

    private void logout(String loginMessage) {
        try {
            ItvEdgeManager.getInstance().getImageManager().clearHardCache();
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        // getPreferences uses this activity's own private preferences file.
        final SharedPreferences settings = getPreferences(MODE_PRIVATE);
        final SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("LOGGED_IN", "NO");
        prefsEditor.commit();

        Intent intent = new Intent(this, Login.class);
        intent.putExtra("LOGGED_IN", false);
        // The Login screen receives the message, which is null for a user logout.
        intent.putExtra("LOGIN_MESSAGE", loginMessage);
        startActivity(intent);
        finish();
    }

    private void discoverDevices() {
        StbManager.getInstance().sendDiscoverCommand();
    }

    private void tuneToChannel(final ItvChannelObject channel) {

        // Resolves permission for the current program in the background. A communication or
        // instantiation failure leaves it false, so the unlock dialog is shown. Playback starts
        // locally without forcing.
        new AsyncTask<ItvChannelObject, Void, ItvChannelObject>() {

            boolean currentProgramAllowed = false;

            @Override
            protected ItvChannelObject doInBackground(ItvChannelObject... params) {
                try {
                    currentProgramAllowed = ParentalControlManager.getInstance()
                            .getPermissions(EpgDataManager.getInstance()
                                    .getCurrentProgram(params[0]))
                            .isAllowed();
                } catch (EdgeCommException e) {
                } catch (InstantiationException e) {
                }

                return params[0];
            }


            @Override
            protected void onPostExecute(ItvChannelObject result) {
                if (currentProgramAllowed) {
                    startPlaybackOf(result, true);
                } else {

                    showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable() {

                        @Override
                        public void run() {
                            startPlaybackOf(channel, true);
                        }
                    });
                }
            }
        }.execute(channel);
    }

    private ItvFragment getCurrentFragment() throws FragmentDetachedException {
        // Throws instead of returning null, so callers catch the exception to skip fragment work.
        ItvFragment fragment = (ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder);
        if (fragment == null) {
            throw new FragmentDetachedException("No fragment attached");
        }
        return fragment;
    }

    private void chacheFragmentLayout() {
    }


    private void expandFragment() {

        // Does nothing when the fragment is already full. Otherwise it stops showing the player,
        // as setInstantFullscreen does, and animates the holder up to the player's top edge.
        if (!fragmentFullScreen) {
            try {
                if (!isInLiveTv()) {
                    HlsPlayer.getInstance().pause();
                }
                HlsPlayer.getInstance().hide();
            } catch (InstantiationException e1) {
            }

            fragmentFullScreen = true;

            // Keeps the half-screen params so a later shrink can restore them.
            if (restoreParams == null) {
                restoreParams = (RelativeLayout.LayoutParams) findViewById(R.id.main_fragment_holder).getLayoutParams();
            }

            findViewById(R.id.main_fragment_holder).animate()
                    .y(findViewById(R.id.main_player_holder).getY())
                    .setListener(expandListener);
        }
    }

    private boolean unlockParental(String pass, MenuItem item, Runnable runOnUnlock) {
        // On success the fragment is told, the pending action runs and the icon updates. A wrong
        // password locks again, so a failed attempt never leaves content unlocked.
        boolean success = ParentalControlManager.getInstance().unlock(pass);
        if (success) {
            try {
                getCurrentFragment().notifyParentalLockChanged();
            } catch (FragmentDetachedException e) {
            }
            if (runOnUnlock != null) {
                runOnUnlock.run();
            }
            setParentalIconState(item);
        } else {
            lockParental(item);
        }
        return success;
    }

    private void lockParental(MenuItem item) {
        ParentalControlManager.getInstance().lock();
        try {
            getCurrentFragment().notifyParentalLockChanged();
        } catch (FragmentDetachedException e) {
        }
        setParentalIconState(item);
    }

    /**
     * Without a master password the item is hidden. Otherwise the icon and title show the lock
     * state, and current playback restarts forced and locally so a changed lock state is applied
     * to it.
     */
    private void setParentalIconState(MenuItem item) {

        if (FollowUpData.getInstance().getMasterPassword() == null) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            if (ParentalControlManager.getInstance().isLocked()) {
                item.setIcon(R.drawable.ic_action_locked);
                item.setTitle(R.string.unlock);
            } else {
                item.setIcon(R.drawable.ic_action_unlocked);
                item.setTitle(R.string.lock);
            }

            // Example: a restricted program shows the overlay and the user unlocks. The restart
            // now finds permission allowed, removes the overlay and plays. Without program
            // details, the same restart applies when unrated content is not allowed.
            if (currentPlayable != null && currentPlayableDetails != null && currentPlayableDetails.isMarkedAsRestricted()) {
                startPlaybackOf(currentPlayable, true, true);
            } else if (currentPlayable != null && currentPlayableDetails == null && !ParentalControlManager.getInstance().isNotRatedAllowed()) {
                startPlaybackOf(currentPlayable, true, true);
            }
        }

    }

    private void shrinkFragment() {

        try {
            // Shrinks only when the fragment is full, playback is allowed, a player exists and
            // something is current.
            if (fragmentFullScreen && FollowUpData.getInstance().hasPlayback() && HlsPlayer.isInstantiated() && currentPlayable != null) {

                fragmentFullScreen = false;
                
                // Animates the fragment down by the player's height. For a player at y 100 with
                // height 400, the target y is 500. The player is shown and started while the
                // animation runs.
                findViewById(R.id.main_fragment_holder).animate()
                        .y(findViewById(R.id.main_player_holder).getY()
                                + findViewById(R.id.main_player_holder).getHeight())
                        .setInterpolator(interpolator)
                        .setListener(shrinkListener);
                
                HlsPlayer.getInstance().show();
                HlsPlayer.getInstance().start();
            }
        } catch (InstantiationException e) {
        }

    }

    /**
     * At the start the fragment is told the shrink began. At the end it receives the size
     * listener, and a posted step resets y to the action bar height and applies restoreParams.
     */
    private final AnimatorListener shrinkListener = new AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyShrinkStarted();

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).setSizeChangedListener(sizeListener);

            if (restoreParams != null) {
                findViewById(R.id.main_fragment_holder).post(new Runnable() {

                    @Override
                    public void run() {

                        findViewById(R.id.main_fragment_holder).setY(findViewById(R.id.main_action_bar).getHeight());

                        findViewById(R.id.main_fragment_holder).setLayoutParams(
                                restoreParams);
                    }
                });

            }

        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

    };

    /**
     * When expansion starts, a posted step attaches the size listener and sets the holder height
     * to its own height plus the player's height, between the two action bars.
     */
    private final AnimatorListener expandListener = new AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

            try {

                if (getCurrentFragment() != null) {

                    findViewById(R.id.main_fragment_holder).post(new Runnable() {

                        @Override
                        public void run() {

                            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).setSizeChangedListener(sizeListener);

                            RelativeLayout.LayoutParams fullScreenParams = new RelativeLayout.LayoutParams(
                                    LayoutParams.MATCH_PARENT,
                                    findViewById(R.id.main_fragment_holder).getHeight()
                                            + findViewById(R.id.main_player_holder).getHeight());

                            fullScreenParams.addRule(RelativeLayout.BELOW, R.id.main_action_bar);

                            fullScreenParams.addRule(RelativeLayout.ABOVE, R.id.main_action_bar_bottom);

                            findViewById(R.id.main_fragment_holder).setLayoutParams(fullScreenParams);

                        }
                    });

                }

            } catch (FragmentDetachedException e) {

            }

        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

    };

    /**
     * Used only by the shrink animation.
     */
    private final TimeInterpolator interpolator = new AccelerateInterpolator();

    public void switchFragmentSize() {

        // Toggles between the two animated layouts according to fragmentFullScreen.
        if (fragmentFullScreen) {

            ItvLog.d(TAG, "Fragment fullscreen, shrinking");

            shrinkFragment();

        } else {

            ItvLog.d(TAG, "Fragment halfscreen, expanding");

            expandFragment();

        }

    }

    public boolean isFragmentFullscreen() {
        return fragmentFullScreen;
    }

    public void presentNewFragment(ItvFragment fragment) {
        presentNewFragment(fragment, null);
    }

    public void presentNewFragment(final ItvFragment fragment, String tag) {

        // A details fragment whose content is restricted is shown only after a correct parental
        // password.
        if (fragment instanceof DetailsFragment && fragment.getDefaultContentRoot() != null && ((ItvCommonObject) fragment.getDefaultContentRoot()).isRestricted()) {

            Runnable present = new Runnable() {

                @Override
                public void run() {
                    presentFragment(fragment, tag);

                }

            };

            showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), present);
        } else {
            presentFragment(fragment, tag);
        }

    }

    private void presentFragment(ItvFragment fragment, String tag) {

        if (tag != null) {
            // A tag pops any existing entries up to and including it, so one instance per tag
            // stays on the back stack.
            getFragmentManager().popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.fragment_in, R.animator.fragment_out, R.animator.fragment_pop_in, R.animator.fragment_pop_out);
        ft.replace(R.id.main_fragment_holder, fragment, tag);
        ItvLog.d(TAG, "Adding fragment with tag: " + fragment.getType().name());
        // Recorded under the same tag, which dismissFragment and later presents match on.
        ft.addToBackStack(tag);
        ft.commit();

    }

    public void dismissFragment() {
        // Pops at once and returns whether anything was popped.
        boolean poped = getFragmentManager().popBackStackImmediate();
        ItvLog.d(TAG, "Fragment poped: " + poped);
    }

    public void dismissFragment(String tag, boolean inclusive) {
        ItvLog.d(TAG, "Trying to pop fragment with tag " + tag + " inclusive " + inclusive);
        boolean found = getFragmentManager().findFragmentByTag(tag) != null;
        boolean poped;

        if (inclusive) {
            // Inclusive also pops the entry with the tag; otherwise only the entries above it are
            // popped.
            poped = getFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            poped = getFragmentManager().popBackStackImmediate(tag, 0);
        }

        ItvLog.d(TAG, "Fragment found: " + found);
        ItvLog.d(TAG, "Fragment poped: " + poped);

    }

    /**
     * Called as fragments are destroyed. Only LIVE_TV and VOD reach the analytics step; every
     * other case returns from inside the switch.
     */
    public void notifyFragmentDestroyed(ItvFragmentType classType, boolean analyticsNavigationEnabled) {

        boolean shouldEnableRemote = false;

        ItvLog.d(TAG, "Fragment destroyed " + classType + " count " + getFragmentManager().getBackStackEntryCount());

        switch (classType) {
            case LIVE_TV:

                try {
                    // Leaving live TV stops playback.
                    playerManager.stopPlayback(0);
                } catch (InstantiationException e) {
                }

                break;
            case REMOTE:

                // The remote item is enabled again only if the companion supports remote control.
                if (companionDevice != null && companionDevice.hasCapability(ItvScreenCapability.REMOTE)) {
                    shouldEnableRemote = true;
                }

                if (shouldEnableRemote) {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(true);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
                }

                return;
            case SEARCH:
                ItvLog.d(TAG, "Search notified activity for destroyed");

                if (getFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null) {
                    ItvLog.i(TAG, "Resuming TV playback");
                }

                return;
            case VOD:
                break;
            case MULTISCREEN:
                // Closing the device list enables the device item again and closes the remote if
                // the chosen device cannot be remote-controlled.
                menuHandle.findItem(R.id.menu_mse).setEnabled(true);
                if (companionDevice != null && !companionDevice.hasCapability(ItvScreenCapability.REMOTE)) {
                    if (getFragmentManager().findFragmentByTag(ItvFragmentType.REMOTE.name()) != null) {
                        dismissFragment(ItvFragmentType.REMOTE.name(), true);
                    }
                }

                return;

            default:
                return;

        }
        if (analyticsNavigationEnabled) {
            try {
                // The fragment left is no longer the current one; its root is named by its type, as on entering.
                ItvCommonObject fragmentRoot = classType == ItvFragmentType.LIVE_TV ? ItvEdgeManager.getInstance().getRootLivetvObject() : ItvEdgeManager.getInstance().getRootVodObject();
                // Any type other than LIVE_TV maps to the VOD root; only the VOD case reaches here
                // with such a type.
                analytics.onTabExit(fragmentRoot);
            } catch (InstantiationException e) {
            }
        }
    }

    private boolean isInLiveTv() {
        // True when a live TV fragment exists and no search fragment is open.
        return getFragmentManager().findFragmentByTag(ItvFragmentType.LIVE_TV.name()) != null
                && getFragmentManager().findFragmentByTag(ItvFragmentType.SEARCH.name()) == null;
    }

    public void onEdgeCommError() {
        // Logs out, passing the communication error text to the Login screen.
        logout(getResources().getString(R.string.comm_error));
    }

    public void notifyFragmentForPlayable() {

        if (getFragmentManager().findFragmentById(R.id.main_fragment_holder) != null) {
            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).setPlayableObject(currentPlayable);
        }

    }

    @Override
    public AnalyticsEventListener getAnalyticsListener() {
        return analytics;
    }

    /**
     * Used by the activity and by fragments through getAnalyticsListener. Each call queues an
     * event in AnalyticsDataManager; a missing manager or bad parameters are only logged.
     */
    public AnalyticsEventListener analytics = new AnalyticsEventListener() {

        // Pairs start and stop events: a start is sent only when the flag is false, and a stop
        // only when it is true.
        private boolean mPlaybackStarted = false;

        @Override
        public void onLogin() {
            try {
                ItvLog.d(TAG, "Adding analytics event LOGIN");
                AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.LOGIN));
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        public void onLogout() {
            try {
                ItvLog.d(TAG, "Adding analytics event LOGOUT");
                AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.LOG_OFF));
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        public void onVodPurchase() {
            try {
                ItvLog.d(TAG, "Adding analytics event PURCHASE VOD");
                AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.PURCHASE_VOD));
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        public void onTrickplay(Playable playback, int type) {

            try {
                ItvLog.d(TAG, "Adding analytics event TRICKPLAY");

                // Only assets produce trickplay events; LIVE_TV is ignored and other types are
                // only logged.
                switch (playback.getType()) {
                    case LIVE_TV:
                        break;
                    case ASSET:
                        AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.ASSET_TRICKPLAY, 3, 7, playback.getAnalyticsId(), 2, type, playback.getPosition()));
                        break;
                    default:
                        ItvLog.d(TAG, "Unkonown playable type");
                }

            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }

        }

        @Override
        public void onTabEnter(ItvCommonObject root) {
            if (root != null) {
                switch (root.getType()) {
                    case VOD:
                        try {
                            ItvLog.d(TAG, "Adding analytics event ENTER VOD");
                            AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.ENTER_WEB_VOD));
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        } catch (WrongParameterException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                        break;
                    case LIVE_TV:
                        try {
                            ItvLog.d(TAG, "Adding analytics event ENTER EPG");
                            AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.ENTER_EPG));
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        } catch (WrongParameterException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                        break;
                    default:
                        break;

                }
            }
        }

        @Override
        public void onTabExit(ItvCommonObject root) {
            if (root != null) {
                switch (root.getType()) {
                    case VOD:
                        try {
                            ItvLog.d(TAG, "Adding analytics event EXIT VOD");
                            AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.EXIT_WEB_VOD));
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        } catch (WrongParameterException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                        break;
                    case LIVE_TV:
                        try {
                            ItvLog.d(TAG, "Adding analytics event EXIT EPG");
                            AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.EXIT_EPG));
                        } catch (InstantiationException e) {
                            ItvLog.w(TAG, e.toString());
                        } catch (WrongParameterException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onStartPlayback(Playable playback) {

            // Only one start event is sent per session until a stop event resets the flag.
            if (mPlaybackStarted) {
                return;
            }

            // Channels send TUNE_IN and assets send START_PLAYING with their position.
            switch (playback.getType()) {
                case TV_CHANNEL:
                    try {
                        ItvLog.d(TAG, "Adding analytics event TUNEIN");
                        AnalyticsDataManager.getInstance().addEvent(
                                EventFactory.createEvent(EventFactory.Event.TUNE_IN, 3, 1, playback.getAnalyticsId(), 2));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (WrongParameterException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    break;
                case ASSET:
                    try {
                        ItvLog.d(TAG, "Adding analytics event START PLAYBACK");
                        AnalyticsDataManager.getInstance().addEvent(
                                EventFactory.createEvent(EventFactory.Event.START_PLAYING, 3, 7, playback.getAnalyticsId(), 2, playback.getPosition()));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (WrongParameterException e) {
                        ItvLog.w(TAG, e.toString());
                    }

                    break;
                default:
                    break;

            }

            // Set for every type, even one that sent no event; from then on starts are ignored
            // until a stop clears it.
            mPlaybackStarted = true;

        }

        @Override
        public void onStopPlayback(Playable playback, boolean finishedPlayback) {

            // With the start event delayed, a channel left before the delay ends reports neither a
            // start nor a stop.
            if (playback == null || !mPlaybackStarted) {
                return;
            }

            switch (playback.getType()) {
                case ASSET:
                    try {
                        ItvLog.d(TAG, "Adding analytics event STOP PLAYBACK finished playback " + finishedPlayback);
                        // The finished flag is sent as 1 for finished and 2 otherwise, together
                        // with the position.
                        AnalyticsDataManager.getInstance().addEvent(
                                EventFactory.createEvent(EventFactory.Event.STOP_PLAYING, 3, 7, playback.getAnalyticsId(), 2,
                                        finishedPlayback ? 1 : 2, playback.getPosition()));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (WrongParameterException e) {
                        ItvLog.w(TAG, e.toString());
                    }

                    break;
                case TV_CHANNEL:
                    try {
                        ItvLog.d(TAG, "Adding analytics event TUNEOUT");
                        // A channel stop reports the playback duration instead of a position.
                        AnalyticsDataManager.getInstance().addEvent(
                                EventFactory.createEvent(EventFactory.Event.TUNE_OUT, 3, 1, playback.getAnalyticsId(), 2, playback.getPlaybackDuration()));
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, e.toString());
                    } catch (WrongParameterException e) {
                        ItvLog.w(TAG, e.toString());
                    }

                    break;
                default:
                    break;

            }

            mPlaybackStarted = false;

        }

        @Override
        public void onSearch(ItvCommonObject root, String query) {

            // Only searches whose root is VOD are reported; root must not be null.
            if (root.getType() == ItvObjectType.VOD) {
                try {
                    ItvLog.d(TAG, "Adding analytics event SEARCH");
                    AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(EventFactory.Event.SEARCH_FEDERATED));
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (WrongParameterException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }

        }

    };

    /**
     * Attached by both animation listeners. It passes the current fragmentFullScreen to the
     * fragment on every size change.
     */
    private SizeChangedListener sizeListener = new SizeChangedListener() {

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            ((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyLayoutChanged(fragmentFullScreen);
        }

    };

    private void showUnlockDialog(MenuItem item, final Runnable runOnUnlock) {

        // Without a master password the action runs at once.
        if (FollowUpData.getInstance().getMasterPassword() == null) {
            runOnUnlock.run();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.unlock_title);

            final EditText edit = new EditText(this);

            edit.setHint(R.string.password_hint);

            builder.setView(edit);

            // Buttons are added with no listener, and the positive listener is replaced after the
            // dialog is shown. A wrong password therefore does not close the dialog.
            builder.setPositiveButton(R.string.unlock, null);
            builder.setNegativeButton(R.string.cancel, null);

            final AlertDialog dialog = builder.create();

            edit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Keeps the soft keyboard open while the password field has focus.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }

            });

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface d) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            // A wrong password has already locked again inside unlockParental; the
                            // field is cleared and its hint changed.
                            boolean unlocked = unlockParental(edit.getEditableText().toString(), item, runOnUnlock);

                            if (unlocked) {
                                dialog.dismiss();
                            } else {
                                edit.setHint(R.string.wrong_password);
                                edit.setText("");
                            }
                        }
                    });

                    edit.requestFocus();
                }
            });

            dialog.show();

        }
    }

    private void showCompanionDeviceUnavailable() {

        Toast.makeText(getContext(), R.string.companion_lost, Toast.LENGTH_SHORT).show();

        // Falls back to this phone, or to no device when THIS_SCREEN is null.
        setCompanionDevice(THIS_SCREEN);

    }

    public ItvScreenDevice getCompanionDevice() {
        return companionDevice;
    }

    public void setCompanionDevice(ItvScreenDevice device) {

        companionDevice = device;

        // Menu items are updated only once the menu exists; onCreateOptionsMenu calls this again
        // to apply the device.
        if (menuHandle != null) {

            MenuItem mse = menuHandle.findItem(R.id.menu_mse);

            if (device == null) {
                mse.setTitle(R.string.mse_list_title);
                mse.setIcon(R.drawable.ic_action_no_device);
                menuHandle.findItem(R.id.menu_remote).setEnabled(false);
                menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
            } else {
                mse.setTitle(device.getName());
                mse.setIcon(device.getActionBarIconRes());

                // The remote item is enabled only when the device supports remote control.
                if (device.hasCapability(ItvScreenCapability.REMOTE)) {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(true);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
                } else {
                    menuHandle.findItem(R.id.menu_remote).setEnabled(false);
                    menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
                }

            }

        }

        // Automatic full screen on rotation follows the new target: on for this phone, off
        // otherwise.
        if (getCompanionScreenType() == CompanionScreenType.LOCAL) {
            if (orientationListener != null) {
                orientationDisabled = false;
                orientationListener.enable();
            }
        } else {
            if (orientationListener != null) {
                orientationDisabled = true;
                orientationListener.disable();
            }
        }
    }

    public CompanionScreenType getCompanionScreenType() {
        // Compared by reference. Null is tested first, so with no device the result is UNAVAILABLE
        // even when THIS_SCREEN is also null.
        return companionDevice == null ? CompanionScreenType.UNAVAILABLE : (companionDevice == THIS_SCREEN ? CompanionScreenType.LOCAL : CompanionScreenType.COMPANION);
    }

    private class Search extends AsyncTask<String, Void, String> {

        /**
         * Its own progress dialog, separate from the activity's start-up dialog.
         */
        private ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(getContext(), null, getString(R.string.purchase_dialog_message), false, false);
        }

        @Override
        protected String doInBackground(String... query) {

            try {
                // Searches all root searchables; an instantiation failure returns a null query.
                SearchDataManager.getInstance().search(query[0], ItvEdgeManager.getInstance().getRootSearchables());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
                return null;
            }

            return query[0];
        }

        @Override
        protected void onPostExecute(String query) {

            try {
                pd.dismiss();

                // Reports the search against the first root object, so at least one must exist.
                analytics.onSearch((ItvCommonObject) SearchDataManager.getInstance().getRootObjects().get(0), query);


                // Opens the search fragment under the SEARCH tag, with ##QUERY## in the title
                // replaced by the stored query.
                presentNewFragment(new SearchPhoneFragment().setRoot(ItvEdgeManager.getInstance().getRootSearchables())
                        .setDefaultContentRoot(ItvEdgeManager.getInstance().getRootSearchables())
                        .setActionBarTitle(getResources().getString(R.string.phone_search_title).replace("##QUERY##", SearchDataManager.getInstance().getQuery())), ItvFragmentType.SEARCH.toString());

            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }

        }

    }

}
