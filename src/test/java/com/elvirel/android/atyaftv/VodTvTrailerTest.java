/*
 * Checks the trailer button of a live TV programme's details on the default phone layout and in
 * its preview dialog on a tablet configuration set for one method. Both go through
 * tapCultureHdNow, which keeps tapping a fixed point of the guide grid until the condition it is
 * given reports that the programme has opened. Each then reads the programme title and expects
 * "Trailer: " plus that title to play from position 0.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.itvfusion.devices.shared.views.EpgView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** For TV: the trailer button of a programme's details (phone) and preview (tablet) plays the programme's trailer. */
@RunWith(RobolectricTestRunner.class)
public class VodTvTrailerTest {

    @Test
    public void phoneDetailsPlayTheProgrammeTrailer() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        // The phone reaches the guide through the live TV entry; the tablet test taps nothing
        // before the guide.
        Screens.click(main, R.id.main_content_live_tv);
        tapCultureHdNow(main, () -> shown(main.findViewById(R.id.live_tv_preview_trailer)));
        // The title is read before the click so the expected trailer name matches whatever
        // programme the tap opened.
        String title = ((TextView) main.findViewById(R.id.live_tv_preview_title)).getText().toString();
        Screens.click(main, R.id.live_tv_preview_trailer);
        Screens.waitUntil("the trailer", 10000, () -> Screens.plays("Trailer: " + title, 0));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletPreviewPlaysTheProgrammeTrailer() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        tapCultureHdNow(main, () -> ShadowDialog.getLatestDialog() != null
                && shown(ShadowDialog.getLatestDialog().findViewById(R.id.live_tv_preview_trailer)));
        Dialog preview = ShadowDialog.getLatestDialog();
        String title = ((TextView) preview.findViewById(R.id.live_tv_preview_title)).getText().toString();
        assertTrue(preview.findViewById(R.id.live_tv_preview_trailer).performClick());
        Screens.waitUntil("the trailer", 10000, () -> Screens.plays("Trailer: " + title, 0));
    }

    /**
     * Taps the guide where it starts, on Culture HD (its fourth row; every programme of it has a
     * trailer), until the programme opens; the grid fills in once its page has loaded.
     */
    private static void tapCultureHdNow(Activity main, BooleanSupplier opened) {
        // Density converts the dp offsets to the pixels that the tap needs.
        float dp = main.getResources().getDisplayMetrics().density;
        Screens.waitUntil("the programme", 20000, () -> {
            EpgView guide = Screens.find(main.getWindow().getDecorView(), EpgView.class, v -> true);
            // No tap is made while a dialog is showing, so an opened preview is not tapped
            // through.
            boolean dialog = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
            if (guide != null && !dialog) {
                // The y offset is 32 dp plus three and a half 56 dp rows, the middle of the fourth
                // row; at density 2 the point is (256, 456) px.
                Screens.tap(guide, (120 + 8) * dp, (32 + 3.5f * 56) * dp);
            }
            // The condition is checked after every attempt, so a grid that has not filled in yet
            // only leads to another tap.
            return opened.getAsBoolean();
        });
    }

    private static boolean shown(View view) {
        // findViewById can return null before the view is inflated, so that case counts as not
        // shown.
        return view != null && view.isShown();
    }
}
