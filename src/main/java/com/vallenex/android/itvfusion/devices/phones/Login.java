/*
 * Drives the phone login screen: onCreate loads saved settings from the activity's private
 * preferences into the form, then either waits for the login button or, when a saved login or an
 * NFC link is present, starts LoginTask at once. LoginTask reads the form on the UI thread, signs
 * in through ItvEdgeManager in the background, saves the settings and turns the outcome into a
 * message string resource. On success the screen shows a no-features page, moves to a remote
 * scheduler login page handled by RSLoginTask, or opens MainActivity and finishes. Both tasks hold
 * the activity and reach its private fields and methods directly.
 */
package com.vallenex.android.itvfusion.devices.phones;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager.LayoutParams;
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

/**
 * Login screen and activity.
 */
public class Login extends Activity implements View.OnClickListener {
    private static final String TAG = Login.class.getSimpleName();

    /**
     * Server and credential values loaded by restorePreferences; serverAddress is later replaced
     * by fillGoneFields with the host part of the typed address.
     */
    boolean serverHttps;
    String serverAddress;
    String serverPort;
    String loginUsername;
    String loginPassword;
    boolean passwordSave;

    /**
     * Defaults to Build.MODEL when no name was saved; LoginTask overwrites it from the form before
     * signing in.
     */
    String deviceName;

    EditText usernameEdit;
    EditText passwordEdit;
    CheckBox passwordCheck;

    EditText deviceNameEdit;

    EditText serverPortEdit;
    CheckBox serverHttpsCheck;

    EditText serverIpEdit;

    /**
     * Loaded from a string resource; when not empty it replaces the typed server address and hides
     * that field.
     */
    private String predefinedServer = "";
    /**
     * Saved remote scheduler password, or null; when present it lets onPostExecute log into the
     * remote scheduler without asking.
     */
    private String mRemoteSchedulerPassword;

    TextView loginResult;

    String loginLogoFile;
    Bitmap loginLogo;

    ProgressDialog pd;

    /**
     * Sub-accounts drive the arrow buttons; accounts stays null until setSubaccountsLayout finds
     * stored accounts.
     */
    private UsersDataManager usersManager;
    private List<UserAccountObject> accounts;
    View leftArr;
    View rightArr;
    /**
     * Index into accounts of the name shown by the arrow buttons, wrapping at both ends.
     */
    private int currAccountPos = 0;

    /**
     * Always true, so the username click handler and the account-id-to-name conversion in onCreate
     * always run.
     */
    private static final boolean XTV_WS_CLIENT = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutUtils.initialize(this, getResources().getDisplayMetrics(), getResources().getBoolean(R.bool.tablet));
        // Any remote scheduler session from an earlier login is released before a new one can
        // start.
        RemoteSchedulerManager.release();

        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The extra defaults to true, so the stored login flag is cleared only when a caller
        // explicitly passes false; this stops the auto-login check near the end of onCreate.
        if (getIntent() != null && !getIntent().getBooleanExtra("LOGGED_IN", true)) {
            SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
            editor.putString("LOGGED_IN", "NO");
            editor.commit();
        }
        getActionBar().hide();
        setContentView(R.layout.login);

        // If the manager cannot be created, usersManager stays null and setSubaccountsLayout hides
        // the arrows.
        try {
            if(!UsersDataManager.isInstantiated())
                UsersDataManager.instantiate(getApplicationContext());

            usersManager = UsersDataManager.getInstance();
        } catch (JSONException e) {
            ItvLog.e(TAG, "Problem retrieving accounts from local storage");
        } catch (InstantiationException ie) {
            ItvLog.e(TAG, "InstantiationException!");
        }

        leftArr = findViewById(R.id.user_arrow_left);
        rightArr = findViewById(R.id.user_arrow_right);
        // Must run before restorePreferences, because the account id to name conversion there
        // needs accounts to be loaded.
        setSubaccountsLayout();

        restorePreferences();

        if (this.getIntent() != null && this.getIntent().getStringExtra("LOGIN_MESSAGE") != null) {
            ((TextView) findViewById(R.id.login_result)).setText(this.getIntent().getStringExtra("LOGIN_MESSAGE"));
        }

        if (loginLogo != null) {
            ((ImageView) findViewById(R.id.login_itv_logo)).setImageBitmap(loginLogo);
        }

        usernameEdit = (EditText) findViewById(R.id.login_user);

        passwordEdit = (EditText) findViewById(R.id.login_pass);
        passwordEdit.setText(loginPassword);
        passwordCheck = (CheckBox) findViewById(R.id.login_save);
        passwordCheck.setChecked(passwordSave);


        serverHttpsCheck = (CheckBox) findViewById(R.id.https);
        serverHttpsCheck.setChecked(serverHttps);

        serverIpEdit = (EditText) findViewById(R.id.login_server);
        // A predefined server takes priority over the saved one; the field is hidden but keeps the
        // text, which fillGoneFields later parses.
        if ("".equals(predefinedServer)) {
            serverIpEdit.setText(getAddressString(serverHttps, serverAddress, serverPort));
        } else {
            serverIpEdit.setText(predefinedServer);
            serverIpEdit.setVisibility(View.GONE);
        }
        // used if server address was not predefined
        final String server = getPreferences(MODE_PRIVATE).getString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, "");
        serverIpEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // EMPTY BODY
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // EMPTY BODY
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String enteredServer = s.toString();
                // Typing an address that does not contain the saved server hides the arrows;
                // typing it back runs setSubaccountsLayout again.
                if(enteredServer.contains(server)) {
                    setSubaccountsLayout();
                } else {
                    leftArr.setVisibility(View.GONE);
                    rightArr.setVisibility(View.GONE);
                }
            }
        });
        serverPortEdit = (EditText) findViewById(R.id.login_port);
        serverPortEdit.setText(serverPort);
        deviceNameEdit = (EditText) findViewById(R.id.login_device_name);
        deviceNameEdit.setText(deviceName);
        loginResult = (TextView) findViewById(R.id.login_result);

        // Saved by LoginTask after each attempt; null on first run, and setDeviceId then leaves
        // the label unchanged.
        final String deviceId = getPreferences(MODE_PRIVATE).getString("DEVICE_ID", null);
        setDeviceId(deviceId);

        if (XTV_WS_CLIENT) {
            usernameEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the username clears both fields so a new user can type without the
                    // saved password.
                    usernameEdit.setText(null);
                    passwordEdit.setText(null);
                }
            });

            // The stored value may be a numeric account id; it is shown as the matching account
            // name, or kept as is when none matches.
            loginUsername = getUserForAccountId(loginUsername);
            usernameEdit.setText(loginUsername);
        }

        findViewById(R.id.login_button).setOnClickListener(this);

        // Starts the login without user input when the last login saved its password or an NFC
        // link launched the screen; this path skips fillGoneFields, so the saved serverAddress is
        // used.
        if (getPreferences(MODE_PRIVATE).getString("LOGGED_IN", "NO").equals("YES") || getIntent().getStringExtra("NFC_URI") != null) {
            new LoginTask(this).execute((Void[]) null);
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the wake lock taken in LoginTask.onPreExecute.
        super.onPause();
        ((ItvFusionApp) getApplication()).releaseWakeLock();
    }

    /**
     * Shows the given device id on the login screen; does nothing for null.
     * @param deviceId the device id to show
     */
    final void setDeviceId(final String deviceId) {
        // A null id would otherwise show the label followed by the word null.
        if(null == deviceId) {
            return;
        }
        final String s = new StringBuilder(getString(R.string.login_device_id)).append(" ").append(deviceId).toString();
        ((TextView) findViewById(R.id.login_device_id)).setText(s);
    }

    /**
     * Shows the arrows only with two or more stored accounts; with one or none there is nothing to
     * cycle through. Listeners are attached only when accounts exist, so onClick can use accounts
     * for arrow clicks.
     */
    private void setSubaccountsLayout() {
        if(usersManager != null && usersManager.areAccountsAvailable()) {
            accounts = usersManager.getAccounts();

            leftArr.setOnClickListener(this);
            rightArr.setOnClickListener(this);

            if(accounts.size() > 1) {
                leftArr.setVisibility(View.VISIBLE);
                rightArr.setVisibility(View.VISIBLE);
            } else {
                leftArr.setVisibility(View.GONE);
                rightArr.setVisibility(View.GONE);
            }
        } else {
            leftArr.setVisibility(View.GONE);
            rightArr.setVisibility(View.GONE);
        }
    }

    /**
     * Splits the typed address into scheme, host and port and writes the port and HTTPS box back
     * to the form, which LoginTask then reads.
     */
    private void fillGoneFields() {
        // fill in some fields that might be not set from predefined values
        final String fullAddress = serverIpEdit.getText().toString();
        // No scheme counts as HTTPS; only text starting with http but not https gives plain HTTP.
        final boolean isHttps = !fullAddress.startsWith("http") || fullAddress.startsWith("https");
        serverHttpsCheck.setChecked(isHttps);
        int address = fullAddress.lastIndexOf("/");
        int portIndex = fullAddress.lastIndexOf(":");

        if(portIndex < address) portIndex = -1;
        String port;
        if(portIndex != -1) {
            port = fullAddress.substring(portIndex + 1);
            serverAddress = fullAddress.substring(address + 1, portIndex);
        } else if(!isHttps) {
            // Default port for plain HTTP when none is typed.
            port = String.valueOf(7780);
            serverAddress = fullAddress.substring(address + 1);
        } else {
            // Default port for HTTPS or no scheme, so entering just name gives host name, port
            // 4446, HTTPS checked.
            port = String.valueOf(4446);
            serverAddress = fullAddress.substring(address + 1);
        }

        serverPortEdit.setText(port);
    }

    private String getAddressString(boolean https, String serverAddress, String serverPort) {
        String prot = "";
        if (!serverAddress.equals("") && !serverPort.equals("")) {
            if (https) {
                prot += "https://";
            } else {
                prot += "http://";
            }
            prot += serverAddress + ":" + serverPort;
        }
        return prot;
    }

    /**
     * Gives the anonymous click listeners the activity, since this inside them means the listener.
     */
    private Login getContext() {
        return this;
    }

    /**
     * Child 2 of the flipper is the page shown when the account has no features enabled.
     */
    private void showNoFeaturesEnabled() {
        ((ViewFlipper)findViewById(R.id.login_flipper)).setDisplayedChild(2);
    }

    /**
     * Child 1 of the flipper is the remote scheduler login page; its user name comes from the
     * follow-up data and cannot be edited.
     */
    private void showRSLoginDialog(final String authPassword) {
        ((ViewFlipper)findViewById(R.id.login_flipper)).setDisplayedChild(1);
        ((EditText)findViewById(R.id.login_rs_user)).setText((FollowUpData.getInstance().remoteScheduler.optString("userName")));
        // Disabling the user name editing capability
        ((EditText)findViewById(R.id.login_rs_user)).setEnabled(false);
        findViewById(R.id.login_rs_skipbutton).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Skipping opens the main screen without a remote scheduler session.
                startMainActivity();
            }
        });
        findViewById(R.id.login_rs_okbutton).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                final String password = ((EditText) findViewById(R.id.login_rs_pass)).getText().toString();
                new RSLoginTask(getContext()).execute(password);
            }
        });
        // A saved password starts the remote scheduler login at once without waiting for the OK
        // button.
        if(authPassword != null) {
            new RSLoginTask(getContext()).execute(authPassword);
        }
    }

    private void saveRSPassword(final String password) {
        // The password is stored only while the save box is checked; with the box unchecked,
        // nothing is written and any earlier value stays.
        if(((CheckBox) findViewById(R.id.login_save)).isChecked()) {
            SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
            editor.putString("REMOTE_SCHEDULER_PASSWORD", password);
            editor.commit();
        }
    }

    private void startMainActivity() {
        ItvLog.i(TAG, "Login successful");
        Intent intent = new Intent(Login.this, MainActivity.class);
        // NFC extras are passed on only when the NFC customer matches the customer who just logged
        // in.
        if (getIntent().getStringExtra("NFC_CUSTOMER") != null && getIntent().getStringExtra("NFC_CUSTOMER").equals(FollowUpData.getInstance().customerId)) {
            intent.putExtra("NFC_CUSTOMER", getIntent().getStringExtra("NFC_CUSTOMER"));
            intent.putExtra("NFC_URI", getIntent().getStringExtra("NFC_URI"));
            intent.putExtra("NFC_POSITION", getIntent().getStringExtra("NFC_POSITION"));
        }
        startActivity(intent);
        // Finishing removes the login screen from the back stack.
        this.finish();
    }

    private void restorePreferences() {
        // All values come from this activity's private preferences, while the logo file name comes
        // from the app-wide default preferences.
        serverAddress = getPreferences(MODE_PRIVATE).getString("SERVER_ADDRESS", "");
        serverPort = getPreferences(MODE_PRIVATE).getString("SERVER_PORT", "");
        loginUsername = getPreferences(MODE_PRIVATE).getString("USERNAME", "");
        loginUsername = getUserForAccountId(loginUsername);
        loginPassword = getPreferences(MODE_PRIVATE).getString("PASSWORD", "");
        mRemoteSchedulerPassword = getPreferences(MODE_PRIVATE).getString("REMOTE_SCHEDULER_PASSWORD", null);
        passwordSave = getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false);
        serverHttps = getPreferences(MODE_PRIVATE).getBoolean("SERVER_HTTPS", true);
        deviceName = getPreferences(MODE_PRIVATE).getString("DEVICE_NAME", Build.MODEL);
        // Read from resources, so it can be set per build.
        predefinedServer = getString(R.string.predefined_server);
        loginLogoFile = PreferenceManager.getDefaultSharedPreferences(this).getString("LOGIN_LOGO_FILE", null);
        if (loginLogoFile != null) {
            ItvLog.i(TAG, "operator logo found in files: " + loginLogoFile);
            // The logo file is read from the external cache directory; a read failure is logged
            // and the default logo stays.
            InputStream input = null; 
            try {
                input = new FileInputStream(new File(getExternalCacheDir(),loginLogoFile));
                loginLogo = BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } finally {
                try {
                    if (input != null) input.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            ItvLog.i(TAG, "operator logo not found in files");
        }
    }

    /**
     * Runs on the LoginTask background thread after a successful login only.
     */
    private void saveLogin(String username, String password, String address, String port, boolean https, boolean passwordSave, String deviceName) {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        editor.putBoolean("SAVE_PASSWORD", passwordSave);
        editor.putBoolean("SERVER_HTTPS", https);
        editor.putString("USERNAME", username);
        editor.putString("SERVER_ADDRESS", address);
        editor.putString("SERVER_PORT", port);
        editor.putString("DEVICE_NAME", deviceName);
        // Stored so the address field's text watcher can tell whether stored sub-accounts belong
        // to the typed server.
        editor.putString(UsersDataManager.SERVER_FOR_SUB_ACCOUNTS, address);
        // The auto-login flag follows the save-password choice: without a saved password there is
        // nothing to sign in with at the next start.
        if (passwordSave) {
            editor.putString("PASSWORD", password);
            editor.putString("LOGGED_IN", "YES");
        } else {
            editor.putString("PASSWORD", "");
            editor.putString("LOGGED_IN", "NO");
        }
        editor.commit();
    }

    /**
     * Maps a displayed account name to its numeric id as a string for the server; a name with no
     * match, or no accounts, is returned unchanged.
     */
    private String getAccountIdForUser(String userName) {
        if(accounts != null) {
            for(UserAccountObject user : accounts)
                if(userName.equals(user.getName())) {
                    userName = String.valueOf(user.getAccountId());
                    break;
                }
        }
        return userName;
    }

    /**
     * Inverse of getAccountIdForUser: turns a stored id back into the account name, or returns the
     * input unchanged.
     */
    private String getUserForAccountId(String accountId) {
        if(accounts != null) {
            for(UserAccountObject user : accounts)
                if(accountId.equals(String.valueOf(user.getAccountId()))) {
                    accountId = String.valueOf(user.getName());
                    break;
                }
        }
        return accountId;
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.login_user) {
            usernameEdit.setText(null);
        } else if (viewId == R.id.login_button) {
            // The address must be parsed before the task starts, because LoginTask reads
            // serverAddress and the port field in onPreExecute.
            fillGoneFields();
            new LoginTask(this).execute((Void[]) null);
        } else if (viewId == R.id.user_arrow_left) {
            // Wraps backwards: with three accounts at position 0, left moves to 2.
            if(currAccountPos == 0)
                currAccountPos = accounts.size() - 1;
            else
                --currAccountPos;

            usernameEdit.setText(accounts.get(currAccountPos).getName());
        } else if (viewId == R.id.user_arrow_right) {
            // Wraps forwards: with three accounts at position 2, right moves to 0.
            if(currAccountPos == accounts.size() - 1)
                currAccountPos = 0;
            else
                ++currAccountPos;

            usernameEdit.setText(accounts.get(currAccountPos).getName());
        }
    }

    /**
     * Login task.
     */
    static class LoginTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Created in onPreExecute with the values taken from the form, then used in
         * doInBackground.
         */
        ItvEdgeManager itvEdgeManager;

        private ProgressDialog progressDialog;
        private boolean https;
        private String serverAddress;
        private String serverPort;
        private String loginUsername;
        private String loginPassword;

        Login mContext;

        /**
         * Holds the activity so each step can read its fields and call its private methods.
         */
        private LoginTask(Login context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            ((ItvFusionApp) mContext.getApplication()).acquireWakeLock();

            progressDialog = ProgressDialog.show(mContext, null, mContext.getResources().getText(R.string.logging_in), false);

            progressDialog.show();
            try {
                // Clears any branding from a previous login before a new one starts.
                if (BrandingDataManager.isInstantiated()) BrandingDataManager.getInstance().resetBranding();
            } catch (InstantiationException e) {
            }
            // The form is read here on the UI thread so doInBackground never touches views for
            // these values.
            serverAddress = mContext.serverAddress;
            serverPort = mContext.serverPortEdit.getText().toString();
            https = mContext.serverHttpsCheck.isChecked();
            loginUsername = mContext.usernameEdit.getText().toString();
            loginPassword = mContext.passwordEdit.getText().toString();
            mContext.deviceName = mContext.deviceNameEdit.getText().toString();

            itvEdgeManager = new ItvEdgeManager(mContext, serverAddress, serverPort, https, null, R.raw.edgekeystore);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Describes this device to the server: the MAC address is tried from the context, then
            // the wlan0 and eth0 interfaces, and emulator is used for both the id and the MAC when
            // all fail.
            DeviceFollowData followUpData = new DeviceFollowData(mContext);
            followUpData.setDeviceName(mContext.deviceName);
            followUpData.setDeviceType(DeviceFollowData.DeviceType.PHONE);
            if (!followUpData.setMacFromContext(mContext)) {
                if(!followUpData.setMacAddress("wlan0")) {
                    if(!followUpData.setMacAddress("eth0")) {
                        followUpData.setUuid("emulator");
                        followUpData.setMacAddresTo("emulator");
                    }
                }
            }
            followUpData.setIpAddress(StbManager.getIpAddress());

            final boolean passwordSave = mContext.passwordCheck.isChecked();
            // The result is 0 on success or a string resource id for the error that onPostExecute
            // shows.
            int loginResult = R.string.login_failed;
            try {
                // The typed name is sent as its account id when it matches a stored sub-account.
                if (itvEdgeManager.doLogin(mContext.getAccountIdForUser(loginUsername), loginPassword, followUpData)) {
                    mContext.saveLogin(loginUsername, loginPassword, serverAddress, serverPort, https, passwordSave, mContext.deviceName);
                    // Runs only on success, using the customer id that doLogin placed in
                    // FollowUpData.
                    StbManager.initialize(mContext, FollowUpData.getInstance().customerId, LayoutUtils.deviceType, mContext.deviceName);
                    loginResult = 0;
                } else {
                    loginResult = R.string.login_failed;
                }

            } catch (IOException e) {
                loginResult = R.string.server_unrachable;
            } catch (EdgeCommException e) {
                // Show the appropriate error message:
                final EdgeCommError error = e.getError();
                // Too many devices and a device taken by another customer get their own messages;
                // any other server error keeps the generic login failed message.
                if(error.getReturnCode() == EdgeCommError.MAX_DEVICES_REACHED) {
                    loginResult = R.string.max_companion_devices;
                } else if(error.getReturnCode() == EdgeCommError.SUBSCRIBED_TO_ANOTHER_CUSTOMER) {
                    loginResult = R.string.deprovisioned_devices;
                    // The device id in the error is shown through runOnUiThread because views
                    // cannot be changed from this background thread.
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

            // The save choice and device id are stored after every attempt, successful or not.
            SharedPreferences.Editor editor = mContext.getPreferences(MODE_PRIVATE).edit();
            editor.putBoolean("SAVE_PASSWORD", passwordSave);
            if (FollowUpData.getInstance() != null) {
                editor.putString("DEVICE_ID", FollowUpData.getInstance().deviceId);
            }
            editor.commit();
            return loginResult;
        }

        @Override
        protected void onPostExecute(Integer loginResult) {
            progressDialog.dismiss();
            // The feature checks run in order: no features first, then the remote scheduler with a
            // saved password, then the remote scheduler asking for one, else straight to the main
            // screen.
            if (loginResult == 0) {
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mContext.loginResult.getWindowToken(), 0);

                if (!FollowUpData.getInstance().hasAnyFeature()) {
                    mContext.showNoFeaturesEnabled();
                } else if (mContext.passwordCheck.isChecked() && FollowUpData.getInstance().hasRS() && mContext.mRemoteSchedulerPassword != null) {
                    mContext.showRSLoginDialog(mContext.mRemoteSchedulerPassword);
                } else if (FollowUpData.getInstance().hasRS()) {
                    mContext.showRSLoginDialog(null);
                } else {
                    mContext.startMainActivity();
                }
            } else {
                // Any failure clears the auto-login flag so the next start waits for the user.
                mContext.loginResult.setText(loginResult.intValue());
                SharedPreferences.Editor editor = mContext.getPreferences(MODE_PRIVATE).edit();
                editor.putString("LOGGED_IN", "NO");
                editor.commit();
            }
        }
    }
    /**
     * Remote scheduler login task.
     */
    private static final class RSLoginTask extends AsyncTask<String, Void, Integer> {
        
        private ProgressDialog pd;
        private Login mContext;

        public RSLoginTask(Login context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            pd = ProgressDialog.show(mContext, null, mContext.getString(R.string.rs_login), true);
        }

        @Override
        protected Integer doInBackground(String... params) {
            try {
                // The password goes into the remote scheduler settings object that
                // RemoteSchedulerManager then uses to log in.
                FollowUpData.getInstance().remoteScheduler.putOpt("password", params[0]);
                final boolean result = RemoteSchedulerManager.intantiate(mContext, R.raw.edgekeystore, FollowUpData.getInstance().remoteScheduler);
                ItvLog.d(TAG, "RS login " + result);
                if (result) {
                    // Reads the save choice that LoginTask stored, and saveRSPassword also checks
                    // the save box.
                    final boolean savePassword = mContext.getPreferences(MODE_PRIVATE).getBoolean("SAVE_PASSWORD", false);
                    if(savePassword) {
                        mContext.saveRSPassword(params[0]);
                    } else {
                        mContext.saveRSPassword(null);
                    }
                    return 0;
                }
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerManager.RemoteSchedulerCommException e) {
                ItvLog.d(TAG, "RS Comm exception " + e.getCode());
                // The communication error code is passed on as the result, so 401 can be told
                // apart in onPostExecute.
                return e.getCode();
            }
            
            // Reached on a failed login or a JSON error, and shown as server unreachable.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer rsLoginResult) {
            pd.dismiss();
            // Results: 0 opens the main screen, 401 shows login failed, and any other code shows
            // server unreachable; both error cases redisplay the page without auto-starting
            // another attempt.
            if(rsLoginResult == 0)
                mContext.startMainActivity();
            else if(rsLoginResult == 401) {
                ((TextView) mContext.findViewById(R.id.login_rs_result)).setText(R.string.login_failed);
                mContext.showRSLoginDialog(null);
            }
            else {
                ((TextView) mContext.findViewById(R.id.login_rs_result)).setText(R.string.server_unrachable);
                mContext.showRSLoginDialog(null);
            }
        }
    }
}
