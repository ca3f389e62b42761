/*
 * Runs the tablet's main screen. It hosts the content tabs, the embedded player, the device list
 * for other screens and the parental lock. onCreate first checks that the edge and branding
 * singletons exist, then builds the views and starts the Initialize task. InitCompleteRunnable
 * finishes the setup, from Initialize.onPostExecute or from the next onResume, by adding tabs and
 * starting the first playback. Every playback request goes through the five-argument
 * startPlaybackOf. It either forwards the URI to the companion device or resolves the object off
 * the UI thread, checks that it can play and is allowed, then hands it to HlsPlayer. Player
 * callbacks reach playerListener, which orders analytics through playerHandler, and
 * parentalControlScheduler re-checks ratings when they expire.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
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
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.EventFactory;
import com.vallenex.android.analytics.EventFactory.Event;
import com.vallenex.android.analytics.EventFactory.WrongParameterException;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.AnalyticsDataManager;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.TrackingDataManager;
import com.vallenex.android.datamanagers.UsersDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvChannelObject;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.dataobjects.ItvRecordingObject;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.devicemanagers.AnalyticsManager;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.interfaces.AnalyticsEventListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.MinervaActivity;
import com.vallenex.android.itvfusion.devices.shared.CompanionScreenType;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.RCMapper;
import com.vallenex.android.itvfusion.devices.shared.views.MseFlipper;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.tablets.fragments.ItvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.LiveTvFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.RecordingsFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.SearchFragment;
import com.vallenex.android.itvfusion.devices.tablets.fragments.VodFragment;
import com.vallenex.android.itvfusion.devices.tablets.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.tablets.handlers.PreviewHandler;
import com.vallenex.android.stb.ItvAndroidTabDevice;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.stb.ItvScreenDevice.ItvScreenCapability;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.ListUtils;
import com.visualon.OSMPUtils.voLog;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implements CreateNdefMessageCallback so the NFC adapter can ask this activity for the message to
 * beam when another device is tapped. onCreate registers it only when the device has an adapter.
 * Lifecycle methods keep shared fields, such as companionDevice, currentPlayable and
 * resumePlayable, in step with the player and the other managers.
 */
public class MainActivity extends Activity implements NfcAdapter.CreateNdefMessageCallback, MinervaActivity {
	private final static String TAG = MainActivity.class.getSimpleName();

	static {
		voLog.v(TAG,"Befor loadLibrary, libViewRightWebClient");
		// Runs once, when the class is loaded and before any instance exists. If the native
		// library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and the activity
		// class cannot be used at all.
		System.loadLibrary("ViewRightWebClient");
		voLog.v(TAG,"After loadLibrary, libViewRightWebClient");
	}


	/**
	 * Set to true only by release(). onDestroy reads it and then skips tearing down the managers,
	 * because release() runs exactly when those managers are missing.
	 */
	private boolean emergencyRelease;
	/**
	 * Created in Initialize.onPreExecute and filled in by doInBackground. It is run once, either
	 * by onPostExecute or by the next onResume, and then set to null so it cannot run a second
	 * time.
	 */
	private InitCompleteRunnable initializationComplete;
	private ContextThemeWrapper mWrapper;
	private ProgressDialog pd;

	// NFC stuff
	private NfcAdapter mAdapter;
	/**
	 * pendingIntent, intentFiltersArray and techListsArray are built once in onCreate. They are
	 * passed to enableForegroundDispatch in every onResume, and onPause turns the dispatch off
	 * again.
	 */
	private PendingIntent pendingIntent;
	private IntentFilter[] intentFiltersArray;
	private String[][] techListsArray;
	/**
	 * Holds what to play after a pause. onPause fills it from the player, and onNewIntent fills it
	 * from a beamed NFC message. onResume replays it from its stored position. doInBackground also
	 * compares it by identity, so this object is always fetched again by URI rather than played as
	 * it is.
	 */
	private ItvPlayableObject resumePlayable;

	// Remote control stuff
	private RemoteControlLayout remoteControl;
	private MseFlipper mseFlipper;
	private ItvScreenAdapter mseAdapter;
	private ArrayList<ItvScreenDevice> mseList;
	private ItvScreenDevice defaultBox;


	/**
	 * Stands for this tablet in the device list. It is compared by identity with companionDevice
	 * to tell local playback from pushing to another screen. onResume sets it to null when the
	 * playback feature is off, and it then stays null for the life of the activity.
	 */
	private ItvScreenDevice THIS_SCREEN = new ItvAndroidTabDevice() {
		public boolean isLocal() {
			return true;
		}
		public boolean supportsJSON() {
			return true;
		}
	};

	/**
	 * The target for playback requests that are not local. null means no target, so such requests
	 * are dropped. THIS_SCREEN means play here. Any other device means push the URI to that
	 * device. onResume resets it to THIS_SCREEN.
	 */
	private ItvScreenDevice companionDevice = THIS_SCREEN;


	private Menu menuHandle;
	private DetailsHandler detailsHandler;
	private PreviewHandler previewPresenter;

	/**
	 * false until the first onResume completes. The restart work in onResume (re-locking,
	 * restarting StbManager, replaying resumePlayable) therefore runs only on later resumes,
	 * because Initialize covers the first one.
	 */
	private boolean resumingFromPause;
	/**
	 * true while the fragment holder is animated up over the player area. expandFragment and
	 * shrinkFragment check it so that neither animates twice in a row, and sizeListener passes it
	 * to the fragment.
	 */
	private boolean fragmentFullScreen = false;
	private ItvCommonObject currentPlayable; // Can be null in some cases!
	/**
	 * Read only by the NFC_URI path in InitCompleteRunnable, where it holds the parsed start
	 * position.
	 */
	private int currentPlayablePosition;

	/**
	 * Stores last Asset that was playing to display Recommendations
	 */
	private ItvPlayableObject currentAssetPlayable;
	/**
	 * Guards local playback so that only one resolve task runs at a time. It is set before the
	 * AsyncTask starts and cleared in onPostExecute or on the early null return. A local request
	 * that arrives while it is set is dropped silently, not queued.
	 */
	private boolean startPlaybackLocked = false;

	// mainly for analytics purposes
	public AnalyticsEventListener analytics = new AnalyticsEventListener() {
		// Pairs start and stop events: a stop is only logged after a start, and a second start
		// before a stop is ignored.
		private boolean mPlaybackStarted = false;

		@Override
		public void onLogin() {
			try {
				ItvLog.d(TAG, "Adding analytics event LOGIN");
				AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.LOGIN));
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			} catch (WrongParameterException wse) {
				ItvLog.w(TAG, wse.toString());
			}
		}

		@Override
		public void onLogout() {
			try {
				ItvLog.d(TAG, "Adding analytics event LOGOUT");
				AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.LOG_OFF));
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			} catch (WrongParameterException wse) {
				ItvLog.w(TAG, wse.toString());
			}
		}

		@Override
		public void onStartPlayback(Playable playable) {
			// The flag is set for every non-null playable, including types that log nothing in the
			// switch. Any such start therefore blocks further start events until onStopPlayback
			// clears the flag.
			if (playable != null && !mPlaybackStarted) {
				switch (playable.getType()) {
				case TV_CHANNEL:
					try {
						ItvLog.d(TAG, "Adding analytics event TUNEIN CHANNEL");
						AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.TUNE_IN, 3, 1, String.valueOf(playable.getAnalyticsId()), 2));
					} catch (InstantiationException ie) {
						ItvLog.w(TAG, ie.toString());
					} catch (WrongParameterException wse) {
						ItvLog.w(TAG, wse.toString());
					}
					break;
				case ASSET:
					try {
						ItvLog.d(TAG, "Adding analytics event START ASSET PLAYBACK");
						AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.START_PLAYING, 3, 7, String.valueOf(playable.getAnalyticsId()), 2, playable.getPosition()));
					} catch (InstantiationException ie) {
						ItvLog.w(TAG, ie.toString());
					} catch (WrongParameterException wse) {
						ItvLog.w(TAG, wse.toString());
					}
					break;
				default:
					break;
				}
				mPlaybackStarted = true;
			}
		}

		@Override
		public void onStopPlayback(Playable playable, boolean finishedPlayback) {
			// finishedPlayback selects the value 1 when playback ran to the end and 2 otherwise.
			// Channel tune-outs carry the playback duration instead of a position.
			if (playable != null && mPlaybackStarted) {
				switch (playable.getType()) {
				case TV_CHANNEL:
					try {
						ItvLog.d(TAG, "Adding analytics event TUNE OUT CHANNEL");
						AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.TUNE_OUT, 3, 1, String.valueOf(playable.getAnalyticsId()), 2, playable.getPlaybackDuration()));
					} catch (InstantiationException ie) {
						ItvLog.w(TAG, ie.toString());
					} catch (WrongParameterException wse) {
						ItvLog.w(TAG, wse.toString());
					}
					break;
				case ASSET:
					try {
						ItvLog.d(TAG, "Adding analytics event STOP PLAYBACK ASSET finished " + finishedPlayback);
						AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.STOP_PLAYING, 3, 7, String.valueOf(playable.getAnalyticsId()), 2, finishedPlayback ? 1 : 2, playable.getPosition()));
					} catch (InstantiationException ie) {
						ItvLog.w(TAG, ie.toString());
					} catch (WrongParameterException wse) {
						ItvLog.w(TAG, wse.toString());
					}
					break;
				default:
					break;
				}
				mPlaybackStarted = false;
			}
		}

		@Override
		public void onTabEnter(ItvCommonObject root) {
			// A null root logs nothing. The search tab is built with TabListener(Fragment), which
			// leaves root null, so entering or leaving search never produces a tab event.
			if (root == null) return;
			switch (root.getType()) {
			case VOD:
				try {
					ItvLog.d(TAG, "Adding analytics event ENTER VOD");
					AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.ENTER_WEB_VOD));
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				} catch (WrongParameterException wse) {
					ItvLog.w(TAG, wse.toString());
				}
				break;
			case LIVE_TV:
				try {
					ItvLog.d(TAG, "Adding analytics event ENTER LIVETV");
					AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.ENTER_EPG));
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				} catch (WrongParameterException wse) {
					ItvLog.w(TAG, wse.toString());
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onTabExit(ItvCommonObject root) {
			if (root == null) return;
			switch (root.getType()) {
			case VOD:
				try {
					ItvLog.d(TAG, "Adding analytics event EXIT VOD");
					AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.EXIT_WEB_VOD));
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				} catch (WrongParameterException wse) {
					ItvLog.w(TAG, wse.toString());
				}
				break;
			case LIVE_TV:
				try {
					ItvLog.d(TAG, "Adding analytics event EXIT LIVETV");
					AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.EXIT_EPG));
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				} catch (WrongParameterException wse) {
					ItvLog.w(TAG, wse.toString());
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onSearch(ItvCommonObject root, String query) {
			// Only a VOD root produces an event. A search over any other root type is not logged.
			if (root.getType() == ItvObjectType.VOD) {
				try {
					ItvLog.d(TAG, "Adding analytics event SEARCH VOD");
					AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.SEARCH_VOD));
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				} catch (WrongParameterException wse) {
					ItvLog.w(TAG, wse.toString());
				}
			}
		}

		@Override
		public void onVodPurchase() {
			try {
				ItvLog.d(TAG, "Adding analytics event PURCHASE VOD");
				AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.PURCHASE_VOD));
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			} catch (WrongParameterException wse) {
				ItvLog.w(TAG, wse.toString());
			}
		}

		@Override
		public void onTrickplay(Playable playable, int trickplayType) {
			try {
				ItvLog.d(TAG, "Adding analytics event TRICKPLAY");
				// Only ASSET playback produces a trickplay event, and LIVE_TV takes no action.
				// Callers pass 4 for pause, 1 for a fast-forward seek and 2 for any other seek.
				switch (playable.getType()) {
				case LIVE_TV:
					break;
				case ASSET:
					AnalyticsDataManager.getInstance().addEvent(EventFactory.createEvent(Event.ASSET_TRICKPLAY, 3, 7, String.valueOf(playable.getAnalyticsId()), 2, trickplayType, playable.getPosition()));
					break;
				default:
					ItvLog.d(TAG, "Unkonown playable type");
					break;
				}
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			} catch (WrongParameterException wse) {
				ItvLog.w(TAG, wse.toString());
			}
		}
	};

	/**
	 * Handler that sequences push/play and time tracking events
	 */
	private PlayerHandler playerHandler = new PlayerHandler();

	/**
	 * Created as a field initializer while the activity is constructed on the main thread, so the
	 * default Handler constructor binds it to the main looper. Every message, including those
	 * posted from player or device callbacks, is handled on the UI thread in the order it was
	 * sent.
	 */
	private class PlayerHandler extends Handler {
		public final int START_PLAYBACK = 0, STOP_PLAYBACK = 1, INVALIDATE_ID = 2,
				SEND_START_PLAY_EVENT = 3, SEND_STOP_PLAY_EVENT = 4,
				NOTIFY_MSE_COMMAND_STATUS = 5;

		/**
		 * Command ids from START_PLAYBACK messages. Each id is added after its playback call and
		 * removed 5000 ms later by an INVALIDATE_ID message.
		 */
		private ArrayList<Integer> commandList = new ArrayList<Integer>();

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case START_PLAYBACK:
				// arg1 carries the device's command id and arg2 the start position. An MSEBundle
				// comes from pushContent. Its startLocally is true, so a pushed item plays on this
				// tablet instead of being forwarded again to the companion.
				if (msg.obj instanceof MSEBundle) {
					ItvLog.i(TAG, "Starting playback from MSE device " + ((MSEBundle) msg.obj).device.toString() + " for command " + msg.arg1);
					startPlaybackOf((MSEBundle) msg.obj, true, true, msg.arg2, msg.arg1);
				} else if (msg.obj instanceof ItvCommonObject) {
					startPlaybackOf((ItvCommonObject) msg.obj, false, true, msg.arg2);
				}
				commandList.add(msg.arg1);
				sendMessageDelayed(obtainMessage(INVALIDATE_ID, msg.arg1, 0), 5000); // Invalidate command id after 5 seconds
				break;
			case INVALIDATE_ID:
				// The cast to Integer is required. Without it, remove(int) would treat the id as a
				// list index, and could throw or remove the wrong entry.
				commandList.remove((Integer) msg.arg1);
				break;
			case SEND_START_PLAY_EVENT:
				analytics.onStartPlayback((Playable) msg.obj);
				break;
			case SEND_STOP_PLAY_EVENT:
				// arg1 == 0 means playback finished. onFinish sends 0, while onError and onStop
				// send 1.
				analytics.onStopPlayback((Playable) msg.obj, msg.arg1 == 0);
				break;
			case NOTIFY_MSE_COMMAND_STATUS:
				showMseCommandStatus((String) msg.obj);
				break;
			}
		}	
	}

	/**
	 * Handler that sequences parental control startups/expire times
	 */
	private Handler parentalControlScheduler = new Handler() {
		// Handles the rating-expiry re-check. It repeats the request locally and unforced. If the
		// program is still allowed and has the same URI, the player is left running and only the
		// schedule and details are refreshed. If it is no longer allowed, the player stops and the
		// parental overlay is shown.
		public void handleMessage(Message msg) {
			startPlaybackOf((ItvCommonObject) msg.obj, true);
		}
	};

	private RemoteControl remote = new RemoteControl() {
		@Override
		public void sendKey(ItvScreenRemoteKey key) {
			if (defaultBox != null) {
				StbManager.getInstance().sendKeyCommand(defaultBox, key);
			}
		}
	};

	/**
	 * The clicked view's id selects the action and its tag carries the target device. For a push,
	 * it reads the current item from the local player and sends its URI and position. If the
	 * player was never created, the push silently does nothing. The flipper is hidden after every
	 * action.
	 */
	private View.OnClickListener mseActionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int action = v.getId();
			ItvScreenDevice device = (ItvScreenDevice) v.getTag();
			if (action == R.id.mse_list_push) {
				Playable playable;
				try {
					playable = playerManager.pullContent();
					if (playable != null) {
						StbManager.getInstance().sendPushCommand(device, playable.getUri(), playable.getPosition());
					}
				} catch (InstantiationException e) {}
			} else if (action == R.id.mse_list_pull) {
				StbManager.getInstance().sendPullCommand(device);
			} else if (action == R.id.mse_list_companion) {
				setCompanionDevice(device);
			}
			mseFlipper.hide();
		}
	};


	/*
	 * NFC methods
	 */

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// Any failure while reading the current playable, including a null playable or a missing
		// player, is caught. The message is then sent with "false" in the first record and the
		// fallback values below.
		String pullJSON = "NULL";
		String contentType = "NULL";
		String id = "NULL";
		String position = "0";
		String customer = "NO_CUSTOMER";
		boolean valid = true;
		try {
			Playable playable = playerManager.pullContent();
			pullJSON = playable.getUri();
			position = String.valueOf(playable.getPosition());
			customer = FollowUpData.getInstance().customerId;
		} catch (Exception e) {
			valid = false;
			pullJSON = "NULL";
			position = "0";
			customer = "NO_CUSTOMER";
			ItvLog.i(TAG, "No playable for NFC");
		}
		// The record order is validity, customer id, URI, position, followed by an application
		// record. onNewIntent reads indices 0 to 3 in the same order, so the two must change
		// together. Payloads use getBytes() with the default charset, and the reader decodes them
		// with new String() the same way.
		NdefMessage msg =  new NdefMessage(new NdefRecord[] {
				createMimeRecord ("application/com.vallenex.android.itvfusion.devices", String.valueOf(valid).getBytes()),
				createMimeRecord ("application/com.vallenex.android.itvfusion.devices", customer.getBytes()),
				createMimeRecord ("application/com.vallenex.android.itvfusion.devices", pullJSON.getBytes()),
				createMimeRecord ("application/com.vallenex.android.itvfusion.devices", position.getBytes()),
				NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")
		});
		return msg;
	}

	/**
	 * Builds a TNF_MIME_MEDIA record whose type is the MIME string encoded in US-ASCII, with an
	 * empty id and the given payload. This MIME type matches the one the NDEF intent filter in
	 * onCreate accepts.
	 */
	public NdefRecord createMimeRecord (String mimeType, byte[] payload) {
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		NdefRecord mimeRecord = new NdefRecord (
				NdefRecord.TNF_MIME_MEDIA, 
				mimeBytes, new byte[0], payload);
		return mimeRecord;
	}
	/*
	 * ^
	 * | NFC
	 * end NFC
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		emergencyRelease = false;
		// Nothing below can work without both singletons. In that case release() resets the login
		// flag and hands over to the initializer activity instead of building the screen.
		if (!ItvEdgeManager.isInstantiated() || !BrandingDataManager.isInstantiated()) {
			release();
		} else {
			mWrapper = new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light);

			RecordingsDataManager.isInstantiated();
			ItvLog.d(TAG, getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_width) + ":" + getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height));
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.main);

			// Hides the remote control just before its first draw, after layout has measured it.
			// The listener removes itself so it runs once, and returning false cancels that single
			// frame.
			findViewById(R.id.main_remote_control).getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						
						@Override
						public boolean onPreDraw() {
							findViewById(R.id.main_remote_control).getViewTreeObserver().removeOnPreDrawListener(this);
							findViewById(R.id.main_remote_control).setVisibility(View.GONE);
							return false;
						}
					});

			// mseFlipper and remoteControl are looked up only when multi-screen is on. Code that
			// uses them without a null check relies on the menu items that open them being
			// disabled otherwise.
			if (FollowUpData.getInstance().hasMultiScreen()) {
				mseFlipper = (MseFlipper) findViewById(R.id.main_mse_flipper);
				mseFlipper.addAction(R.string.mse_action_set_companion, R.id.mse_list_companion, true, mseActionListener);
				mseFlipper.addAction(R.string.mse_action_pull, R.id.mse_list_pull, false, mseActionListener);
				mseFlipper.addAction(R.string.mse_action_push, R.id.mse_list_push, false, mseActionListener);

				remoteControl = (RemoteControlLayout) findViewById(R.id.main_remote_control);
				remoteControl.setRCLister(rcListener);
				remoteControl.setBackgroundColor(0xFF3F3F3F);
			}

			if (FollowUpData.getInstance().hasAnalytics()) {
				AnalyticsManager.startWorkerThread();
			}
			detailsHandler = new DetailsHandler((FrameLayout) findViewById(R.id.main_details));
			previewPresenter = new PreviewHandler(this);
			resumingFromPause = false;
			getActionBar().setDisplayShowTitleEnabled(false);
			try {
				if(BrandingDataManager.getInstance().getOperatorLogo() != null){
					getActionBar().setLogo(new BitmapDrawable(getResources(), BrandingDataManager.getInstance().getOperatorLogo()));
				}else{
					getActionBar().setLogo(R.drawable.logo_itvfusion);
				}
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
			
			getActionBar().setDisplayUseLogoEnabled(true);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// getDefaultAdapter returns null on hardware without NFC. Every later NFC call is
			// therefore guarded by mAdapter != null.
			mAdapter = NfcAdapter.getDefaultAdapter(this);
			// The PendingIntent targets this same activity with SINGLE_TOP. NFC messages received
			// while in the foreground arrive in onNewIntent on this instance instead of launching
			// a new one.
			pendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
			IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
			try {
				ndef.addDataType("application/com.vallenex.android.itvfusion.devices");
			} catch (IntentFilter.MalformedMimeTypeException e) {
				ItvLog.w(TAG, e.toString());
			}
			intentFiltersArray = new IntentFilter[] {ndef, };
			techListsArray = new String[][] { new String[] { NfcF.class.getName() } };

			if (FollowUpData.getInstance().hasRecommendations()) {
				try {
					RecommendationsDataManager.instantiate(
							getString(R.string.recommendations_title),
							getString(R.string.recommendation_for_last_seen),
							(ItvFusionApp) getApplication());
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			// Shown as not cancelable so the user waits for initialization. It is dismissed at the
			// end of InitCompleteRunnable.run.
			pd = ProgressDialog.show(mWrapper, null, getResources().getText(R.string.initializing), false);

			if (FollowUpData.getInstance().hasPlayback()) {
				HlsPlayer.createInstance(getContext(), (RelativeLayout) findViewById(R.id.main_player_holder));
			}
			chacheFragmentLayout();

			if (mAdapter != null) {
				mAdapter.setNdefPushMessageCallback(this, this);
			}
			// Starts the background setup. Its result is applied by InitCompleteRunnable, from
			// onPostExecute or from a later onResume.
			new Initialize().execute();
		}
	}

	/**
	 * Writes LOGGED_IN = "NO" into the shared preferences file named after the Login class,
	 * whereas logout(String) writes the activity's own preference file. It then starts the
	 * initializer by an action string built from the package name and finishes this activity.
	 */
	public void release() {
		ItvLog.w(TAG, "ItvEdgeManager has died");

		// reset prefs
		SharedPreferences prefs = getSharedPreferences(Login.class.getName(), MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("LOGGED_IN", "NO");
		edit.commit();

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
	public void onNewIntent(Intent intent) {
		// Only the first NdefMessage is used. resumePlayable is cleared only once a message is
		// actually present, and stays null when there are fewer than four records. The first
		// payload must read "true" and the second must equal this user's customerId. Example:
		// payloads "true", own id, a URI and "1200" give an ItvPlayableObject for that URI at
		// position 1200. A non-numeric position leaves it null. The next onResume plays it.
		ItvLog.d(TAG, intent.toString());
		Parcelable[] rawMsgs = 
				intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
			return;
		}
		NdefMessage msg = (NdefMessage) rawMsgs[0];
		NdefRecord[] records = msg.getRecords();
		resumePlayable = null;
		if (records == null || records.length < 4) {
			return;
		}
		if (Boolean.valueOf(new String(records[0].getPayload())) &&
				new String(records[1].getPayload()).equals(FollowUpData.getInstance().customerId)) {
			try {
				resumePlayable = new ItvPlayableObject(new String(records[2].getPayload()),
						Integer.valueOf(new String(records[3].getPayload())));
			} catch (NumberFormatException e) {
				ItvLog.w(TAG, e.toString());
				resumePlayable = null;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		ItvLog.d(TAG, "onResume() called");
		// Covers the case where Initialize finished but onPostExecute did not run the completion
		// step. initTaskCompleted confirms the background part is done before running it here.
		if (initializationComplete != null && initializationComplete.initTaskCompleted) {
			initializationComplete.run();
			initializationComplete  = null;
		}

		if (AnalyticsManager.isInstantiated()) {
			try {
				AnalyticsManager.resume();
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
		}

		// onPause releases StbManager, so it is created again here before the device list below
		// uses it.
		if (FollowUpData.getInstance().hasMultiScreen() && StbManager.getInstance() == null) {
			StbManager.instantiate((ItvFusionApp) getApplication());
		}

		// Repeats the onCreate check because the singletons may be gone by the time the activity
		// resumes.
		if (!ItvEdgeManager.isInstantiated() || !BrandingDataManager.isInstantiated()) {
			release();
		} else {
			LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));

			if (mAdapter != null) {
				mAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techListsArray);
			}

			// The device list is rebuilt on every resume. THIS_SCREEN comes first when playback is
			// supported, followed by every known device with at least one of PUSH, PULL or REMOTE.
			mseList = new ArrayList<ItvScreenDevice>();
			try {
				if (RecommendationsDataManager.isInstantiated()) {
					RecommendationsDataManager.getInstance().initializeLastSeenAsset(this);
				}
			} catch (InstantiationException e1) {}

			if (FollowUpData.getInstance().hasPlayback()) {
				THIS_SCREEN.setName(new StringBuilder(getString(R.string.your_device)).append(System.getProperty("line.separator")).append(StbManager.deviceName).toString());
				THIS_SCREEN.setIdentifier(FollowUpData.getInstance().deviceId);
				mseList.add(THIS_SCREEN);
			} else {
				THIS_SCREEN = null;
			}
			// Any remote companion chosen before the pause is dropped here, and the target goes
			// back to the local screen, or to null when playback is off.
			companionDevice = THIS_SCREEN;

			if (FollowUpData.getInstance().hasMultiScreen()) {
				mseList.addAll(StbManager.getInstance().getDevicesWithAnyCapability(
						ItvScreenCapability.PUSH, ItvScreenCapability.PULL, ItvScreenCapability.REMOTE));
				mseAdapter = new ItvScreenAdapter(getContext(), R.layout.itv_screen, mseList);
				mseFlipper.setListAdapter(mseAdapter);
				StbManager.getInstance().setPlayerCommunicator(playerManager);
				StbManager.getInstance().setOnItvScreenChangeListener(itvScreenChangeListener);
			}

			if (resumingFromPause) {
				if (!ParentalControlManager.getInstance().isLocked()) {
					// Re-locks parental control if it was left unlocked. On later resumes the
					// options menu has already been created, so menuHandle is available.
					lockParental(menuHandle.findItem(R.id.menu_unlock));
				}

				if (FollowUpData.getInstance().hasMultiScreen()) {
					StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
				}

				try {
					RecordingsDataManager.resume();
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}

				try {
					AnalyticsManager.resume();
				} catch (Exception e) {
					ItvLog.w(TAG, e.toString());
				}
				// Replays what was playing at pause time, or what NFC delivered, from its stored
				// position. forcePlayback is true, so it restarts even if it is the current URI.
				if (resumePlayable != null) {
					startPlaybackOf(resumePlayable, true, true, resumePlayable.getPosition());
				}
			}

			// The tracking manager needs the player's tracking provider. onPause releases it, so
			// it is created again whenever the player exists and it is missing.
			if (!TrackingDataManager.isInstantiated() && HlsPlayer.isInstantiated()) {
				try {
					TrackingDataManager.instantiate(this, FollowUpData.getInstance().trackingData, HlsPlayer.getInstance().getTrackingProvider(), (ItvFusionApp) getApplication());
				} catch (InstantiationException ie) {
					ItvLog.d(TAG, ie.toString());
				}
			}
			// Set last, so the restart block above is skipped on the very first resume.
			resumingFromPause = true;
		}
	}

	@Override
	public void onRestart() {
		// When the edge manager is gone, the activity hands over to the initializer instead of
		// restarting normally.
		if (!ItvEdgeManager.isInstantiated()) {
			release();
		} else {
			super.onRestart();
		}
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

	/**
	 * Before returning, this feeds the player's current item through showRecommendations. That may
	 * replace currentAssetPlayable and save it to preferences. If the item is not an asset past
	 * the threshold, the previously stored asset is returned.
	 */
	public ItvPlayableObject getCurrentAssetPlayable(){
		try {
			showRecommendations(HlsPlayer.getInstance().pullPlayable());
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		}
		return currentAssetPlayable;
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		ItvLog.d(TAG, "Level: " + level);
	}

	public void setItvScreenDevice(final ItvScreenDevice device) {
		// The adapter update is posted with runOnUiThread, so callers such as pushContent may be
		// on any thread. Nothing happens when the list has no adapter yet.
		if (((ListView) findViewById(R.id.main_itvscreen_list)).getAdapter() != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					((ItvScreenAdapter)((ListView) findViewById(R.id.main_itvscreen_list)).getAdapter()).setCurrentPushDevice(device);
				}
			});
		}
	}

	private void showMseCommandStatus(String message) {
		Toast.makeText(mWrapper, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Restricted objects are previewed only after the unlock dialog succeeds. Unrestricted ones
	 * are previewed at once. A failure inside the presenter is only logged.
	 */
	public void previewDetails(final ItvCommonObject itvObject) {
		Runnable preview = new Runnable() {
			public void run() {

				try {
					previewPresenter.present(itvObject);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}
		};
		if (itvObject.isRestricted()) {
			showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), preview);
		} else {
			preview.run();
		}
	}

	/**
	 * The overloads fill in defaults one step at a time: not local, not forced, position 0, then
	 * no device and no command id. Position 0 is still applied because only negative positions are
	 * skipped.
	 */
	public void startPlaybackOf(ItvCommonObject playable) {
		startPlaybackOf(playable, false);
	}

	public void startPlaybackOf(ItvCommonObject playable, boolean startLocally) {
		startPlaybackOf(playable, startLocally, false);
	}

	public void startPlaybackOf(ItvCommonObject playable, boolean startLocally, boolean forceStartPlayback) {
		startPlaybackOf(playable, startLocally, forceStartPlayback, 0);
	}

	public void startPlaybackOf(ItvCommonObject playable, boolean startLocally, boolean forcePlayback, int position) {
		MSEBundle bundle = new MSEBundle();
		bundle.playable = playable;
		startPlaybackOf(bundle, startLocally, forcePlayback, position, null);
	}

	public void startPlaybackOf(final MSEBundle bundle, final boolean startLocally, final boolean forcePlayback, final int position, final Integer commandId) {

		// A request that is not local and has no companion is ignored. This happens, for example,
		// when a push arrives right after the companion disconnected, or when playback is
		// disabled.
		if (!startLocally && companionDevice == null) { // E.g. "incident" asset/channel is pushed right after companion disconnected
			ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
		} else if (!startLocally && companionDevice != THIS_SCREEN) {
			final Runnable sendToCompanion = new Runnable() {
				public void run() {
					StbManager.getInstance().sendPushCommand(companionDevice, bundle.playable.getUri(), -1);
				}
			};
			if (bundle.playable.getType() == ItvObjectType.TV_CHANNEL) {
				try {
					if (ParentalControlManager.getInstance().getPermissions(EpgDataManager.getInstance().getCurrentScheduledProgram(bundle.playable)).isAllowed()) {
						sendToCompanion.run();
					} else {
						ItvLog.d(TAG, "sending restricted programs is not allowed");
						playerHandler.post(new Runnable() {
							public void run() {
								showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);
							}
						});
					}
				} catch (EpgDataManager.EpgNotCollectedException e) {
					ItvLog.w(TAG, e.toString());
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
			} else {
				if (!bundle.playable.isRestricted()) {
					sendToCompanion.run();
				} else {
					playerHandler.post(new Runnable() {
						public void run() {
							showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), sendToCompanion);
						}
					});
				}				
			}
		} else {
			// Local path. While a resolve task is running, this request is dropped.
			if (!startPlaybackLocked) {
				startPlaybackLocked = true;

				final ItvCommonObject playable = bundle.playable; 

				// playerListener.onError returns at once for a null playable, so the only visible
				// effect is the -1 status sent back to a requesting device.
				if (playable == null) {
					playerListener.onError(null);
					
					if (bundle.device != null && commandId != null) {
						StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId);
					}
					startPlaybackLocked = false;
					return;
				}

				if (findViewById(R.id.replay_frame) != null) {
					((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.replay_frame));
				}

				boolean parentalHasBeenOn = false;
				// An existing parental overlay means the player was stopped by parental control.
				// The overlay is removed and a restart is forced even for the same URI. Example:
				// same URI, not forced, overlay present, so forceStartPlayback becomes true.
				if (findViewById(R.id.parental_alert_view) != null) {
					((RelativeLayout) findViewById(R.id.main_player_holder)).removeView(findViewById(R.id.parental_alert_view));
					// Playback was modified by parental control so a playback start launch necessary
					parentalHasBeenOn = true;
				}
				final boolean forceStartPlayback = forcePlayback || parentalHasBeenOn;

				// Cancels any pending rating re-check, because a new one is scheduled from this
				// request's result.
				parentalControlScheduler.removeMessages(0);


				new AsyncTask<ItvCommonObject, Void, ItvCommonObject>() {
					private ItvCommonObject playbackInfoCarrier = null;

					@Override
					protected ItvCommonObject doInBackground(ItvCommonObject... item) {
						ItvCommonObject updatedItem = item[0];

						try {
							if (item[0] instanceof ItvRecordingObject) {
								playbackInfoCarrier = item[0];
							} else {
								ItvLog.d(TAG, "Getting object at " + item[0].getUri());
								if (item[0] instanceof Playable && item[0] != resumePlayable) {
									playbackInfoCarrier = item[0];
								} else {
									playbackInfoCarrier = AbsDataManager.get(item[0].getUri());
								}
								/*
								 * Set position
								 */
								if (position >= 0) {
									((Playable) playbackInfoCarrier).setPosition(position);
								}
								if (playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL) {
									updatedItem = EpgDataManager.getInstance().getCurrentProgram(item[0]);
								} else {
									updatedItem = playbackInfoCarrier;
								}
							}
						} catch (Exception e) {
							ItvLog.w(TAG, e.toString());
							updatedItem = null;
						}
						return updatedItem;
					}

					@Override
					protected void onPostExecute(final ItvCommonObject parentalInfoCarrier) {
						// Cleared first, so a request made from this callback, such as a retry
						// after unlocking, is not dropped.
						startPlaybackLocked = false;
						
						// Fetching the object failed, so a requesting device is told -1 and
						// nothing else changes.
						if (playbackInfoCarrier == null) {
							ItvLog.i(TAG, "Could not get playable");
							if (bundle.device != null && commandId != null) {
								StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId);
							}
							return;
						}
						
						// technically play check
						if (!playbackInfoCarrier.isTechnicallyPlayable()) {
							if (bundle.device != null && commandId != null) {
								StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.TECHNICALLY_UNPLAYABLE.getValue(), commandId);
							}
							return;
						}
						
						// legal restrictions check
						if (!((Playable) playbackInfoCarrier).hasPlaybackUrl()) {
							if (bundle.device != null && commandId != null) {
								StbManager.getInstance().sendStatusUpdate(bundle.device, PlayStatus.NOT_PURCHASED.getValue(), commandId);
							}
							return;
						}
						
						if(!(playbackInfoCarrier.isTechnicallyPlayable())){
							displayNonHls();
							if (bundle.device != null && commandId != null) {
								StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId);
							}
							return;
						}

						// Permissions are checked against the returned item, which is the current
						// program for channels and can be null when the program lookup failed. A
						// null response takes the blocked branch.
						ParentalControlManager.Response parentalControl = ParentalControlManager.getInstance().getPermissions(parentalInfoCarrier);
						if (parentalControl != null && parentalControl.isAllowed()) {
							// The player is restarted only when forced, when nothing is playing,
							// or when the URI differs. Otherwise playback continues and only the
							// scheduling and details below are refreshed.
							if (forceStartPlayback || currentPlayable == null || !currentPlayable.getUri().equals(playbackInfoCarrier.getUri())) {
								ItvLog.d(TAG, "Starting playback of " + ((Playable) playbackInfoCarrier).getPlaybackUrl() + " from " + ((Playable) playbackInfoCarrier).getPosition() + " msec");
								/*
								 * Start playback only if content is playable.
								 */
								try {
									// If the fragment covers the player and the player is not in
									// full screen, the fragment is shrunk so the video becomes
									// visible. shrinkFragment also starts the player.
									if (!playerManager.isFullScreen() && fragmentFullScreen) {
										shrinkFragment();
									}
									// setItvObject reports whether playback began. A requesting
									// device gets 0 on success and -1 on failure.
									boolean playableStarted = HlsPlayer.getInstance().setItvObject(((Playable) playbackInfoCarrier));
									if (playableStarted) {
										try {
											getCurrentFragment().notifyPlaybackChanged(playbackInfoCarrier);
										} catch (FragmentDetachedException e) {
											ItvLog.w(TAG, e.toString());
										}
										
										if (bundle.device != null && commandId != null) {
											StbManager.getInstance().sendStatusUpdate(bundle.device, 0, commandId);
										}
										try {
											// Stores the channel index so that Initialize can
											// start from it next time. Initialize reads it with
											// default 0 and clamps it to the lineup.
											if (EpgDataManager.isInstantiated() && playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL) {
												Editor edit = ((Activity) getContext()).getPreferences(MODE_PRIVATE).edit();
												edit.putInt("LAST_PLAYED_CHANNEL", EpgDataManager.getInstance().findChannel(playbackInfoCarrier));
												edit.commit();
											}
										} catch (InstantiationException ie) {
											ItvLog.w(TAG, ie.toString());
										}
									} else {
										if (bundle.device != null && commandId != null) {
											StbManager.getInstance().sendStatusUpdate(bundle.device, -1, commandId);
										}
									}
								} catch (InstantiationException ie) {
									ItvLog.w(TAG, ie.toString());
								}
							}
							
							// The expiry time is absolute, and the delay re-checks one second
							// after it. Example: an expiry 60 000 ms from now gives a delay of 61
							// 000 ms. Message what 0 matches removeMessages(0). A time already
							// past gives a negative delay, which Handler treats as immediate.
							if (parentalControl.getExpireTime() >= 0) {
								parentalControlScheduler.sendMessageDelayed(parentalControlScheduler.obtainMessage(0, playbackInfoCarrier), parentalControl.getExpireTime() - System.currentTimeMillis() + 1000);
							} else if (parentalInfoCarrier == null && playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL) {
								if (EpgDataManager.isInstantiated()) {
									try {
										long scheduleEnd = EpgDataManager.getInstance().getNextProgramStartTime(playbackInfoCarrier);
										if (scheduleEnd != -1) {
											parentalControlScheduler.sendMessageDelayed(parentalControlScheduler.obtainMessage(0, playbackInfoCarrier), scheduleEnd - System.currentTimeMillis() + 1000);
										}
									} catch (InstantiationException ie) {
										ItvLog.w(TAG, ie.toString());
									}
								}
							}
						} else {
							// A blocked request that is not local asks for the PIN on the UI
							// thread and then repeats the exact same request. The return skips the
							// currentPlayable and details update.
							if (!startLocally) {
								playerHandler.post(new Runnable() {
									public void run() {
										showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable() {
											public void run() {
												startPlaybackOf(bundle, startLocally, forcePlayback, position, commandId);
											}
										});
									}
								});
								return;
							} else {
								ItvLog.d(TAG, "Stopping player due to parental control");
								try {
									HlsPlayer.getInstance().stop(true);
								} catch (InstantiationException ie) {
									ItvLog.w(TAG, ie.toString());
								}
								displayParentalAlert();
								
								if (bundle.device != null && commandId != null) {
									StbManager.getInstance().sendStatusUpdate(bundle.device, 2, commandId);
								}
							}
						}
						if (parentalControl.getExpireTime() >= 0) {
							ItvLog.i(TAG, "Scheduling parental control for end time");
							parentalControlScheduler.sendMessageDelayed(parentalControlScheduler.obtainMessage(0, playbackInfoCarrier), parentalControl.getExpireTime() - System.currentTimeMillis() + 1000);
						} else if (parentalInfoCarrier == null && playbackInfoCarrier.getType() == ItvObjectType.TV_CHANNEL) {
							if (EpgDataManager.isInstantiated()) {
								try {
									long scheduleEnd = EpgDataManager.getInstance().getNextProgramStartTime(playbackInfoCarrier);
									if (scheduleEnd > 0) {
										ItvLog.i(TAG, "Scheduling parental control for next begin time " + scheduleEnd);
										parentalControlScheduler.sendMessageDelayed(parentalControlScheduler.obtainMessage(0, playbackInfoCarrier), scheduleEnd - System.currentTimeMillis() + 1000);
									}
								} catch (InstantiationException ie) {
									ItvLog.w(TAG, ie.toString());
								}
							}
						}
						// Both allowed and locally blocked items become current, so a blocked
						// channel still counts as playing for the next re-check and for
						// setParentalIconState.
						currentPlayable = playbackInfoCarrier;
						detailsHandler.displayDetails(parentalInfoCarrier);

					}
				}.execute(playable);
			}
		}
	}

	private void displayParentalAlert() {
		// The overlay is added at most once, full size and centered in the player holder. Its
		// presence is what startPlaybackOf later reads as playback having been stopped by parental
		// control.
		if(findViewById(R.id.parental_alert_view)==null){
			LayoutParams parentalAlertParams = new LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			parentalAlertParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			((RelativeLayout) findViewById(R.id.main_player_holder)).addView(LayoutInflater.from(this).inflate(R.layout.parental_overlay, null), parentalAlertParams);
		}
	}

	private void displayNotTechnicallyPlayable() {
		Toast.makeText(mWrapper, getString(R.string.technically_unplayable), Toast.LENGTH_SHORT).show();
	}

	private void displayNonHls() {
		Builder nonHlsDialog = new Builder(mWrapper);
		nonHlsDialog.setMessage(R.string.video_error);
		nonHlsDialog.setTitle(R.string.error);
		nonHlsDialog.show();

	}

	public ItvCommonObject getCurrentPlayback() {
		return currentPlayable;
	}

	/**
	 * device and the caller's command id are set only for pushes from another screen. Every status
	 * reply requires both to be non-null, so local requests never send one.
	 */
	private class MSEBundle {
		private ItvScreenDevice device;
		private ItvCommonObject playable;
	}

	/**
	 * Tells the fragment in the holder, on every size change, whether it is currently expanded. It
	 * is installed by the expand and shrink animation listeners.
	 */
	private SizeChangedListener sizeListener = new SizeChangedListener() {
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyLayoutChanged(fragmentFullScreen);
		}
	};

	private PlayerManager playerManager = new PlayerManager() {

		// The player holder's original layout params, captured on the first switch to full screen.
		// restoreSize does nothing until they have been captured.
		private LayoutParams playerLayoutParams = null;

		@Override
		public void goFullScreen() throws InstantiationException {

			// Visibility of main_fragment_holder doubles as the full-screen flag: isFullScreen is
			// true exactly when it is INVISIBLE. Any other code that hides that holder this way
			// would read as full screen.
			findViewById(R.id.main_fragment_holder).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_details).setVisibility(View.INVISIBLE);
			findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);

			if (playerLayoutParams == null) {
				playerLayoutParams = (LayoutParams) findViewById(R.id.main_player_holder).getLayoutParams();
			}
			((RelativeLayout) findViewById(R.id.main_player_holder)).setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// The surface reset is posted so it runs after the new layout params have been applied
			// to the holder.
			findViewById(R.id.main_player_holder).post(new  Runnable() {
				@Override
				public void run() {
					try {
						HlsPlayer.getInstance().resetSurface();
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
			});

			findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			getActionBar().hide();

			if (mseFlipper != null) {
				mseFlipper.hide();
			}
			if (remoteControl != null) {
				remoteControl.hide();
			}
		}

		@Override
		public void restoreSize() throws InstantiationException {
			if (playerLayoutParams != null) {

				findViewById(R.id.main_fragment_holder).setVisibility(View.VISIBLE);
				findViewById(R.id.main_details).setVisibility(View.VISIBLE);
				findViewById(R.id.main_itvscreen_list).setVisibility(View.VISIBLE);
				((RelativeLayout) findViewById(R.id.main_player_holder)).setLayoutParams(playerLayoutParams);

				findViewById(R.id.main_player_holder).post(new  Runnable() {
					@Override
					public void run() {
						try {
							HlsPlayer.getInstance().resetSurface();
						} catch (InstantiationException e) {
							ItvLog.w(TAG, e.toString());
						}
					}
				});

				findViewById(R.id.main_player_holder).setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				getActionBar().show();
				((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyLayoutChanged(fragmentFullScreen);
			}
		}

		@Override
		public boolean isFullScreen() throws InstantiationException {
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
			// No control over brightness
		}

		@Override
		public Playable pullContent() throws InstantiationException {
			return (Playable) HlsPlayer.getInstance().pullPlayable();
		}

		// Called for a push from another device. The URI is wrapped in a bare object, which makes
		// doInBackground fetch the full item. Command id and position travel in arg1 and arg2, and
		// playback starts on the main thread through playerHandler. It returns false in every
		// case.
		@Override
		public boolean pushContent(ItvScreenDevice device, int commandId, String uri, int position) {
			ItvLog.d(TAG, uri);
			ItvLog.d(TAG, String.valueOf(position));
			setItvScreenDevice(device);
			// Got push from external device. Play even if fragment is open.
			ItvCommonObject receivedContent = new ItvCommonObject();
			receivedContent.setUri(uri);
			MSEBundle bundle = new MSEBundle();
			bundle.playable = receivedContent;
			bundle.device = device;
			playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.START_PLAYBACK, commandId, position, bundle));
				return false;

		}

		// Maps each failure status to a message and replaces ##STB_NAME## with the device name.
		// Statuses not listed, or devices without a name, produce no toast. The toast is shown
		// through playerHandler on the UI thread.
		@Override
		public void onNotificationReceived(ItvScreenDevice device, int commandId, PlayStatus status) {
			ItvLog.d(TAG, "Notification received from " + device.getName() + " result " + status.toString());
			String message = null;
			switch (status) {
			case TECHNICALLY_UNPLAYABLE:
				 message = getString(R.string.push_failed_technically_unplayable);
				 break;
			case NO_CONTENT:
				message = getString(R.string.pull_failed_no_content);
				break;
			case PARENTAL:
				message = getString(R.string.push_failed_parental);
				break;
			case REQUEST_REJECTED:
				message = getString(R.string.command_failed_rejected);
				break;
			case RESTRICTED:
				message = getString(R.string.push_failed_legal);
				break;
			case CANNOT_EXECUTE:
				message = getString(R.string.push_failed_device_busy);
				break;
			case STANDBY:
				message = getString(R.string.push_failed_standby);
				break;
			case UNKNOWN_ERROR:
				message = getString(R.string.command_failed_unknown);
				break;
			case NOT_PURCHASED:
				message = getString(R.string.push_failed_not_purchased);
				break;
			default:
				break;
			}

			if (message != null && device.getName() != null) {
				playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.NOTIFY_MSE_COMMAND_STATUS, message.replace("##STB_NAME##", device.getName())));
			}
		}

		@Override
		public void stopPlayback(int commandId) throws InstantiationException {
			playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.STOP_PLAYBACK, commandId, 0));
		}

		// The bookmark is sent on a background thread. Failures are only logged, and the log text
		// reports the position in seconds.
		@Override
		public void setBookmark(int playableId, int position) {
			ItvLog.d(TAG, "Setting bookmark of " + playableId + " to " + position + " sec");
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
			}.execute(playableId, position);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		// Without the edge manager, no menu is inflated. menuHandle is saved for the many methods
		// that call findItem on it, including the locking code, the unlock dialog and
		// InitCompleteRunnable.
		if (!ItvEdgeManager.isInstantiated()) {
			result = super.onCreateOptionsMenu(menu);
		} else {
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.main_menu, menu);
			menuHandle = menu;
			if (FollowUpData.getInstance().hasMultiScreen()) {
				setCompanionDevice(companionDevice);
			} else {
				// Without multi-screen, the device and remote items stay disabled with icons
				// dimmed to alpha 100 out of 255.
				menuHandle.findItem(R.id.menu_mse).setEnabled(false);
				menuHandle.findItem(R.id.menu_mse).getIcon().setAlpha(100);
				menuHandle.findItem(R.id.menu_remote).setEnabled(false);
				menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
			}
			// This can restart playback, because setParentalIconState re-evaluates restricted
			// details whenever a master password exists.
			setParentalIconState(menuHandle.findItem(R.id.menu_unlock));
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int itemId = item.getItemId();
		ItvLog.d(TAG, "menu " + itemId);
		if (itemId == R.id.menu_logout) {
			logout();
			result = true;
		} else if (itemId == R.id.menu_discover) {
			discoverDevices();
			result = true;
		} else if (itemId == R.id.menu_unlock) {
			// The unlock item toggles. When locked it asks for the PIN, and when unlocked it locks
			// at once.
			if (ParentalControlManager.getInstance().isLocked()) {
				showUnlockDialog(item, null);
			} else {
				lockParental(item);
			}
			result = true;
		} else if (itemId == android.R.id.home) {
			((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyUpPressed();
			result = true;
		} else if (itemId == R.id.menu_mse) {
			// The device panel and the remote panel are mutually exclusive: opening either one
			// hides the other first.
			remoteControl.hide();
			if (mseFlipper.isShown()) {
				mseFlipper.hide();
			} else {
				mseFlipper.showList(companionDevice, currentPlayable);
			}
			result = true;
		} else if (itemId == R.id.menu_remote) {
			mseFlipper.hide();
			if (remoteControl.isShown()) {
				remoteControl.hide();
			} else {
				remoteControl.show();
			}
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onPause() {
		super.onPause();
		ItvLog.d(TAG, "onPause() called");
		if (AnalyticsManager.isInstantiated()) {
			try {
				AnalyticsManager.pause();
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
		}
		if (mAdapter != null) {
			mAdapter.disableForegroundDispatch(this);
		}
		// Pending rating re-checks are cancelled because the player is stopped below. onResume
		// starts playback again, which schedules a new re-check.
		parentalControlScheduler.removeMessages(0);

		if (HlsPlayer.isInstantiated()) {
			try {
				// Saves the player's current item so that onResume can replay it from its
				// position, then stops the player.
				resumePlayable = HlsPlayer.getInstance().pullPlayable();
				HlsPlayer.getInstance().stop(false);
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
		} else {
			resumePlayable = null;
		}

		StbManager.release();
		RecordingsDataManager.pause();
		TrackingDataManager.release();

		if (AnalyticsManager.isInstantiated()) {
			try {
				AnalyticsManager.pause();
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
		}
		((ItvFusionApp) getApplication()).releaseWakeLock();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Skipped after an emergency release, since that path runs exactly when these managers are
		// missing.
		if (ItvEdgeManager.isInstantiated() && !emergencyRelease) {
			try {
				ItvEdgeManager.getInstance().getImageManager().purgeCache();
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
			if (AnalyticsManager.isInstantiated()) {
				try {
					AnalyticsManager.stop();
				} catch (CalledFromWrongThreadException cwte) {
					// will not happen
				} catch (InstantiationException e) {
					// will not happen

				}
			}
			// release data managers and player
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

		}
	}

	/**
	 * Manual logout at user request.
	 */
	private void logout() {
		// Only a manual logout records a LOGOUT event. The communication-error path calls
		// logout(String) directly.
		analytics.onLogout();
		logout(null);
	}

	/**
	 * Logout with extra message
	 * @param message message passed to the login screen
	 */
	private void logout(String message) {
		// Clears the image cache, writes LOGGED_IN = "NO" to the activity's own preferences, then
		// opens Login with the message. The message is null for a manual logout.
		try {
			ItvEdgeManager.getInstance().getImageManager().clearHardCache();
		} catch (InstantiationException ie) {
			ItvLog.w(TAG, ie.toString());
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		Editor edit = prefs.edit();
		edit.putString("LOGGED_IN", "NO");
		edit.commit();
		Intent intent = new Intent(getContext(), Login.class);
		intent.putExtra("LOGGED_IN", false);
		intent.putExtra("LOGIN_MESSAGE", message);
		startActivity(intent);
		finish();
	}

	private void discoverDevices() {
		StbManager.getInstance().sendDiscoverCommand();
	}

	/*
	 *  AsyncTask 
	 */

	private class Initialize extends AsyncTask<Void, Void, Void> {

		/**
		 * Computed in the background and copied into InitCompleteRunnable, which starts it if no
		 * NFC URI was supplied.
		 */
		ItvChannelObject currentChannelObject = null;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the runnable exists before the
			// background code writes into it. The wake lock is held until onPostExecute.
			super.onPreExecute();
			// don't let CPU sleep while initializing
			initializationComplete = new InitCompleteRunnable();
			((ItvFusionApp) getApplication()).acquireWakeLock();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Everything below, including EpgDataManager, depends on these data managers. A
				// failure here is only logged, and later steps hit their own
				// InstantiationException.
				ItvEdgeManager.getInstance().instantiateEdgeDataManagers();
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
			
			// Retrieve and store the accounts of this device
			try{
				String deviceId = ItvEdgeManager.getInstance().getDeviceDate().getMacAddress();
				UsersDataManager.getInstance().retrieveAndStoreAccounts(deviceId);
				UsersDataManager.release();
			}catch(InstantiationException e){
				ItvLog.e(TAG, "InstantiationException!");
			}

			if (FollowUpData.getInstance().hasRS()) {
				try {
					RecordingsDataManager.instantiate((ItvFusionApp) getApplication());
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
			}
			if (FollowUpData.getInstance().hasAnalytics()) {
				try {
					AnalyticsManager.instantiate(getContext(), FollowUpData.getInstance().analyticsSystem, R.raw.edgekeystore);
				} catch (JSONException jse) {
					ItvLog.w(TAG, jse.toString());
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
			}
			try {
				// The stored index is clamped to the lineup. Example: stored 12 with 10 channels
				// gives 0. An empty lineup leaves currentChannelObject null, so nothing starts
				// automatically.
				int currentChannel = getPreferences(MODE_PRIVATE).getInt("LAST_PLAYED_CHANNEL", 0);
				if (currentChannel < 0 || currentChannel >= EpgDataManager.getInstance().getChannelLineup().length) {
					currentChannel = 0;
				}
				if (EpgDataManager.getInstance().getChannelLineup().length != 0) {
					try {
						currentChannelObject = (ItvChannelObject) EpgDataManager.getInstance().get(EpgDataManager.getInstance().getChannel(currentChannel));
					} catch (EdgeCommException e) {
						ItvLog.w(TAG, e.toString());
					}
				}
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
			analytics.onLogin();
			
			// Written on the background thread and read on the UI thread by onResume or
			// onPostExecute, whichever runs the completion step.
			initializationComplete.initTaskCompleted = true;
			initializationComplete.currentChannelObject = currentChannelObject;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The completion step runs here only when releaseWakeLock returns true. Otherwise it
			// waits for onResume, which checks initTaskCompleted.
			if (initializationComplete != null) {
				if (((ItvFusionApp) getApplication()).releaseWakeLock()) {
					initializationComplete.run();
					initializationComplete = null;
				}
			}
		}
	}

	private class InitCompleteRunnable implements Runnable {

		private boolean initTaskCompleted = false;
		private ItvChannelObject currentChannelObject = null;

		@Override
		public void run() {

			// Needs menuHandle, so the options menu must already exist. Parental control always
			// starts locked.
			lockParental(menuHandle.findItem(R.id.menu_unlock));

			// Tabs are added in the order guide, on demand, recordings, search. Each tab except
			// search appears only when its feature is enabled and its data is present. In tab
			// mode, the first tab added becomes the selected one.
			getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			try {
				if (FollowUpData.getInstance().hasLiveTv() && EpgDataManager.isInstantiated() && EpgDataManager.getInstance().getChannelLineup().length != 0) {
					getActionBar().addTab(getActionBar().newTab().setText(R.string.guide).setIcon(R.drawable.ic_tab_live)
							.setTabListener(new TabListener(new LiveTvFragment().setRoot(ItvEdgeManager.getInstance().getRootLivetvObject()), new Bundle(), EpgDataManager.getInstance().getRoot())));
				}
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
			try {
				if (FollowUpData.getInstance().hasVod() && VodDataManager.isInstantiated() && VodDataManager.getInstance().getAllCategories().length != 0) {
					getActionBar().addTab(getActionBar().newTab().setText(R.string.on_demand).setIcon(R.drawable.ic_tab_ondemand)
							.setTabListener(new TabListener(new VodFragment().setRoot(ItvEdgeManager.getInstance().getRootVodObject()), new Bundle(), VodDataManager.getInstance().getRoot())));
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			try {
				if (FollowUpData.getInstance().hasRS() && RecordingsDataManager.isInstantiated()) {
					getActionBar().addTab(getActionBar().newTab().setText(R.string.recordings).setIcon(R.drawable.ic_dvr)
							.setTabListener(new TabListener(new RecordingsFragment().setRoot(ItvEdgeManager.getInstance().getRootLivetvObject()), new Bundle(), RecordingsDataManager.getInstance().getRootObject())));
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
			try {
				// The search tab gets its providers sorted with live TV before VOD. It has no
				// analytics root.
				ItvList<ItvRootObject> searchProviders = ListUtils.sortListByType(ItvEdgeManager.getInstance().getRootSearchables(), ItvObjectType.LIVE_TV, ItvObjectType.VOD);
				getActionBar().addTab(getActionBar().newTab().setText(R.string.search).setIcon(android.R.drawable.ic_menu_search)
						.setTabListener(new TabListener(new SearchFragment().setRoot(searchProviders))));
				ItvLog.d(TAG, "");
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}

			// The player receives its full-screen manager and listener only here. Callbacks
			// therefore start flowing only after initialization completes.
			if (HlsPlayer.isInstantiated()) {
				try {
					HlsPlayer.getInstance().setFullScreenManager(playerManager);
					HlsPlayer.getInstance().setPlayerListener(playerListener);
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
			}

			// A launch carrying NFC_URI plays that URI forced from NFC_POSITION. Otherwise the
			// last channel starts unforced.
			if (getIntent().getStringExtra("NFC_URI") != null) {
				currentPlayable = new ItvCommonObject();
				currentPlayable.setUri(getIntent().getStringExtra("NFC_URI"));
				currentPlayablePosition = Integer.valueOf(getIntent().getStringExtra("NFC_POSITION"));
				startPlaybackOf(currentPlayable, true, true, currentPlayablePosition);
			} else if (currentChannelObject != null) {
				startPlaybackOf(currentChannelObject, true);
			}

			if (FollowUpData.getInstance().hasMultiScreen()) {
				if (StbManager.getInstance() == null) {
					StbManager.instantiate((ItvFusionApp) getApplication());
				}
				StbManager.getInstance().start(getContext(), R.raw.edgekeystore);
			}

			// Pins the fragment holder below the player at its current pixel height. The expand
			// and shrink animations later add or subtract the player's height from this.
			LayoutParams fragmentParams = new LayoutParams(LayoutParams.MATCH_PARENT, findViewById(R.id.main_fragment_holder).getHeight());
			fragmentParams.addRule(RelativeLayout.BELOW, R.id.main_player_holder);
			findViewById(R.id.main_fragment_holder).setLayoutParams(fragmentParams);
			pd.dismiss();

			// Without a player, the fragment is expanded over the empty player area. This is
			// posted so it runs after layout has given the views their positions.
			if (!HlsPlayer.isInstantiated()) {
				findViewById(R.id.main_fragment_holder).post(new Runnable() {
					public void run() {
						expandFragment();
					}
				});
			}
		}
	};

	/*
	 * ^
	 * | AsyncTask
	 * end AsyncTask
	 */

	private class TabListener implements ActionBar.TabListener {
		/**
		 * The same fragment instance is reused on every selection. savedState carries its state
		 * between selections, and root is null for the search tab.
		 */
		private Fragment mFragment;
		private Bundle savedState;
		private ItvCommonObject root;

		public TabListener(Fragment tab) {
			mFragment = tab;
			savedState = new Bundle();
		}

		public TabListener(Fragment tab, ItvCommonObject rootObj ) {
			this(tab);
			root = rootObj;
		}

		public TabListener(Fragment tab, Bundle params, ItvCommonObject rootObj ) {
			this(tab, rootObj);
			savedState = params;
		}

		@Override
		public void onTabReselected(Tab arg0, FragmentTransaction arg1) {
		}

		@Override
		public void onTabSelected(Tab arg0, FragmentTransaction arg1) {
			((ItvFragment) mFragment).restoreState(savedState);
			arg1.replace(R.id.main_fragment_holder, mFragment);
			analytics.onTabEnter(root);
		}

		@Override
		public void onTabUnselected(Tab arg0, FragmentTransaction arg1) {
			// State is saved before the fragment is told it was unselected, and it is restored
			// before the fragment is attached again on the next selection.
			savedState = ((ItvFragment) mFragment).saveState();
			(((ItvFragment) mFragment)).notifyTabUnselected();
			analytics.onTabExit(root);
		}
	}

	/**
	 * Throws instead of returning null. Callers catch the exception and skip their notification
	 * when no fragment is attached.
	 */
	public ItvFragment getCurrentFragment() throws FragmentDetachedException {
		ItvFragment fragment = (ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder);
		if (fragment != null) {
			return fragment;
		} else {
			throw new FragmentDetachedException("No fragment attached");
		}

	}

	private void chacheFragmentLayout () {
	}

	/*
	 * (animate when you need more pixels/less pixels) 
	 */

	private void expandFragment() {

		// Hides the player and slides the fragment holder up to the player's top. At the start of
		// the animation, expandListener grows the holder by the player's height. Example: 400 px
		// holder and 300 px player give 700 px.
		if (!fragmentFullScreen) {
			if (HlsPlayer.isInstantiated()) {
				try {
					HlsPlayer.getInstance().hide();
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
			}
			fragmentFullScreen = true;
			findViewById(R.id.main_fragment_holder).animate().y(findViewById(R.id.main_player_holder).getY())
			.setListener(expandListener);
		}
	}

	private final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(android.animation.Animator animation) {
			if (((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)) != null) {
				((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).setSizeChangedListener(sizeListener);
			}
			LayoutParams fragmentParams = new LayoutParams(LayoutParams.MATCH_PARENT, findViewById(R.id.main_fragment_holder).getHeight() + findViewById(R.id.main_player_holder).getHeight());
			findViewById(R.id.main_fragment_holder).setLayoutParams(fragmentParams);
		};

		@Override
		public void onAnimationRepeat(android.animation.Animator animation) {
		};

		@Override
		public void onAnimationEnd(android.animation.Animator animation) {
			ItvLog.d(TAG, "Fragment height " + findViewById(R.id.main_fragment_holder).getHeight());
		};

		@Override
		public void onAnimationCancel(android.animation.Animator animation) {
		};
	};

	private void shrinkFragment() {
		// Only acts when the playback feature exists. It slides the holder down to the player's
		// bottom and starts the player. shrinkListener removes the player's height at the end, so
		// 700 px goes back to 400 px.
		if (fragmentFullScreen && FollowUpData.getInstance().hasPlayback()) {
			fragmentFullScreen = false;
			findViewById(R.id.main_fragment_holder).animate().y(findViewById(R.id.main_player_holder).getY() + findViewById(R.id.main_player_holder).getHeight()).setInterpolator(interpolator)
			.setListener(shrinkListener);
			if (HlsPlayer.isInstantiated()) {
				try {
					HlsPlayer.getInstance().start();
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
			}

		}
	}

	/**
	 * Used only by the shrink animation. The expand animation keeps the default interpolator.
	 */
	private final TimeInterpolator interpolator = new AccelerateInterpolator();

	private final Animator.AnimatorListener shrinkListener = new Animator.AnimatorListener() {

		@Override
		public void onAnimationStart(android.animation.Animator animation) {
			((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyShrinkStarted();

			// The player view is shown at the start of the shrink only when it is active. An idle
			// player stays hidden.
			try {
				if (HlsPlayer.isInstantiated() && HlsPlayer.getInstance().isActive()) {
					HlsPlayer.getInstance().show();
				}
			} catch (InstantiationException ie) {
				// will not happen
			}
		};

		@Override
		public void onAnimationRepeat(android.animation.Animator animation) {
		};

		@Override
		public void onAnimationEnd(android.animation.Animator animation) {
			((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).setSizeChangedListener(sizeListener);
			LayoutParams fragmentParams = new LayoutParams(LayoutParams.MATCH_PARENT, findViewById(R.id.main_fragment_holder).getHeight() - findViewById(R.id.main_player_holder).getHeight());
			findViewById(R.id.main_fragment_holder).setLayoutParams(fragmentParams);
		};

		@Override
		public void onAnimationCancel(android.animation.Animator animation) {
		};
	};

	public void switchFragmentSize() {
		if (fragmentFullScreen) {
			shrinkFragment();
		} else {
			expandFragment();
		}
	}

	public boolean isFragmentFullscreen() {
		return fragmentFullScreen;
	}

	@Override
	public void onBackPressed() {
		// mseFlipper and remoteControl are only created with multi-screen, so either may be
		// null here.
		if (mseFlipper != null && mseFlipper.isShown()) {
			// Back steps through layers in order: from the device actions to the device list, then
			// closes the list, then the remote, then leaves full screen, then goes to the
			// fragment. If the fragment does not consume it, the options menu opens, so back never
			// finishes the activity here.
			if (mseFlipper.isShowingActions()) {
				mseFlipper.showList(companionDevice, currentPlayable);
			} else {
				mseFlipper.hide();
			}
		} else if (remoteControl != null && remoteControl.isShown()) {
			remoteControl.hide();
		} else {
			try {
				if (HlsPlayer.isInstantiated() && playerManager.isFullScreen()) {
					playerManager.restoreSize();
					return;
				}
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} 
			if (!((ItvFragment) getFragmentManager().findFragmentById(R.id.main_fragment_holder)).notifyBackPressed()) {
				openOptionsMenu();
			}
		}
	}

	public void onEdgeCommError() {
		logout(getResources().getString(R.string.comm_error));
	}

	private void showUnlockDialog(final MenuItem item, final Runnable onUnlock) {
		// With no master password, the action runs immediately with no PIN check.
		if (FollowUpData.getInstance().getMasterPassword() == null) {
			onUnlock.run();
		} else {
			findViewById(R.id.main_action_bar).requestFocus();
			final Builder builder = new Builder(mWrapper);
			builder.setTitle(R.string.unlock_title);
			final EditText edit = new EditText(mWrapper);
			edit.setHint(R.string.password_hint);
			builder.setView(edit);
			builder.setPositiveButton(R.string.unlock, null);
			builder.setNegativeButton(R.string.cancel, null);
			final AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dlg) {
					// The positive button's listener is replaced in onShow so that a wrong PIN
					// keeps the dialog open. The field is cleared and its hint changes, and the
					// dialog closes only on success.
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {

						@Override
						public void onClick(View v) {
							boolean unlocked = unlockParental(edit.getEditableText().toString(), item, onUnlock);
							if (unlocked) {
								dialog.dismiss();
							} else {
								edit.setHint(R.string.wrong_password);
								edit.setText("");
							}
						}
					});
				}
			});
			dialog.show();
		}
	}

	/**
	 * Locks parental control
	 * @param item
	 */
	private void lockParental(MenuItem item) {
		// After locking, fragments are told to refresh their restricted content. Updating the icon
		// may restart playback through setParentalIconState.
		ParentalControlManager.getInstance().lock();
		try {
			getCurrentFragment().notifyParentalLockChanged();
			getCurrentFragment().notifyPlaybackChanged(currentPlayable);
		} catch (FragmentDetachedException e) {}
		setParentalIconState(item);
	}

	/**
	 * Unlocks using the provided pin
	 * @param pin
	 * @param item
	 * @param onUnlock
	 * @return true if pin is correct, false otherwise.
	 */
	private boolean unlockParental(String pin, MenuItem item, Runnable onUnlock) {
		// On success, fragments are notified before onUnlock runs, then the icon is updated. A
		// wrong PIN locks again.
		boolean success = ParentalControlManager.getInstance().unlock(pin);
		if (success) {
			try {
				getCurrentFragment().notifyParentalLockChanged();
				getCurrentFragment().notifyPlaybackChanged(currentPlayable);
			} catch (FragmentDetachedException e) {}
			if (onUnlock != null) {
				onUnlock.run();
			}
			setParentalIconState(item);
		} else {
			lockParental(item);
		}
		return success;
	}

	/**
	 * Sets parental icon.
	 * If lock/unlock actions are performed, icon should change (locked/unlocked).
	 * @param item
	 */
	private void setParentalIconState(MenuItem item) {
		// The lock item is hidden when no master password is configured, and nothing else changes.
		if (FollowUpData.getInstance().getMasterPassword() == null) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
			if (ParentalControlManager.getInstance().isLocked()) {
				item.setIcon(R.drawable.ic_action_locked);
				item.setTitle(R.string.unlock);
			} else {
				// when unlocked, offer the lock action
				item.setIcon(R.drawable.ic_action_unlocked);
				item.setTitle(R.string.lock);
			}

			ItvCommonObject currentlyDisplayedDetails = detailsHandler.getDisplayedDetails();
			// Playback is restarted locally and forced so parental control is evaluated again.
			// Example: unlocking while a restricted program's overlay is shown gives marked
			// details, which forces a restart, which now plays.
			if (currentPlayable != null && currentlyDisplayedDetails != null && currentlyDisplayedDetails.isMarkedAsRestricted()) {
				// Displayed details are marked as restricted: restart playback so parental control is re-evaluated
				startPlaybackOf(currentPlayable, true, true);
			} else if (currentPlayable != null && currentlyDisplayedDetails == null && !ParentalControlManager.getInstance().isNotRatedAllowed()) {
				// Not rated content is blocked: restart playback so parental control is re-evaluated
				startPlaybackOf(currentPlayable, true, true);
			} else {
				detailsHandler.displayDetails(currentlyDisplayedDetails);
			}
		}
	}

	private OnItvScreenChangeListener itvScreenChangeListener = new OnItvScreenChangeListener() {
		// List changes are posted to the flipper's UI thread. When the current companion
		// disappears, the target falls back to this tablet and a toast is shown.
		public void itvScreenAdded(final ItvScreenDevice itvScreen) {
			mseFlipper.post(new Runnable() {
				@Override
				public void run() {
					mseAdapter.add(itvScreen);
				}
			});

		}

		@Override
		public void itvScreenRemoved(final ItvScreenDevice itvScreen) {
			mseFlipper.post(new Runnable() {
				@Override
				public void run() {
					mseAdapter.remove(itvScreen);
					if (itvScreen.equals(companionDevice)) {
						showCompanionDeviceUnavailable();
					}
				}
			});

		}
	};

	/*
	 * Show toast about loss of companion
	 */
	private void showCompanionDeviceUnavailable() {
		// THIS_SCREEN may be null when playback is off. The menu then shows the no-device state.
		setCompanionDevice(THIS_SCREEN);
		Toast.makeText(mWrapper, R.string.companion_lost, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The remote item is enabled only for a device with REMOTE capability, using alpha 255 when
	 * enabled and 100 when disabled. Before the menu exists, only the field changes, and
	 * onCreateOptionsMenu applies it later.
	 */
	private void setCompanionDevice(ItvScreenDevice device) {
		companionDevice = device;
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
				if (device.hasCapability(ItvScreenCapability.REMOTE)) {
					menuHandle.findItem(R.id.menu_remote).setEnabled(true);
					menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(255);
				} else {
					menuHandle.findItem(R.id.menu_remote).setEnabled(false);
					menuHandle.findItem(R.id.menu_remote).getIcon().setAlpha(100);
				}
			}
		}
	}

	public ContextThemeWrapper getContextWrapper() {
		return mWrapper;
	}

	/**
	 * Identity comparison: null gives UNAVAILABLE, THIS_SCREEN gives LOCAL, and any other device
	 * gives COMPANION.
	 */
	public CompanionScreenType getCompanionScreenType() {
		if (companionDevice == null) {
			return CompanionScreenType.UNAVAILABLE;
		} else if (companionDevice == THIS_SCREEN) {
			return CompanionScreenType.LOCAL;
		} else {
			return CompanionScreenType.COMPANION;
		}
	}

	private RemoteControlLayout.RCListener rcListener = new RemoteControlLayout.RCListener() {

		@Override
		public void onRCKeyPressed(RemoteControlLayout.RCListener.Keys pressedKey) {
			// Keys are sent only to a remote companion. Keys that RCMapper cannot map come back as
			// null and are dropped.
			ItvScreenRemoteKey key = RCMapper.getKeyFor(pressedKey);

			if (companionDevice != null && companionDevice != THIS_SCREEN && key != null) {
				StbManager.getInstance().sendKeyCommand(companionDevice, key);
			}

		}
	};

	@Override
	public AnalyticsEventListener getAnalyticsListener() {
		return analytics;
	}

	private PlayerListener playerListener = new PlayerListener() {

		@Override
		public void onError(Playable playable) {
			// Removing the pending start event means a channel that fails within 30 s never logs a
			// tune-in. The stop is marked as not finished. The dialog, the restore of the size and
			// the stop of the player run on the UI thread.
			if (HlsPlayer.isInstantiated() && playable != null) {
				playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
				playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 1, 0, playable));

				ItvLog.w(TAG, "Player encountered error");

				runOnUiThread(new Runnable() {
					public void run() {
						try {
							if (playerManager.isFullScreen()) {
								playerManager.restoreSize();
							}

							Builder errorDialog = new Builder(mWrapper);
							errorDialog.setMessage(R.string.video_error);
							errorDialog.setPositiveButton(R.string.ok, null);
							errorDialog.show();

							HlsPlayer.getInstance().stop(false);
						} catch (InstantiationException ie) {
							ItvLog.w(TAG, ie.toString());
						}
					}
				});
			}
		}

		@Override
		public void onFinish(Playable playable) {
			if (HlsPlayer.isInstantiated() && playable != null) {
				playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
				// A finished item resets its bookmark to 0, leaves full screen, and may be stored
				// as the last-seen asset for recommendations.
				playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 0, 0, playable));

				if (playerManager != null) {
					try {
						playerManager.setBookmark(playable.getPlayableId(), 0);
						if (playerManager.isFullScreen()) {
							playerManager.restoreSize();
						}
					} catch (InstantiationException ie) {
						ItvLog.w(TAG, ie.toString());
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
		}

		@Override
		public void onStop(Playable playable, boolean byParentalControl) {
			if (HlsPlayer.isInstantiated() && playable != null) {
				ItvLog.d(TAG, "Listener notified of Stop at " + playable.getPosition());
				playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
				playerHandler.sendMessage(playerHandler.obtainMessage(playerHandler.SEND_STOP_PLAY_EVENT, 1, 0, playable));
				// Cleared before the fragment is notified, so the fragment sees no current
				// playback. A stop caused by parental control keeps the details visible next to
				// the overlay.
				currentPlayable = null;
				try {
					playerManager.restoreSize();
				} catch (InstantiationException ie) {
					ItvLog.w(TAG, ie.toString());
				}
				if (!byParentalControl) {
					try {
						getCurrentFragment().notifyPlaybackChanged(currentPlayable);
					} catch (FragmentDetachedException e1) {}
					detailsHandler.displayDetails(null);
				}
				try {
					if (playable.getType() == ItvObjectType.ASSET) {
						showRecommendations(new ItvPlayableObject(playable));
					}
				} catch (InstantiationException e) {
					ItvLog.d(TAG, e.toString());
				}
			}
		}

		@Override
		public void onStartPlayback(Playable playable) {
			if (playable != null) {
				ItvLog.d(TAG, "Listener notified of Start at " + playable.getPosition());
				int delay = 0;
				// Channel starts are logged after 30 s and assets at once. Each start replaces any
				// pending one. Example: zapping every 10 s logs no tune-in, and the stops are
				// ignored because no start was recorded.
				if (playable.getType() == ItvObjectType.TV_CHANNEL) {
					delay = 30 * 1000;
				}
				playerHandler.removeMessages(playerHandler.SEND_START_PLAY_EVENT);
				playerHandler.sendMessageDelayed(playerHandler.obtainMessage(playerHandler.SEND_START_PLAY_EVENT, playable), delay);

				try {
					getCurrentFragment().notifyPlaybackChanged(currentPlayable);
				} catch (FragmentDetachedException e) {}
			}
		}

		@Override
		public void onPause(Playable playback) {
			if (playback != null) {
				ItvLog.d(TAG, "Listener notified of Pause at " + playback.getPosition());
				analytics.onTrickplay(playback, 4);
			}
		}

		@Override
		public void onSeek(Playable playback, boolean ff) {
			ItvLog.d(TAG, "Listener notified of Seek at " + playback.getPosition());
			analytics.onTrickplay(playback, ff ? 1 : 2);
		}

		@Override
		public void onGesture(int gesture) {
			try {
				// Swipes change channel only in full screen while a channel plays. Up selects the
				// next playable channel, down the previous one, and other gestures are ignored.
				if (playerManager.isFullScreen() && currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL) {
					int currentChannel = EpgDataManager.getInstance().findChannel(currentPlayable);
					ItvLog.d(TAG, "Current channel: " + currentChannel);
					switch (gesture) {
					case View.FOCUS_UP:
						tuneToChannel(EpgDataManager.getInstance().getNextPlayableChannel(currentChannel, true));
						break;
					case View.FOCUS_DOWN:
						tuneToChannel(EpgDataManager.getInstance().getPrevPlayableChannel(currentChannel, true));
						break;
					}
				}
			} catch (InstantiationException ie) {
				ItvLog.w(TAG, ie.toString());
			}
		}
	};

	private void tuneToChannel(final ItvChannelObject channel) {
		new AsyncTask<ItvChannelObject, Void, ItvChannelObject>() {
			boolean currentProgramAllowed = false;

			@Override
			protected ItvChannelObject doInBackground(ItvChannelObject... params) {
				// The current program's permission is checked off the UI thread. Any exception
				// leaves currentProgramAllowed false, so the unlock dialog is shown, or the
				// channel plays at once when there is no master password.
				try {
					currentProgramAllowed = ParentalControlManager.getInstance().getPermissions(EpgDataManager.getInstance().getCurrentProgram(params[0])).isAllowed();
				} catch (EdgeCommException | InstantiationException e) {}

				return params[0];
			}

			@Override
			protected void onPostExecute(ItvChannelObject channel) {
				if (currentProgramAllowed) {
					startPlaybackOf(channel, true);
				} else {
					showUnlockDialog(menuHandle.findItem(R.id.menu_unlock), new Runnable() {
						public void run() {
							startPlaybackOf(channel, true);
						}
					});
				}
			}
		}.execute(channel);
	};

	private void showRecommendations(ItvPlayableObject playable) throws InstantiationException {
		// Only an asset whose position exceeds the threshold times 60 is stored. Example: a
		// threshold of 5 needs a position above 300. Title and id go to the default shared
		// preferences, and the method throws when the recommendations manager was never created.
		if (playable != null && playable.getType() == ItvObjectType.ASSET && playable.getPosition() > RecommendationsDataManager.getInstance().getTimeThreshold() * 60) {
			currentAssetPlayable = playable;
			Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
			edit.putString("LAST_SEEN_ASSET_TITLE", currentAssetPlayable.getTitle());
			edit.putInt("LAST_SEEN_ASSET_ID", currentAssetPlayable.getPlayableId());
			edit.commit();

		}
	}
}
