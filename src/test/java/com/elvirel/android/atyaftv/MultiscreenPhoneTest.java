/*
 * Drives the phone layout against the set-top box behind the relay. One test checks that the
 * screens list shows this device and that choosing "Living room" retitles the menu entry, swaps
 * its icon and enables the remote. The other pulls from the box (first with nothing playing, then
 * a channel) and pushes the app's channel back to the box. NEWS and SPORT are also read by the
 * tablet and NFC tests.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import com.vallenex.android.devicemanagers.StbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.stb.StbBox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the phone: the screen list and the companion, pull and push with the set-top box over the relay. */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenPhoneTest {

    static final String NEWS = "/api/content/channel/1";
    static final String SPORT = "/api/content/channel/2";

    @Test
    public void listsTheBoxAndTakesItAsCompanion() throws Exception {
        Activity main = Multiscreen.logIn();
        Multiscreen.menu(main, R.id.menu_mse);
        // This device's row reads the your_device string, a newline, then StbManager.deviceName.
        assertTrue(Screens.visibleTexts(main).contains(main.getString(R.string.your_device) + "\n" + StbManager.deviceName));
        Multiscreen.tapRow(main.findViewById(R.id.main_fragment_holder), "Living room");
        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("Living room", menu.findItem(R.id.menu_mse).getTitle().toString());
        // Checks the icon by the resource it was created from, since drawables themselves are not
        // compared.
        assertEquals(R.drawable.ic_action_stb, shadowOf(menu.findItem(R.id.menu_mse).getIcon()).getCreatedFromResId());
        assertTrue(menu.findItem(R.id.menu_remote).isEnabled());
    }

    @Test
    public void pullsWhatTheBoxPlaysAndPushesWhatPlaysHere() throws Exception {
        final Activity main = Multiscreen.logIn();
        final StbBox box = Servers.stb();
        Multiscreen.menu(main, R.id.menu_mse);
        View list = main.findViewById(R.id.main_fragment_holder);
        Multiscreen.row(list, "Living room").findViewById(R.id.itv_screen_pull).performClick();
        // The first pull comes before the box plays anything, so the app answers with a toast
        // rather than starting playback.
        Screens.waitUntil("the box's answer", 20000, () -> "Nothing is playing on Living room".equals(ShadowToast.getTextOfLatestToast()));

        // The box plays SPORT from position 0, and the next pull must start SPORT in the app.
        box.play(SPORT, 0);
        Multiscreen.row(list, "Living room").findViewById(R.id.itv_screen_pull).performClick();
        Screens.waitUntil("the pulled channel", 20000, () -> SPORT.equals(Multiscreen.playing(main)));

        // The box switches to NEWS while the app keeps playing SPORT, so the box only returns to
        // SPORT if the push really sent the app's channel.
        box.play(NEWS, 0);
        View player = main.findViewById(R.id.main_player_holder);
        // Tapping the player's centre reveals its controls. The settle lets them appear before
        // mse_toggle is clicked.
        Screens.tap(player, player.getWidth() / 2f, player.getHeight() / 2f);
        Screens.settle(500);
        Screens.click(main, R.id.mse_toggle);
        Multiscreen.tapRow(main.findViewById(R.id.mse_flipper), "Living room");
        Screens.waitUntil("the pushed channel on the box", 20000, () -> SPORT.equals(box.playing()));
    }
}
