/*
 * Checks that pressing Skip on the scheduler login page leads to a main screen with no recordings,
 * on both phone and tablet. Each test calls the same private scenario, and the tablet test only
 * changes the screen qualifiers.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;

/**
 * Skip on the remote-scheduler page goes on without recordings. In a class of its own: the
 * scheduler login of another scenario would stay in the app's static state.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSchedulerSkipTest {

    private static void skipGoesOnWithoutRecordings() throws Exception {
        Activity login = Screens.logInToScheduler();
        Screens.click(login, R.id.login_rs_skipbutton);
        // offersRecordings returns false when the phone has no shown DVR tile or the tablet has no
        // Recordings tab.
        assertFalse(RemoteSchedulerLoginTest.offersRecordings(Screens.waitForMain(login)));
    }

    @Test
    public void phoneSkips() throws Exception {
        skipGoesOnWithoutRecordings();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletSkips() throws Exception {
        skipGoesOnWithoutRecordings();
    }
}
