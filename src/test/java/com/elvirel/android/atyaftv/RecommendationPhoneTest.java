/*
 * Logs in on the phone, plays an On Demand asset and advances the main looper by six minutes so
 * the watch passes the threshold. It then backs out screen by screen to Recommendations. The list
 * there must start with a "Because you watched" row for that asset before the account's own picks.
 * Opening that row must list only what goes with the asset.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the phone: Recommendations lists what the server computes for the account (the genres it
 * watched first), and, once an asset has been watched past the threshold, what goes with that asset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBack.class)
public class RecommendationPhoneTest {

    @Test
    public void recommendsForTheAccountAndAfterTheLastSeenAsset() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.click(main, R.id.main_content_vod);
        // Opens Movies, then Drama, then the asset, whose preview offers Watch.
        Screens.openRows(main, "Movies", "Drama", "Letters Home");
        Screens.waitUntil("Watch", 10000, () -> Screens.visibleTexts(main).contains("Watch"));
        Screens.click(main, R.id.vod_preview_watch);
        Screens.waitUntil("playback", 10000, () -> Screens.plays("Letters Home", 1));
        // Advances the main looper's clock by six minutes, so playback goes past the watch
        // threshold without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        // Each back press must land on the named screen before the next, and Recommendations is
        // reached last.
        for (String shows : new String[] {"Resume", "Award Winners", "Drama", "Recommendations"}) {
            main.onBackPressed();
            Screens.waitUntil(shows, 10000, () -> Screens.visibleTexts(main).contains(shows));
        }

        Screens.clickRow(main, "Recommendations");
        Screens.waitUntil("the recommendations", 10000, () -> Screens.rows(main).size() > 5);
        // Compares the first five entries in order, nulls included, with the row for the watched
        // asset first.
        assertEquals(Arrays.asList("Because you watched Letters Home", "Quiet River", null, null, "Midnight Express Line"),
                Screens.rows(main).subList(0, 5));
        Screens.clickRow(main, "Because you watched Letters Home");
        // The row's own list must be exactly these two entries.
        Screens.waitUntil("what goes with Letters Home", 10000, () -> Screens.rows(main).equals(Arrays.asList("Quiet River", null)));
    }
}
