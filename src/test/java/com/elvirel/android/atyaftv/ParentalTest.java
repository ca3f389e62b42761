/*
 * Drives the live guide on phone and tablet to check that the restricted channel's grid shows the
 * restricted label and none of its programme titles. Opening its details and tuning to it both
 * raise the unlock dialog. The test first cancels the details dialog, then tries a wrong and a
 * right password on the tune dialog. Once unlocked, the channel plays and its titles are drawn;
 * the menu entry then reads lock, and choosing it brings back the overlay and stops playback.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A programme the server marks restricted shows no title and does not play until the unlock
 * dialog gets the master password (john's, the customer's primary account); its details wait for
 * it too; the menu locks again.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalTest {

    /**
     * Content path of the restricted channel: the guide's playing value is compared with it.
     */
    private static final String NOIR = "/api/content/channel/5";
    /**
     * Seeing any one of these titles drawn in the grid counts as the channel being unlocked.
     */
    private static final List<String> NOIR_TITLES = Arrays.asList("Gangland", "Dark Alley", "The Informer");

    @Test
    public void phoneUnlocksWithTheMasterPassword() throws Exception {
        unlockAndLock(LiveTv.guide());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletUnlocksWithTheMasterPassword() throws Exception {
        unlockAndLock(LiveTv.guide());
    }

    private static void unlockAndLock(final Activity main) throws Exception {
        // Before unlocking, the grid draws the restricted label in place of the titles.
        assertTrue(Screens.drawnTexts(LiveTv.grid(main)).contains(main.getString(R.string.restricted)));
        assertFalse(hasNoirTitle(main));

        // Its details wait for the password.
        LiveTv.tapNow(main, LiveTv.NOIR);
        // Tapping the programme now on the channel opens details, which wait behind the same
        // unlock dialog.
        Screens.waitUntil("the unlock dialog for the details", LiveTv.WAIT, () -> LiveTv.texts(main).contains(main.getString(R.string.unlock_title)));
        // The negative button dismisses the details dialog without unlocking, so the tune below
        // raises a fresh dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick());

        LiveTv.tapChannel(main, LiveTv.NOIR);
        Screens.waitUntil("the unlock dialog", LiveTv.WAIT, () -> LiveTv.texts(main).contains(main.getString(R.string.unlock_title)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The password field is found as the focused view inside the dialog's custom area.
        EditText password = (EditText) dialog.findViewById(android.R.id.custom).findFocus();
        password.setText("0000");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // A wrong password shows as the field's hint while the dialog stays open.
        assertEquals(main.getString(R.string.wrong_password), password.getHint().toString());
        assertTrue(dialog.isShowing());
        // The settle gives any playback a chance to start, so the check below proves the channel
        // stayed off.
        Screens.settle(300);
        assertFalse(NOIR.equals(LiveTv.playing(main)));

        password.setText("1234");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        // The right password closes the dialog; the channel then plays and its titles are drawn.
        assertFalse(dialog.isShowing());
        Screens.waitUntil("Noir TV", LiveTv.WAIT, () -> NOIR.equals(LiveTv.playing(main)) && hasNoirTitle(main));

        Menu menu = shadowOf(main).getOptionsMenu();
        // After unlocking, the menu entry reads lock; selecting it must be handled, since
        // onOptionsItemSelected returns true.
        assertEquals(main.getString(R.string.lock), menu.findItem(R.id.menu_unlock).getTitle().toString());
        assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.menu_unlock)));
        // Locking covers the player with the parental view and leaves nothing playing.
        Screens.waitUntil("the parental overlay", LiveTv.WAIT, () -> LiveTv.shown(main, R.id.parental_alert_view) && LiveTv.playing(main) == null);
        assertFalse(hasNoirTitle(main));
        assertEquals(main.getString(R.string.unlock), menu.findItem(R.id.menu_unlock).getTitle().toString());
    }

    private static boolean hasNoirTitle(Activity main) {
        // Reads the grid's drawn texts once and tests each title against them through
        // LiveTv.drawn.
        List<String> texts = Screens.drawnTexts(LiveTv.grid(main));
        for (String title : NOIR_TITLES) {
            if (LiveTv.drawn(texts, title)) {
                return true;
            }
        }
        return false;
    }
}
