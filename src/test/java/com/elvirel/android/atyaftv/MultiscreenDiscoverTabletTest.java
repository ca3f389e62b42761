/*
 * Repeats the phone discovery test under the landscape tablet configuration, reusing the phone
 * test's discover, said and stop, so one box process and one output list serve both tests. On the
 * tablet the row sits in the screens flipper, and the companion action must be clicked explicitly
 * before the remote opens.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.vallenex.android.constants.ItvScreenRemoteKey.THINK_KEY_RED;
import static org.junit.Assert.assertTrue;

/** Over the local network on the tablet, as MultiscreenDiscoverPhoneTest (skipped where it is). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class MultiscreenDiscoverTabletTest {

    @Test
    public void discoversTheBoxAndSendsItAKey() throws Exception {
        Activity main = MultiscreenDiscoverPhoneTest.discover();
        Multiscreen.menu(main, R.id.menu_mse);
        Multiscreen.tapRow(main.findViewById(R.id.main_mse_flipper), "Bedroom");
        // performClick returns false when the view has no click listener, so this also fails if
        // the companion action is not wired up.
        assertTrue(main.findViewById(R.id.main_mse_flipper).findViewById(R.id.mse_list_companion).performClick());
        Multiscreen.menu(main, R.id.menu_remote);
        Screens.click(main, R.id.color_red);
        Screens.waitUntil("the key on the box", 20000, () -> MultiscreenDiscoverPhoneTest.said("key " + THINK_KEY_RED.getRemoteKey()));
    }

    @After
    public void stopBox() {
        MultiscreenDiscoverPhoneTest.stop();
    }
}
