/*
 * Checks the remote-scheduler login page that follows the Edge login on both device classes,
 * covering the typed password, a wrong one and a saved one. offersRecordings is the shared check
 * on the main screen, and RemoteSchedulerSkipTest uses it as well. On the phone it reads whether
 * the DVR tile is shown; on the tablet it looks for a tab titled with the recordings string. The
 * phone test logs in with the save box ticked, then launches the app again without typing
 * anything, and expects recordings both times.
 */
package com.elvirel.android.atyaftv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The remote-scheduler page after the Edge login; OK with the typed password, a wrong one, the saved one. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSchedulerLoginTest {

    /** Whether the main screen offers recordings: the DVR tile on the phone, the Recordings tab on the tablet. */
    static boolean offersRecordings(final Activity main) {
        // Only the phone MainActivity is recognised here; any other activity is treated as the
        // tablet.
        if (main instanceof com.vallenex.android.itvfusion.devices.phones.MainActivity) {
            Screens.waitUntil("the home screen", 20000, () -> main.findViewById(R.id.main_content_live_tv) != null
                    && main.findViewById(R.id.main_content_live_tv).isShown());
            // The live-TV tile is awaited first as the sign that the home screen is up, and only
            // then is the DVR tile's visibility read.
            return main.findViewById(R.id.main_content_dvr).isShown();
        }
        final ActionBar bar = main.getActionBar();
        // Once at least two tabs exist, they are scanned for the recordings title; with no match
        // the method returns false.
        Screens.waitUntil("the tabs", 20000, () -> bar.getTabCount() > 1);
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (main.getString(R.string.recordings).equals(bar.getTabAt(i).getText())) {
                return true;
            }
        }
        return false;
    }

    private static void wrongPasswordShowsLoginFailed() throws Exception {
        final Activity login = Screens.logInToScheduler();
        Screens.type(login, R.id.login_rs_pass, "wrong");
        Screens.click(login, R.id.login_rs_okbutton);
        final TextView result = login.findViewById(R.id.login_rs_result);
        Screens.waitUntil("the scheduler's answer", 20000, () -> result.getText().length() > 0);
        assertEquals(login.getString(R.string.login_failed), result.getText().toString());
        // The OK button still being shown means the app stayed on the scheduler page after the
        // failure.
        assertTrue(login.findViewById(R.id.login_rs_okbutton).isShown());
    }

    @Test
    public void phoneLogsInWithTheSavedPassword() throws Exception {
        // The returned server is not used; the call is made only for what it sets up before the
        // app launches.
        Servers.rs();
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        ((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        Screens.waitUntil("the scheduler page", 20000, () -> login.findViewById(R.id.login_rs_okbutton).isShown());
        // The scheduler user name is already filled in after the Edge login, so only the password
        // is typed.
        assertEquals("rsuser", ((TextView) login.findViewById(R.id.login_rs_user)).getText().toString());
        Screens.type(login, R.id.login_rs_pass, "rs1234");
        Screens.click(login, R.id.login_rs_okbutton);
        assertTrue(offersRecordings(Screens.waitForMain(login)));

        // A fresh launch with no input must still offer recordings, which shows that the saved
        // password was used.
        Activity again = Screens.launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(offersRecordings(Screens.waitForMain(again)));
    }

    @Test
    public void phoneWrongPasswordShowsLoginFailed() throws Exception {
        wrongPasswordShowsLoginFailed();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletLogsIn() throws Exception {
        assertTrue(offersRecordings(Screens.logInWithRecordings()));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletWrongPasswordShowsLoginFailed() throws Exception {
        wrongPasswordShowsLoginFailed();
    }
}
