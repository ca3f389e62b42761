/*
 * Plays live channels and a programme trailer from the guide and drives the player's controller.
 * watch tunes channel index 1, goes full screen, zaps down and back with vertical swipes, and
 * returns. It then pauses and resumes, stops, and repeats pause and resume on a new playback. The
 * tablet tests add fast-forward, rewind and seek on a trailer opened from the programme preview.
 * They also add a logout and login that must restore the last channel. Checks rely on
 * LiveTv.playing, the path being played, and on LiveTv.position, not on what the screen shows.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.View;

import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A channel tapped in the Guide plays; a vertical fling in full screen zaps; the media controller works. */
@RunWith(RobolectricTestRunner.class)
public class LiveTvPlayerTest {

    /**
     * Paths compared with LiveTv.playing. In these tests, tapping channel index 1 plays channel/2
     * and index 3 plays channel/4.
     */
    private static final String NEWS = "/api/content/channel/1";
    private static final String CULTURE = "/api/content/channel/4";
    /**
     * The trailer path the tablet preview's trailer button plays for the day-1 programme on
     * channel index 3.
     */
    private static final String TRAILER = "/api/content/trailer/program/4/0";
    private static final String SPORT = "/api/content/channel/2";
    private static final String FAMILY = "/api/content/channel/3";

    @Test
    public void phonePlaysZapsAndControls() throws Exception {
        watch(LiveTv.guide());
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletPlaysZapsAndControls() throws Exception {
        watch(LiveTv.guide());
    }

    /** FF, REW and the seek bar move a trailer's position (the tablet's programme preview has the trailer). */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletWindsAndSeeksATrailer() throws Exception {
        final Activity main = LiveTv.guide();
        LiveTv.day(main, 1);
        // Index 3 is the channel whose first programme on day 1 is Morning Concert.
        LiveTv.tapFirst(main, 3);
        Screens.waitUntil("the preview of Morning Concert", LiveTv.WAIT, () -> LiveTv.texts(main).contains("Morning Concert"));
        // performClick returns true only when the view had a click listener, so a trailer button
        // that does nothing fails here.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.live_tv_preview_trailer).performClick());
        Screens.waitUntil("the trailer", LiveTv.WAIT, () -> TRAILER.equals(LiveTv.playing(main)));

        controls(main);
        Screens.click(main, R.id.hls_controls_ff);
        // One fast-forward must reach at least 180, and the rewind that follows must fall back
        // below it.
        assertTrue(LiveTv.position() >= 180);
        Screens.settle(300);
        Screens.click(main, R.id.hls_controls_rew);
        assertTrue(LiveTv.position() < 180);
        View seek = main.findViewById(R.id.hls_controls_seek);
        // A tap in the middle of the seek bar must move the position into 200 to 400, away from
        // both values the wind buttons left.
        Screens.tap(seek, seek.getWidth() / 2f, seek.getHeight() / 2f);
        assertTrue(LiveTv.position() > 200 && LiveTv.position() < 400);
    }

    /** The tablet tunes in to the channel played last when it starts. */
    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletTunesTheLastChannelOnStart() throws Exception {
        final Activity main = LiveTv.guide();
        // On this first start, the tablet must tune in to the News 24 path by itself.
        Screens.waitUntil("News 24 on start", LiveTv.WAIT, () -> NEWS.equals(LiveTv.playing(main)));
        LiveTv.tapChannel(main, 3);
        Screens.waitUntil("Culture HD", LiveTv.WAIT, () -> CULTURE.equals(LiveTv.playing(main)));

        // The logout menu item must be handled; the activity that follows is Login, which
        // waitForNext returns.
        assertTrue(main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_logout)));
        Activity login = Screens.waitForNext(main, LiveTv.WAIT);
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        final Activity again = Screens.waitForNext(login, LiveTv.WAIT);
        // The new main screen must start Culture HD rather than the News 24 of the first start, so
        // the channel played last outlived the logout.
        Screens.waitUntil("Culture HD on start", LiveTv.WAIT, () -> CULTURE.equals(LiveTv.playing(again)));
    }

    private static void watch(final Activity main) throws Exception {
        LiveTv.tapChannel(main, 1);
        // A position above 0 ensures the stream is running before the controller is opened.
        Screens.waitUntil("Sport One", LiveTv.WAIT, () -> SPORT.equals(LiveTv.playing(main)) && LiveTv.position() > 0);

        View player = main.findViewById(R.id.main_player_holder);
        controls(main);
        Screens.click(main, R.id.hls_controls_fullscreen);
        // Full screen hides the fragment holder as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());
        Screens.settle(300);
        // A negative distance swipes up and zaps to the next channel, Family (channel/3); the
        // positive swipe after it returns to Sport One.
        Screens.swipe(player, -200);
        Screens.waitUntil("the next channel", LiveTv.WAIT, () -> FAMILY.equals(LiveTv.playing(main)));
        Screens.swipe(player, 200);
        Screens.waitUntil("the previous channel", LiveTv.WAIT, () -> SPORT.equals(LiveTv.playing(main)));
        // Back leaves full screen and must bring the fragment holder back.
        main.onBackPressed();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());

        pauseAndResume(main);

        Screens.click(main, R.id.hls_controls_stop);
        // After stop, the player holds nothing to play, so pullPlayable returns null.
        assertNull(HlsPlayer.getInstance().pullPlayable());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_fragment_holder).getVisibility());
        // The next playback's controller pauses and resumes again.
        LiveTv.tapChannel(main, 1);
        Screens.waitUntil("Sport One again", LiveTv.WAIT, () -> SPORT.equals(LiveTv.playing(main)));
        pauseAndResume(main);
    }

    private static void pauseAndResume(Activity main) {
        controls(main);
        Screens.click(main, R.id.hls_controls_pause_resume);
        // Captured after pausing. Half a second later the position must be unchanged, and after
        // resuming it must pass this value.
        final int paused = LiveTv.position();
        Screens.settle(500);
        assertEquals(paused, LiveTv.position());
        Screens.click(main, R.id.hls_controls_pause_resume);
        Screens.waitUntil("the picture to go on", LiveTv.WAIT, () -> LiveTv.position() > paused);
    }

    /** Taps the player and waits for its controller. */
    private static void controls(final Activity main) {
        View player = main.findViewById(R.id.main_player_holder);
        // Tapping the player's centre opens the controller; the wait ends once the pause/resume
        // button is shown.
        Screens.tap(player, player.getWidth() / 2f, player.getHeight() / 2f);
        Screens.waitUntil("the controller", LiveTv.WAIT, () -> LiveTv.shown(main, R.id.hls_controls_pause_resume));
    }
}
