/*
 * Opens the guide on phone and on tablet, moves to day 1 and taps the first programme of the first
 * channel. It then waits until the shown texts include that programme's title, description, genre
 * and channel. The tablet test first compares the details beside the player with the guide data
 * manager's current programme for channel 0. Afterwards it checks that the preview dialog hides
 * its credit rows.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.vallenex.android.datamanagers.EpgDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * For programmes: a programme tapped in the Guide opens its details from the server (phone:
 * details screen, tablet: preview); the tablet shows the details of what plays beside the player.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvDetailsTest {

    /**
     * Title, description, genre and call sign; containsAll ignores their order and any other texts
     * on screen.
     */
    private static final List<String> MORNING_NEWS = Arrays.asList("Morning News", "Headlines, traffic and weather to start the day.",
            "News", "N24");

    @Test
    public void phoneShowsProgrammeDetails() throws Exception {
        details(LiveTv.guide());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletPreviewsProgramme() throws Exception {
        Activity main = LiveTv.guide();
        // Beside the player, the details of what the channel it tuned in to airs now.
        TextView now = (TextView) main.findViewById(R.id.live_tv_details_title);
        // The expected title is read from the shared EpgDataManager instance, so the check follows
        // the loaded guide data rather than a fixed string.
        assertEquals(EpgDataManager.getInstance().getCurrentScheduledProgram(0).getTitle(), now.getText().toString());
        // A positive width shows the title view was laid out, not only given its text.
        assertTrue(now.getWidth() > 0);
        details(main);
        // A programme with no credits has no Director or Cast row.
        Dialog preview = ShadowDialog.getLatestDialog();
        // ShadowDialog.getLatestDialog returns the last dialog shown, which is the preview opened
        // by details.
        assertFalse(preview.findViewById(R.id.live_tv_preview_director).isShown());
        assertFalse(preview.findViewById(R.id.live_tv_preview_cast).isShown());
    }

    private static void details(final Activity main) {
        LiveTv.day(main, 1);
        LiveTv.tapFirst(main, 0);
        Screens.waitUntil("the details of Morning News", LiveTv.WAIT, () -> LiveTv.texts(main).containsAll(MORNING_NEWS));
    }
}
