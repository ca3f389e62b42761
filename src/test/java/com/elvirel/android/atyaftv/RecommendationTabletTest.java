/*
 * On the tablet, On Demand opens on one Recommendations gallery of the account's picks. The test
 * then plays an asset from Movies through the preview dialog and advances the main looper six
 * minutes past the watch threshold. Back on Recommendations, a "Because you watched" row appears,
 * the first gallery changes, and a second gallery holds what goes with the asset.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the tablet: On Demand opens on Recommendations, what the server computes for the account;
 * while an asset plays past the threshold, a row of what goes with it is added.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class RecommendationTabletTest {

    @Test
    public void recommendsForTheAccountAndForTheAssetPlaying() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.openTab(main, R.string.on_demand);
        // Waits for exactly one non-empty gallery, since before anything is watched the asset row
        // must not exist.
        Screens.waitUntil("the recommendations", 10000, () -> Screens.galleries(main).size() == 1 && !Screens.galleries(main).get(0).isEmpty());
        assertEquals(Arrays.asList("Quiet River", null, "Midnight Express Line", "Letters Home"), Screens.galleries(main).get(0).subList(0, 4));

        Screens.tap(main, "Movies");
        Screens.tap(main, "Letters Home");
        // On the tablet the preview opens in a dialog, so Watch is looked for in that dialog's
        // decor view.
        Screens.waitUntil("the preview", 10000, () -> Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Watch"));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.vod_preview_watch).performClick());
        Screens.waitUntil("playback", 10000, () -> Screens.plays("Letters Home", 1));
        // Six minutes on the main looper's clock push the playback past the threshold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));

        Screens.tap(main, "Recommendations");
        Screens.waitUntil("the row for Letters Home", 10000, () -> Screens.visibleTexts(main).contains("Because you watched Letters Home"));
        // The first gallery's first four entries differ after the watch, and the watched asset no
        // longer appears among them.
        assertEquals(Arrays.asList("Quiet River", null, null, "Midnight Express Line"), Screens.galleries(main).get(0).subList(0, 4));
        // The added second gallery must hold exactly these two entries.
        assertEquals(Arrays.asList("Quiet River", null), Screens.galleries(main).get(1));
    }
}
