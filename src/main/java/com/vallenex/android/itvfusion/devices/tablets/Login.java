/*
 * Runs the tablet login screen: it restores saved server, account and device settings into the
 * form, then logs in to the edge server and routes to the next step. A login runs in LoginTask,
 * which copies form values on the UI thread, registers the device in the background, and on
 * success persists the settings. It then shows a no-features page, the remote scheduler login page
 * (RSLoginTask), or starts MainActivity. Activity preferences are shared state: LOGGED_IN set to
 * YES makes the next onCreate log in automatically, and saved sub-accounts let arrow buttons cycle
 * through account names.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.UsersDataManager;
import com.vallenex.android.dataobjects.DeviceFollowData;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.UserAccountObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.devicemanagers.RemoteSchedulerManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONException;

public class Login extends Activity implements OnClickListener {
	
	private static final String TAG = Login.class.getSimpleName();
	EditText deviceNameEdit;

	CheckBox serverHttpsCheck;
	CheckBox passwordCheck;

	EditText serverIpEdit;

	EditText serverPortEdit;
	EditText usernameEdit;
	EditText passwordEdit;
	
	TextView loginResult;

	String serverAddress;
	String serverPort;
	String loginUsername;
	String loginPassword;
	boolean serverHttps;
	boolean passwordSave;

	String deviceName;
	/**
	 * Remote scheduler password restored from preferences; null when none was saved, which keeps
	 * the scheduler login from starting automatically.
	 */
	private String mRemoteSchedulerPassword;
	/**
	 * Dialog-themed context used for every ProgressDialog shown by the two tasks.
	 */
	private ContextThemeWrapper mWrapper;
	private static final boolean XTV_WS_CLIENT = true;

	String loginLogoFile;
	Bitmap loginLogo;
	/**
	 * Value of the predefined_server string resource; when non-empty it replaces the typed server
	 * address and the address field is hidden.
	 */
	private String predefinedAddress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
        // Drops any previous remote scheduler session, so a new one is set up only through
        // RSLoginTask.
        RemoteSchedulerManager.release();

		mWrapper = new ContextThemeWrapper(Login.this, android.R.style.Theme_Holo_Light_Dialog);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// At this point accounts is still null, so a stored account id in USERNAME is kept as is;
		// the second call below runs after setSubaccountsLayout has loaded the accounts and can
		// map it to a name.
		restorePreferences();

        // The extra defaults to true, so only an explicit LOGGED_IN=false clears the auto-login
        // flag; a missing extra leaves it untouched.
        if(getIntent() != null && !getIntent().getBooleanExtra("LOGGED_IN", true)) {
            Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("LOGGED_IN", "NO");
            editor.commit();
        }
    	getActionBar().hide();
        setContentView(R.layout.login);
//instantiating users singleton if it does not exist yet
        try {
        	// Accounts from local storage are needed by the arrow buttons and the name-to-id
        	// mapping; if loading fails, usersManager stays null and the arrows stay hidden.
        	if (!UsersDataManager.isInstantiated()) {
    			UsersDataManager.instantiate(getApplicationContext());
    		}
        	 usersManager = UsersDataManager.getInstance();
        }
        catch (JSONException e) {
          	 ItvLog.e(TAG, "Problem retrieving accounts from local storage");
          }
		catch (InstantiationException e) {
			ItvLog.e(TAG, "InstantiationException!");
		}
        leftArr = findViewById(R.id.user_arrow_left);
        rightArr = findViewById(R.id.user_arrow_right);
        setSubaccountsLayout();
        restorePreferences();

		if (getIntent() != null && getIntent().getStringExtra("LOGIN_MESSAGE") != null) {
			((TextView)findViewById(R.id.login_result)).setText(getIntent().getStringExtra("LOGIN_MESSAGE"));
		}
		
		if (loginLogo != null) {
			((ImageView) findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
		}
		else {
			ItvLog.d(TAG, "login logo is null");
		}

		usernameEdit = (EditText) findViewById(R.id.login_user);
		passwordEdit = (EditText) findViewById(R.id.login_pass);
		passwordEdit.setText(loginPassword);
		
		passwordCheck = (CheckBox) findViewById(R.id.login_save);
		passwordCheck.setChecked(passwordSave);

		serverHttpsCheck = (CheckBox) findViewById(R.id.https);
		serverHttpsCheck.setChecked(serverHttps);
		
		serverIpEdit = (EditText) findViewById(R.id.login_server);
//		no predefined address -> editable address from preferences, predefined address -> use it and hide the field
		if (predefinedAddress.equals("")) {
		serverIpEdit.setText(getAddressString(serverHttps, serverAddress, serverPort));
	} else {
		serverIpEdit.setText(predefinedAddress);
		serverIpEdit.setVisibility(View.GONE);
		}

		serverPortEdit = (EditText) findViewById(R.id.login_port);
		serverPortEdit.setText(serverPort);
		// Server address saved by the last successful login; the sub-account arrows are only
		// offered while the typed address contains it.
		final String server = getPreferences(MODE_PRIVATE).getString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, "");
		serverIpEdit.addTextChangedListener(new TextWatcher() {
		    public void afterTextChanged(Editable s) {
		    	String enteredServer = s.toString();
		    	if (enteredServer.contains(server)) {
		    		setSubaccountsLayout();
		    	} else {
		    		leftArr.setVisibility(View.GONE);
		    		rightArr.setVisibility(View.GONE);
		    	}
		    }
		    public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
		    public void	onTextChanged(CharSequence s, int start, int before, int count) {    }
		}); 
		
		
		deviceNameEdit = (EditText) findViewById(R.id.login_device_name);
		deviceNameEdit.setText(deviceName);
		
		loginResult = (TextView) findViewById(R.id.login_result);
		
	String deviceId = getPreferences(MODE_PRIVATE).getString("DEVICE_ID", null);
	setDeviceId(deviceId);
		
		findViewById(R.id.login_button).setOnClickListener(this);

		usernameEdit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				/*
				 * If you want user to use autocomplete feature, comment the
				 * following lines
				 */
				usernameEdit.setText(null);
				passwordEdit.setText(null);
			}
		});
//		show the account name for a stored account id
		loginUsername = getUserForAccountId(loginUsername);
		usernameEdit.setText(loginUsername);
		// Logs in without user input when the last login saved the password or when the activity
		// was opened with an NFC URI.
		if (getPreferences(MODE_PRIVATE).getString("LOGGED_IN", "NO").equals("YES") || getIntent().getStringExtra("NFC_URI") != null) {
			new LoginTask(this).execute();
		}		
	}

	@Override
	protected void onPause() {
		super.onPause();
		((ItvFusionApp) getApplication()).releaseWakeLock();
	}
	
	/**
	 * Null ids are ignored so the label keeps its layout text until a device id is known.
	 */
	final void setDeviceId(String id) {
		if (id != null) {
		String deviceId = getString(R.string.login_device_id) + " " + id;
		((TextView) findViewById(R.id.login_device_id)).setText(deviceId);
		}
	}
	private UsersDataManager usersManager;
	private List<UserAccountObject> accounts;
	View leftArr, rightArr;
	/**
	 * Index of the account the arrows last selected; the arrows wrap it around both ends of
	 * accounts.
	 */
	private int currAccountPos =0;
	/**
	 * Loads accounts and shows the arrows only when more than one account exists; with zero or
	 * one, or with no data manager, both arrows are hidden.
	 */
	private void setSubaccountsLayout(){
		if (usersManager != null && usersManager.areAccountsAvailable()) {
			accounts = usersManager.getAccounts();
		leftArr.setOnClickListener(this);
		rightArr.setOnClickListener(this);
		if (accounts.size() > 1) {
			leftArr.setVisibility(View.VISIBLE);
			rightArr.setVisibility(View.VISIBLE);
		} else {
			leftArr.setVisibility(View.GONE);
    		rightArr.setVisibility(View.GONE);
    	}
		
		}else {
			leftArr.setVisibility(View.GONE);
    		rightArr.setVisibility(View.GONE);
		}
	}
	
	private void fillGoneFields() {
		String serverIp = serverIpEdit.getText().toString();
		// HTTPS is chosen unless the text starts with "http" but not "https"; an address without
		// any scheme therefore counts as HTTPS.
		boolean sslChecked = serverIp.startsWith("http") && !serverIp.startsWith("https") ? false
				: true;

		serverHttpsCheck.setChecked(sslChecked);
		
		int slashPos = serverIp.lastIndexOf("/");
		int portPos = serverIp.lastIndexOf(":");
		if(portPos < slashPos){
			portPos = -1;
		}
		// Local variable hides the field: only serverAddress is updated here, and the port reaches
		// LoginTask through serverPortEdit.
		String serverPort;
		if (portPos != -1) {
			serverPort = serverIp.substring(portPos + 1);
			serverAddress = serverIp.substring(slashPos + 1, portPos);
		} else {
			if (sslChecked) {
				serverPort = String.valueOf(4446);
				serverAddress = serverIp.substring(slashPos + 1);
			} else {
				serverPort = String.valueOf(7780);
				serverAddress = serverIp.substring(slashPos + 1);
			}
		}
		
		serverPortEdit.setText(serverPort);
		
	}

	private String getAddressString(boolean sslChecked, String serverAddress,
			String serverPort) {
		String ret = "";
		if (serverAddress.equals("") || serverPort.equals(""))
			return ret;

		if (sslChecked) {
			ret += "https://";
		} else {
			ret += "http://";
		}
		ret += serverAddress;
		ret += ":" + serverPort;

		return ret;
	}
	
	private Login getContext(){
		return this;
	}
	
	/**
	 * Loads the saved login settings into fields; HTTPS defaults to true and the device name to
	 * the device model.
	 */
	private void restorePreferences() {
		
		serverAddress = getPreferences(MODE_PRIVATE).getString("SERVER_ADDRESS", "");
		serverPort = getPreferences(MODE_PRIVATE).getString("SERVER_PORT", "");
		loginUsername = getUserForAccountId(getPreferences(MODE_PRIVATE).getString("USERNAME", ""));
		loginPassword = getPreferences(MODE_PRIVATE).getString("PASSWORD", "");
		
		passwordSave = getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false);
		serverHttps = getPreferences(MODE_PRIVATE).getBoolean("SERVER_HTTPS", true);
		mRemoteSchedulerPassword = getPreferences(MODE_PRIVATE).getString(
				"REMOTE_SCHEDULER_PASSWORD", null);
		
		deviceName = getPreferences(MODE_PRIVATE).getString("DEVICE_NAME", Build.MODEL);
		predefinedAddress = getString(R.string.predefined_server);
				// The logo name comes from the default shared preferences, not this activity's;
				// the file is read from the external cache directory, and any read failure is
				// logged and leaves loginLogo null.
				loginLogoFile = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("LOGIN_LOGO_FILE", null);
		
		if (loginLogoFile != null) {
			ItvLog.i(TAG, "operator logo found in files: " + loginLogoFile);
			InputStream is = null;
			try {
				is = new FileInputStream(new File(getExternalCacheDir(), loginLogoFile));
				loginLogo = BitmapFactory.decodeStream(is);

				ItvLog.d(TAG, "Login screen logo found");
			} catch (IOException e) {
				ItvLog.w(TAG, e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			ItvLog.i(TAG, "operator logo not found in files");
		}
	}
	
	/**
	 * Persists a successful login. The password and LOGGED_IN=YES are stored only when saving is
	 * checked, so auto-login on the next start depends on that box; otherwise both are cleared.
	 */
	private void saveLogin(String loginUsername, String loginPassword,
			String serverAddress, String serverPort, boolean serverHttps,
			boolean passwordSave, String deviceName) {
		
		Editor editor = getPreferences(MODE_PRIVATE).edit();
		
		editor.putBoolean("SAVE_PASSWORD", passwordSave);
		editor.putBoolean("SERVER_HTTPS", serverHttps);
		editor.putString("USERNAME", loginUsername);
		editor.putString("SERVER_ADDRESS", serverAddress);
		editor.putString("SERVER_PORT", serverPort);
		editor.putString("DEVICE_NAME", deviceName);
		// Recorded so onCreate can tell whether the typed server is the one the stored
		// sub-accounts belong to.
		editor.putString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, serverAddress);

		if (passwordSave) {
			editor.putString("PASSWORD", loginPassword);
			editor.putString("LOGGED_IN", "YES");
		}
		else{
			editor.putString("PASSWORD", "");
			editor.putString("LOGGED_IN", "NO");
		}
		
		editor.commit();
	}

	private void showNoFeaturesEnabled() {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.login_flipper);
		flipper.setDisplayedChild(2);
	}

	private void showRSLoginDialog(String rsPass) {
		ViewFlipper flipper = (ViewFlipper) findViewById(R.id.login_flipper);
		// Child 1 of the flipper is the remote scheduler login page; the user name comes from the
		// scheduler JSON and cannot be edited.
		flipper.setDisplayedChild(1);

		((EditText) findViewById(R.id.login_rs_user))
				.setText(FollowUpData.getInstance().remoteScheduler
						.optString("userName"));
		((EditText) findViewById(R.id.login_rs_user)).setEnabled(false);

		findViewById(R.id.login_rs_skipbutton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Skipping the scheduler login still continues to the main screen.
						startMainActivity();
					}
				});
		findViewById(R.id.login_rs_okbutton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						String pass = ((EditText) findViewById(R.id.login_rs_pass))
								.getText().toString();
						new RSLoginTask(getContext()).execute(pass);
					}
				});

		// With a saved scheduler password the login starts at once, without waiting for the OK
		// button.
		if (rsPass != null) {
			new RSLoginTask(getContext()).execute(rsPass);
		}
	}
	
	private void saveRSPassword(String pass){
		Editor editor = getPreferences(MODE_PRIVATE).edit();

		editor.putString("REMOTE_SCHEDULER_PASSWORD", pass);
		
		editor.commit();
	}
	
	private void startMainActivity(){
		Intent intent = new Intent(this, MainActivity.class);
		
		// NFC extras are forwarded only when the NFC customer matches the customer that just
		// logged in.
		if(getIntent().getStringExtra("NFC_CUSTOMER") != null && getIntent().getStringExtra("NFC_CUSTOMER").equals(FollowUpData.getInstance().customerId)){
			intent.putExtra("NFC_CUSTOMER", getIntent().getStringExtra("NFC_CUSTOMER"));
			intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
			intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
		}
			
		startActivity(intent);
		// Finishing removes the login screen from the back stack.
		finish();
	}

	/**
	 * Performs the edge server login; the Integer result is 0 on success, otherwise the id of the
	 * message string to show.
	 */
	static class LoginTask extends AsyncTask<Void, Void, Integer> {
		private ProgressDialog pd;
		 Login mContext;
		ItvEdgeManager itvEdgeManager;
		private String serverAddress;
		private String serverPort;
		private boolean https;
		private String loginUsername;

		private String loginPassword;

		private LoginTask(Login context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			((ItvFusionApp) mContext.getApplication()).acquireWakeLock();

			pd = ProgressDialog.show(
					mContext.mWrapper, null,
					mContext.getResources().getText(R.string.logging_in), false);
			pd.show();
			try {
				if (BrandingDataManager.isInstantiated()) {
					BrandingDataManager.getInstance().resetBranding();
				}
			} catch (InstantiationException e) {
			}

			// Uses the address split out by fillGoneFields on a manual login, or the saved address
			// on auto-login, where fillGoneFields is not called.
			serverAddress = mContext.serverAddress;
			serverPort = mContext.serverPortEdit.getText().toString();
			https = mContext.serverHttpsCheck.isChecked();
			loginUsername = mContext.usernameEdit.getText().toString();
			loginPassword = mContext.passwordEdit.getText().toString();
			mContext.deviceName = mContext.deviceNameEdit.getText().toString();

			itvEdgeManager = new ItvEdgeManager(mContext, serverAddress, serverPort,
					https, null, R.raw.edgekeystore);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			DeviceFollowData deviceData = new DeviceFollowData(mContext);

			deviceData.setDeviceName(mContext.deviceName);
			deviceData.setDeviceType(DeviceFollowData.DeviceType.TABLET);
			// MAC address fallback order: from the context first, then the wlan0 interface, then
			// eth0.
			if (!deviceData.setMacFromContext(mContext)) {
				if (!deviceData.setMacAddress("wlan0"))
					deviceData.setMacAddress("eth0");
			}
			deviceData.setIpAddress(StbManager.getIpAddress());

			boolean passwordSave = mContext.passwordCheck.isChecked();

			int result = R.string.login_failed;
			try {
				// The typed name is replaced by its account id when it matches a stored
				// sub-account.
				if(itvEdgeManager.doLogin(mContext.getAccountIdForUser(loginUsername), loginPassword, deviceData)) {
                    mContext.saveLogin(loginUsername, loginPassword, serverAddress, serverPort, https, passwordSave, mContext.deviceName);
					StbManager.initialize(mContext, FollowUpData.getInstance().customerId, LayoutUtils.deviceType, mContext.deviceName);
					result = 0;
				} else {
					result = R.string.login_failed;			
				}
			} catch (IOException e) {
				result = R.string.server_unrachable;
			} catch (EdgeCommException e) {
				final EdgeCommError error = e.getError();
				if(error.getReturnCode() == EdgeCommError.MAX_DEVICES_REACHED) {
					result = R.string.max_companion_devices;
				} else if(error.getReturnCode() == EdgeCommError.SUBSCRIBED_TO_ANOTHER_CUSTOMER) {
					result = R.string.deprovisioned_devices;
					// The view must be updated on the UI thread, so the device id from the error
					// is posted there.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mContext.setDeviceId(error.getAdditionalInfo());
						}
					});
				} else {
					ItvLog.e(TAG, error.getMessage());
				}				
			}
			
			// Runs after both success and failure, so the save-password choice and the current
			// device id are always persisted.
			Editor editor = mContext.getPreferences(MODE_PRIVATE).edit();
			editor.putBoolean("SAVE_PASSWORD", passwordSave);
			if(FollowUpData.getInstance() != null) {
				editor.putString("DEVICE_ID", FollowUpData.getInstance().deviceId);
			}
			editor.commit();
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			pd.dismiss();
			// On success the keyboard is hidden, then routing picks: no features (flipper child
			// 2), scheduler login with the saved password, scheduler login asking for one, or the
			// main screen.
			if (result == 0) {
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mContext.loginResult.getWindowToken(), 0);
				
				if (!FollowUpData.getInstance().hasAnyFeature()) {
					mContext.showNoFeaturesEnabled();
				} else if (mContext.passwordCheck.isChecked() && FollowUpData.getInstance().hasRS() && mContext.mRemoteSchedulerPassword != null) {
					mContext.showRSLoginDialog(mContext.mRemoteSchedulerPassword);
				} else if(FollowUpData.getInstance().hasRS()) {
					mContext.showRSLoginDialog(null);
				} else {
					mContext.startMainActivity();
				}
			} else {
				// Failures show the message and clear LOGGED_IN so the next start does not
				// auto-login with the same settings.
				mContext.loginResult.setText(result);
				Editor editor = mContext.getPreferences(MODE_PRIVATE).edit();
				editor.putString("LOGGED_IN", "NO");
				editor.commit();
			}
		}
	}
	/**
	 * Returns the account id for a stored account name, or the input unchanged when no account
	 * matches or accounts are not loaded; e.g. an account named "demo" with id 42 gives "42".
	 */
	private String getAccountIdForUser(String username) {
		String userOrAccountId = username;
		if (accounts != null) {
		for (UserAccountObject user : accounts) {
			if (username.equals(user.getName())) {
				userOrAccountId = String.valueOf(user.getAccountId());
				return userOrAccountId;
			}
		}
		}
		return userOrAccountId;
	}
//	get the account name for a stored account id
	private String getUserForAccountId(String item) {
		String userOrAccountId = item;
	if (accounts != null) {
		for (UserAccountObject user : accounts) {
			if (item.equals(String.valueOf(user.getAccountId()))) {
				userOrAccountId = String.valueOf(user.getName());
				return userOrAccountId;
			}
		}
		}
		return userOrAccountId;
	}
	/**
	 * Logs in to the remote scheduler; returns 0 on success, -1 on a failed login or JSON error,
	 * or the communication exception's code.
	 */
	private static final class RSLoginTask extends AsyncTask<String, Void, Integer> {
		private ProgressDialog pd;
		private Login mContext;

		public RSLoginTask(Login context) {
			this.mContext = context;
		}

		@Override
		protected void onPreExecute() {
			pd = ProgressDialog.show(mContext.mWrapper, null,
					mContext.getString(R.string.rs_login), true);
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				// The password is written into the shared scheduler JSON before it is passed to
				// RemoteSchedulerManager.
				FollowUpData.getInstance().remoteScheduler.putOpt("password",
						params[0]);
				boolean result = RemoteSchedulerManager.intantiate(mContext, R.raw.edgekeystore,
						FollowUpData.getInstance().remoteScheduler);

				ItvLog.d(TAG, "RS login " + result);
				if(result) {
					// The scheduler password follows the main login's save choice; storing null
					// makes restorePreferences return null next time, so no automatic scheduler
					// login.
					if (mContext.getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false)) {
						mContext.saveRSPassword(params[0]);
					} else {
						mContext.saveRSPassword(null);
					}
					return 0;
				} else {
					return -1;
				}
				

			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
				return -1;
			} catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
				ItvLog.d(TAG, "RS Comm exception " + e.getCode());
				return e.getCode();
			}
		}

		@Override
		protected void onPostExecute(Integer rsLoginResult) {
			pd.dismiss();
			// Code 401 means rejected credentials; every other non-zero result, including -1, is
			// shown as server unreachable.
			if(rsLoginResult == 0) {
				mContext.startMainActivity();
			} else if(rsLoginResult == 401) {
				((TextView)mContext.findViewById(R.id.login_rs_result)).setText(R.string.login_failed);
			} else {
				((TextView)mContext.findViewById(R.id.login_rs_result)).setText(R.string.server_unrachable);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_button:

			// Manual logins first derive address, port and HTTPS from the single address field.
			fillGoneFields();
			new LoginTask(this).execute();
			break;
		case R.id.user_arrow_left:
			// Wraps around: with 3 accounts, left at 0 goes to 2 and right at 2 goes to 0. The
			// arrows only have this listener when accounts were loaded.
			if (currAccountPos == 0) {
				currAccountPos = accounts.size() - 1;
			} else {
				currAccountPos--;
			} 

			usernameEdit.setText(accounts.get(currAccountPos).getName());
			break;
		case R.id.user_arrow_right:
			if (currAccountPos == accounts.size() - 1) {
				currAccountPos = 0;
			} else {
				currAccountPos++;
			}

			usernameEdit.setText(accounts.get(currAccountPos).getName());
			break;
		default:
			break;
		}
	}

}
