/*
 * Keeps the sub-account list for a master device and caches it as a JSON array string in the app's
 * shared preferences under SUB_ACCOUNTS. The constructor reloads that cache.
 * retrieveAndStoreAccounts replaces it with a fresh list from the edge web service, then sets the
 * current account and master password held in FollowUpData. Callers reach one shared instance only
 * after instantiate has run: getInstance throws before that, and release drops the instance.
 */
package com.vallenex.android.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.UserAccountObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersDataManager {

    public static String SUB_ACCOUNTS = "sub_accounts";
    public static String SERVER_FOR_SUB_ACCOUNTS = "server_for_accounts";

    private static String TAG = UsersDataManager.class.getSimpleName();
    private SharedPreferences preferences;
    /**
     * Stays null until the cache holds a non-empty string or a fetch completes; after a failed
     * fetch it is an empty list instead.
     */
    private ItvList<UserAccountObject> accounts;
    private static UsersDataManager instance;

    public UsersDataManager(Context context) throws JSONException {
        // The preferences file is named after the package and opened with mode 0, the private
        // mode.
        this.preferences = context.getSharedPreferences(context.getPackageName(), 0);

        String jsonString = this.preferences.getString(SUB_ACCOUNTS, "");
        // A missing key reads as the empty default, so no list is built and accounts stays null.
        if (!"".equalsIgnoreCase(jsonString)) {
            JSONArray array = new JSONArray(jsonString);
            accounts = (new ItvList<UserAccountObject>()).createFromJSONArray(array, UserAccountObject.class);
        }
    }

    public void retrieveAndStoreAccounts(String masterMac) throws InstantiationException {
        try {
            JSONObject json = ItvEdgeManager.getInstance().doWSGetAccounts(masterMac);
            JSONObject subAccountsList = json.getJSONObject("accountList");
            JSONArray subAccounts = subAccountsList.optJSONArray("account");
            // optJSONArray returns null when "account" is absent or is not an array, so the
            // getJSONObject below throws JSONException if it is absent.
            if(subAccounts==null) {
                // a single account comes as an object instead of an array
                JSONObject onlyAccount = subAccountsList.getJSONObject("account");
                subAccounts = new JSONArray();
                subAccounts.put(onlyAccount);
            }

            // The raw array is saved before it is parsed, so the next constructor call loads this
            // same list.
            SharedPreferences.Editor preferenceEditor = preferences.edit();
            preferenceEditor.putString(SUB_ACCOUNTS, subAccounts.toString());
            preferenceEditor.commit();
            accounts = (new ItvList<UserAccountObject>()).createFromJSONArray(subAccounts, UserAccountObject.class);
            // Needs the new list in place first; if FollowUpData.accountId matches no account,
            // currentAccount becomes null.
            FollowUpData.getInstance().currentAccount = getCurrentAccount(FollowUpData.getInstance().accountId);
            // Runs after the list is replaced because the primary id is looked up in it; an id
            // that matches nothing leaves masterPassword unchanged.
            setPrimaryPassword(json.getString("primaryAccountId"));
        } catch (EdgeCommException e) {
            // Each failure empties the in-memory list, so areAccountsAvailable reports false, and
            // is logged only by exception type.
            accounts = new ItvList<UserAccountObject>();
            ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
        } catch (IOException e) {
            accounts = new ItvList<UserAccountObject>();
            ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
        } catch (JSONException e) {
            accounts = new ItvList<UserAccountObject>();
            ItvLog.e(TAG, "Problem retrieving accounts! " + e.getClass().getSimpleName());
        }
    }

    private void setPrimaryPassword(String primaryAccountId) {
        UserAccountObject account = getCurrentAccount(primaryAccountId);
        if (account != null) {
            FollowUpData.getInstance().masterPassword = account.getPassword();
        }
    }

    public List<UserAccountObject> getAccounts() {
        return accounts;
    }

    /**
     * Scans in order and returns the first account whose id equals the argument, or null when
     * there is no list, the list is empty or nothing matches.
     */
    public UserAccountObject getCurrentAccount(String accountId) {
        if (accounts != null && accounts.size() > 0) {
            for (UserAccountObject account : accounts) {
                if (account.getAccountId().equals(accountId)) {
                    return account;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public boolean areAccountsAvailable() {
        if (accounts != null) {
            // Locks on the list object held at this moment while reading its emptiness.
            synchronized (accounts) {
                return !accounts.isEmpty();
            }
        }
        return false;
    }

    public static void release() {
        ItvLog.i(TAG, "Releasing " + TAG);
        if (isInstantiated()) {
            instance = null;
        }
    }

    public static boolean isInstantiated() {
        return instance != null;
    }

    /**
     * Never creates an instance lazily; throws until instantiate has been called.
     */
    public static UsersDataManager getInstance() throws InstantiationException {
        if (instance != null) {
            return instance;
        } else {
            throw new InstantiationException();
        }
    }

    public static void instantiate(Context context) throws JSONException {
        // Each call builds a new manager that rereads the cache and replaces any earlier one; if
        // the cached string is not valid JSON, the exception propagates and the previous instance
        // stays.
        instance = new UsersDataManager(context);
    }
}
