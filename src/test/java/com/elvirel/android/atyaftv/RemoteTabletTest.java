/*
 * Runs the remote-control scenario on the tablet, where the device list lives in a flipper and the
 * remote is an overlay. After picking "Living room", the companion entry is pressed before the
 * remote menu, and then the phone test's press sequence is reused. PRESSED holds the four expected
 * key codes and is shared with RemotePhoneTest, so both device classes must send the same codes in
 * the same order.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import stubs.stb.StbBox;

import static com.vallenex.android.constants.ItvScreenRemoteKey.THINK_KEY_CH_UP;
import static com.vallenex.android.constants.ItvScreenRemoteKey.THINK_KEY_FIVE;
import static com.vallenex.android.constants.ItvScreenRemoteKey.THINK_KEY_RED;
import static com.vallenex.android.constants.ItvScreenRemoteKey.THINK_KEY_SELECT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On the tablet: the remote overlay's keys, touch pad and keypad reach the set-top box. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class RemoteTabletTest {

    /** The codes RemotePhoneTest.press sends: red, select, channel up, digit 5. */
    static final List<Integer> PRESSED = Arrays.asList(THINK_KEY_RED.getRemoteKey(), THINK_KEY_SELECT.getRemoteKey(),
            THINK_KEY_CH_UP.getRemoteKey(), THINK_KEY_FIVE.getRemoteKey());

    @Test
    public void keysTouchPadAndKeypadReachTheBox() throws Exception {
        Activity main = Multiscreen.logIn();
        final StbBox box = Servers.stb();
        Multiscreen.menu(main, R.id.menu_mse);
        Multiscreen.tapRow(main.findViewById(R.id.main_mse_flipper), "Living room");
        // The tablet needs this extra companion press before the remote, and performClick must
        // report a listener on it.
        assertTrue(main.findViewById(R.id.main_mse_flipper).findViewById(R.id.mse_list_companion).performClick());
        Multiscreen.menu(main, R.id.menu_remote);
        // The ids used by press resolve in the tablet overlay as well, so one sequence serves both
        // device classes.
        RemotePhoneTest.press(main);
        Screens.waitUntil("the keys on the box", 20000, () -> box.keys().size() >= 4);
        assertEquals(PRESSED, box.keys());
    }
}
