/*
 * Phone tests of renting from an asset's details screen. details() logs in, opens On Demand, walks
 * the given row path and waits for the Watch button. Pressing Watch opens a PIN dialog that
 * Screens.answerDialog fills in; the stub edge server's paying flag decides whether billing grants
 * the rental, and its purchase list for account A1001 shows the outcome.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** On the phone: Rent asks for the account's purchase PIN; billing refuses an unpaid rental and grants a paid one, which plays. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBack.class)
public class VodRentPhoneTest {

    @Test
    public void wrongPinShowsItsHintAndAnUnpaidRentalIsRefused() throws Exception {
        Activity main = details("Movies", "Midnight Express Line");
        Screens.click(main, R.id.vod_preview_watch);
        // 1111 is not the purchase PIN, so the same dialog stays open and shows the wrong-pin
        // hint.
        AlertDialog pin = Screens.answerDialog("1111");
        assertTrue(pin.isShowing());
        assertTrue(Screens.visibleTexts(pin.getWindow().getDecorView()).contains(main.getString(R.string.wrong_pin)));
        // 0000 is accepted; the dialog closes once the purchase request has been answered.
        Screens.answerDialog("0000");
        Screens.waitUntil("the purchase", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        // With paying off, asset 109 is not recorded, nothing plays, and the details still show
        // the price.
        assertTrue(!Servers.edge().purchases("A1001").contains(109));
        assertTrue(!Screens.plays("Midnight Express Line", 0));
        assertTrue(Screens.visibleTexts(main).contains("USD 4.99 / 2 days"));
    }

    @Test
    public void aPaidRentalIsGrantedAndPlays() throws Exception {
        // The flag is turned off again in finally, so it is reset however the test ends.
        Servers.edge().setPaying(true);
        try {
            Activity main = details("Movies", "Comedy", "Wedding Season");
            Screens.click(main, R.id.vod_preview_watch);
            Screens.answerDialog("0000");
            Screens.waitUntil("playback", 10000, () -> Screens.plays("Wedding Season", 0));
            assertTrue(Servers.edge().purchases("A1001").contains(104));
        } finally {
            Servers.edge().setPaying(false);
        }
    }

    private static Activity details(String... path) throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.click(main, R.id.main_content_vod);
        Screens.openRows(main, path);
        // findViewById can return null before the details are inflated, so null is checked before
        // isShown.
        Screens.waitUntil("the details", 10000, () -> main.findViewById(R.id.vod_preview_watch) != null && main.findViewById(R.id.vod_preview_watch).isShown());
        return main;
    }
}
