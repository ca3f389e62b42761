/*
 * Plays a free asset on the phone, pauses it after two simulated minutes, and resumes it from the
 * saved bookmark. The path to Sky Pursuit goes through Movies and Action; the stub edge server
 * records the purchase of 103 for account A1001 and stores the bookmark when playback is paused.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import stubs.edge.EdgeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the phone: Watch is granted at once; pausing saves the position, and Resume plays from it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBack.class)
public class VodResumePhoneTest {

    @Test
    public void pausingSavesThePositionAndResumePlaysFromThere() throws Exception {
        EdgeServer edge = Servers.edge();
        Activity main = Screens.mainScreen("john", "1234");
        Screens.click(main, R.id.main_content_vod);
        Screens.openRows(main, "Movies", "Action", "Sky Pursuit");
        Screens.waitUntil("Watch", 10000, () -> Screens.visibleTexts(main).contains("Watch"));
        Screens.click(main, R.id.vod_preview_watch);
        Screens.waitUntil("playback", 10000, () -> Screens.plays("Sky Pursuit", 1));
        assertTrue(edge.purchases("A1001").contains(103));

        // Two idle minutes let playback reach a position of at least 120 before it is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Screens.click(main, R.id.hls_controls_pause_resume);
        Screens.waitUntil("the bookmark", 10000, () -> edge.bookmarks("A1001").getOrDefault(103, 0) >= 120);
        int position = edge.bookmarks("A1001").get(103);

        // Back leaves the player for the details, whose button now reads Resume.
        main.onBackPressed();
        Screens.waitUntil("Resume", 10000, () -> Screens.visibleTexts(main).contains(main.getString(R.string.resume)));
        // Leaving the player must not overwrite the bookmark saved on pause.
        assertEquals(position, (int) edge.bookmarks("A1001").get(103));
        Screens.click(main, R.id.vod_preview_watch);
        Screens.waitUntil("playback from the bookmark", 10000, () -> Screens.plays("Sky Pursuit", position));
        // A position below the bookmark plus 60 shows that playback restarted near the bookmark.
        assertTrue(Screens.playing().getPosition() < position + 60);
    }
}
