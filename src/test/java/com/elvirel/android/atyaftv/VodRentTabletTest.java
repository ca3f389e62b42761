/*
 * Tablet-layout tests of renting and resuming from the On Demand galleries. movies() logs in,
 * opens the On Demand tab and taps Movies until four galleries show; rent() taps an asset, waits
 * for its preview dialog to show the expected button label, then presses Watch. The stub edge
 * server is held in a local, so its paying flag, purchases and bookmarks for account A1001 can be
 * set and read across the steps.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.edge.EdgeServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the tablet: Rent with the purchase PIN, refused unpaid and granted paid; a free asset plays and resumes from its bookmark. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class VodRentTabletTest {

    @Test
    public void rentAsksThePinIsRefusedUnpaidAndPlaysWhenPaid() throws Exception {
        EdgeServer edge = Servers.edge();
        Activity main = movies();
        // A priced asset's button shows its price, and pressing it asks for the PIN.
        rent(main, "Midnight Express Line", "USD 4.99 / 2 days");
        AlertDialog pin = Screens.answerDialog("1111");
        assertTrue(pin.isShowing());
        assertTrue(Screens.visibleTexts(pin.getWindow().getDecorView()).contains(main.getString(R.string.wrong_pin)));
        Screens.answerDialog("0000");
        // Unpaid, the outcome is a dialog with the comm_error text instead of playback.
        Screens.waitUntil("the refusal", 10000, () -> Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(main.getString(R.string.comm_error)));
        assertTrue(!edge.purchases("A1001").contains(109));
        // Nothing plays and nothing is recorded; the refusal dialog's positive button is pressed
        // next to close it before the second attempt.
        assertTrue(!Screens.plays("Midnight Express Line", 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The same rental, tried again with paying on, must now be granted: it plays from 0 and
        // asset 109 joins the purchases.
        edge.setPaying(true);
        try {
            rent(main, "Midnight Express Line", "USD 4.99 / 2 days");
            Screens.answerDialog("0000");
            Screens.waitUntil("playback", 10000, () -> Screens.plays("Midnight Express Line", 0));
            assertTrue(edge.purchases("A1001").contains(109));
        } finally {
            edge.setPaying(false);
        }
    }

    @Test
    public void aFreeAssetPlaysAndResumesFromItsBookmark() throws Exception {
        EdgeServer edge = Servers.edge();
        Activity main = movies();
        // A free asset's button reads Watch and no PIN is asked; the purchase of 103 is still
        // recorded.
        rent(main, "Sky Pursuit", "Watch");
        Screens.waitUntil("playback", 10000, () -> Screens.plays("Sky Pursuit", 1));
        assertTrue(edge.purchases("A1001").contains(103));

        // Idling the main looper for two simulated minutes lets playback advance, so the pause
        // below stores a bookmark of at least 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Screens.click(main, R.id.hls_controls_pause_resume);
        Screens.waitUntil("the bookmark", 10000, () -> edge.bookmarks("A1001").getOrDefault(103, 0) >= 120);
        // The stored bookmark becomes the position the resumed playback is checked against.
        int position = edge.bookmarks("A1001").get(103);

        // Once a bookmark exists, the preview's button reads the resume string instead of Watch.
        rent(main, "Sky Pursuit", main.getString(R.string.resume));
        Screens.waitUntil("playback from the bookmark", 10000, () -> Screens.plays("Sky Pursuit", position));
        // Staying below the bookmark plus 60 shows that playback began near the bookmark.
        assertTrue(Screens.playing().getPosition() < position + 60);
    }

    private static Activity movies() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.openTab(main, R.string.on_demand);
        Screens.tap(main, "Movies");
        // Movies shows as four galleries.
        Screens.waitUntil("Movies", 10000, () -> Screens.galleries(main).size() == 4);
        return main;
    }

    /** Opens the asset's preview and presses its Watch button once it reads the label. */
    private static void rent(Activity main, String title, String label) {
        Screens.tap(main, title);
        // The latest dialog is polled until it shows the label, so a preview that has not opened
        // yet only causes another try.
        Screens.waitUntil("the preview", 10000, () -> Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(label));
        Dialog preview = ShadowDialog.getLatestDialog();
        // performClick returns true only when a click listener is attached, so this also checks
        // that the button is wired.
        assertTrue(preview.findViewById(R.id.vod_preview_watch).performClick());
    }
}
