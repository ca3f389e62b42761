/*
 * Checks that input on the phone's Remote screen reaches the set-top box stub as key codes. The
 * test picks the "Living room" device from the multiscreen menu, opens the remote, and presses a
 * fixed sequence. It then compares what the box received with RemoteTabletTest.PRESSED. press is
 * package-visible so the tablet test can replay the same sequence.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.stb.StbBox;

import static org.junit.Assert.assertEquals;

/** On the phone: the Remote screen's keys, touch pad and keypad reach the set-top box. */
@RunWith(RobolectricTestRunner.class)
public class RemotePhoneTest {

    @Test
    public void keysTouchPadAndKeypadReachTheBox() throws Exception {
        Activity main = Multiscreen.logIn();
        final StbBox box = Servers.stb();
        Multiscreen.menu(main, R.id.menu_mse);
        Multiscreen.tapRow(main.findViewById(R.id.main_fragment_holder), "Living room");
        Multiscreen.menu(main, R.id.menu_remote);
        press(main);
        // At least four keys are waited for, then the whole list must equal PRESSED, so an extra
        // key or a wrong order fails the test.
        Screens.waitUntil("the keys on the box", 20000, () -> box.keys().size() >= 4);
        assertEquals(RemoteTabletTest.PRESSED, box.keys());
    }

    /** Red, a tap in the middle of the touch pad, a swipe up on it, then 5 on the keypad. */
    static void press(Activity main) {
        Screens.click(main, R.id.color_red);
        View pad = main.findViewById(R.id.navigation);
        // The tap lands at the pad's centre, and the pause before the swipe keeps the two gestures
        // apart.
        Screens.tap(pad, pad.getWidth() / 2f, pad.getHeight() / 2f);
        Screens.settle(1000);
        // A negative distance of half the pad's height is the upward swipe that the doc comment
        // lists.
        Screens.swipe(pad, -pad.getHeight() / 2f);
        Screens.click(main, R.id.control_keyboard);
        Screens.click(main, R.id.pad_five);
    }
}
