/*
 * Covers the same companion, pull and push checks as the phone test, but on the landscape tablet
 * layout, where every action sits in the screens flipper. The action helper opens the flipper from
 * the menu only when it is hidden, taps the "Living room" row and clicks the requested action. So
 * a test can chain pull, pull and push with one helper call each. It shares NEWS and SPORT with
 * the phone test.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.vallenex.android.devicemanagers.StbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.stb.StbBox;

import static com.elvirel.android.atyaftv.MultiscreenPhoneTest.NEWS;
import static com.elvirel.android.atyaftv.MultiscreenPhoneTest.SPORT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the tablet: the screens flipper, the companion, pull and push with the set-top box over the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class MultiscreenTabletTest {

    @Test
    public void listsTheBoxAndTakesItAsCompanion() throws Exception {
        Activity main = Multiscreen.logIn();
        Multiscreen.menu(main, R.id.menu_mse);
        View flipper = main.findViewById(R.id.main_mse_flipper);
        // shown returns null when the flipper holds no view with that text.
        assertTrue(Multiscreen.shown(flipper, main.getString(R.string.your_device) + "\n" + StbManager.deviceName) != null);
        action(main, R.id.mse_list_companion);
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("Living room", menu.findItem(R.id.menu_mse).getTitle().toString());
        assertEquals(R.drawable.ic_action_stb, shadowOf(menu.findItem(R.id.menu_mse).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.menu_remote).isEnabled());
    }

    @Test
    public void pullsWhatTheBoxPlaysAndPushesWhatPlaysHere() throws Exception {
        final Activity main = Multiscreen.logIn();
        final StbBox box = Servers.stb();
        // The pull comes before the box plays anything, so a toast is expected rather than
        // playback.
        action(main, R.id.mse_list_pull);
        Screens.waitUntil("the box's answer", 20000, () -> "Nothing is playing on Living room".equals(ShadowToast.getTextOfLatestToast()));

        box.play(SPORT, 0);
        action(main, R.id.mse_list_pull);
        Screens.waitUntil("the pulled channel", 20000, () -> SPORT.equals(Multiscreen.playing(main)));

        // NEWS on the box means only a successful push can bring it back to SPORT.
        box.play(NEWS, 0);
        action(main, R.id.mse_list_push);
        Screens.waitUntil("the pushed channel on the box", 20000, () -> SPORT.equals(box.playing()));
    }

    /** Opens the screens flipper from the menu, picks the box and taps the action. */
    private static void action(Activity main, int actionId) {
        View flipper = main.findViewById(R.id.main_mse_flipper);
        if (!flipper.isShown()) {
            Multiscreen.menu(main, R.id.menu_mse);
        }
        Multiscreen.tapRow(flipper, "Living room");
        assertTrue(flipper.findViewById(actionId).performClick());
    }
}
