package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** Steps the live TV tests share: logging in, the Guide and its grid, the player. */
final class LiveTv {

    /** How long (real time, on a busy machine) a step may take. */
    static final long WAIT = 60000;

    /** What the grid shows at midnight (tests run in UTC, the stand-in's schedules start each day then). */
    static final List<String> MIDNIGHT = Arrays.asList("12:00 AM", "Morning News", "Sports Desk", "Cartoon Morning", "Morning Concert");

    /** The channel of stubs/data/edge.json whose programmes are all rated above john's limit. */
    static final int NOIR = 4;

    private LiveTv() {
    }

    /**
     * Starts from the launcher intent, so the login screen comes first. Returns the activity shown
     * after login.
     */
    static Activity logIn(String user, String password) throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), user, password);
        return Screens.waitForNext(login, WAIT);
    }

    /**
     * Logs john in and opens the Guide (the phone's home tile; the tablet's first tab), its grid
     * filled; the tablet has tuned in (its grid scrolls to the channel when the picture starts).
     */
    static Activity guide() throws Exception {
        final Activity main = logIn("john", "1234");
        // R.bool.tablet picks the device branch from the resource qualifiers.
        final boolean tablet = main.getResources().getBoolean(R.bool.tablet);
        if (!tablet) {
            Screens.waitUntil("the Guide tile", WAIT, () -> shown(main, R.id.main_content_live_tv));
            Screens.click(main, R.id.main_content_live_tv);
        }
        // On the tablet it also waits for playback, because its grid scrolls to the channel only
        // when the picture starts.
        Screens.waitUntil("the programmes on now", WAIT, () -> shown(main, R.id.epg_view) && nowOnGrid(main) && (!tablet || playing(main) != null && position() > 0));
        return main;
    }

    /** Opens the phone's Guide from its home, and waits for the grid to draw the channel logos, not the call signs in their place. */
    static void logos(final Activity main) {
        if (!main.getResources().getBoolean(R.bool.tablet)) {
            Screens.clickWhenReady(main, R.id.main_content_live_tv);
        }
        Screens.waitUntil("the channel logos", WAIT, () -> {
            List<String> texts = shown(main, R.id.epg_view) ? Screens.drawnTexts(grid(main)) : Collections.<String>emptyList();
            // Channel numbers such as "1" show the grid has drawn. The call sign N24 disappears
            // once logos take its place.
            return texts.contains("1") && !texts.contains("N24");
        });
    }

    static EpgView grid(Activity main) {
        return (EpgView) main.findViewById(R.id.epg_view);
    }

    /** Whether the grid shows, for every channel, the programme the server airs now (restricted ones untitled). */
    static boolean nowOnGrid(Activity main) {
        try {
            List<String> texts = Screens.drawnTexts(grid(main));
            // A null current programme on any channel counts as not shown yet.
            for (int i = 0; i < EpgDataManager.getInstance().getChannelLineup().length; i++) {
                ItvProgramObject now = EpgDataManager.getInstance().getCurrentScheduledProgram(i);
                // A restricted programme has no title and is drawn with the restricted string.
                if (now == null || !drawn(texts, now.getTitle() == null ? main.getString(R.string.restricted) : now.getTitle())) {
                    return false;
                }
            }
            return true;
        } catch (InstantiationException e) {
            return false;
        }
    }

    /** Whether the texts hold the title, whole or cut short with "...". */
    static boolean drawn(List<String> texts, String title) {
        for (String text : texts) {
            // A cut text matches by prefix, e.g. "Morning Ne..." matches "Morning News".
            if (text.equals(title) || text.endsWith("...") && title.startsWith(text.substring(0, text.length() - 3))) {
                return true;
            }
        }
        return false;
    }

    /** Taps a day of the strip above the grid (0 is today) and waits for the grid to show its midnight. */
    static void day(final Activity main, int day) {
        // performClick returns false when the day has no click listener, which fails the test
        // here.
        assertTrue(((ViewGroup) main.findViewById(R.id.live_tv_days_holder)).getChildAt(day).performClick());
        Screens.waitUntil("the grid at midnight", WAIT, () -> Screens.drawnTexts(grid(main)).containsAll(MIDNIGHT));
    }

    /** Taps the programme at the left edge of the grid in the channel's row. */
    static void tapFirst(Activity main, int index) {
        // 130 dp lies past the 120 dp channel column, inside the first programme cell.
        tapGrid(main, 130 * main.getResources().getDisplayMetrics().density, index);
    }

    /** Taps the channel's row in the grid's channel column. */
    static void tapChannel(Activity main, int index) {
        // 10 px lies inside the channel column at any density.
        tapGrid(main, 10, index);
    }

    /** Taps the programme the channel airs now. */
    static void tapNow(Activity main, int index) throws InstantiationException {
        float density = main.getResources().getDisplayMetrics().density;
        // The 30-minute slots of new_live_tv_content.xml: four on the tablet, two on the phone.
        float slot = (grid(main).getWidth() - 120 * density) / (main.getResources().getBoolean(R.bool.tablet) ? 4 : 2) / 1800f;
        // x = channel column + seconds since the grid's start × pixels per second − horizontal
        // scroll. With a 720 px grid at density 2, a slot of 1800 s is 240 px wide, so 900 s in
        // gives 240 + 120 − scroll.
        tapGrid(main, 120 * density + (System.currentTimeMillis() - EpgDataManager.getInstance().getStartTime()) / 1000 * slot
                - grid(main).getScrollPositions()[0], index);
    }

    /** Taps at x in the channel's row, dragging the row into sight first when it is out of it. */
    private static void tapGrid(Activity main, float x, final int index) {
        final EpgView grid = grid(main);
        final float density = main.getResources().getDisplayMetrics().density;
        // Drawn as the display draws it: the grid settles its scroll position when it draws.
        Screens.waitUntil("the grid on screen", WAIT, () -> grid.isShown() && grid.getHeight() > 0 && !grid.isLayoutRequested()
                && !Screens.drawnTexts(grid).isEmpty());
        // Rows above 32 dp sit under the time header, and rows below the height are off screen.
        if (rowY(grid, density, index) > grid.getHeight() || rowY(grid, density, index) < 32 * density) {
            // Drags the row's centre to the middle of the area below the header.
            Screens.drag(grid, (32 * density + grid.getHeight()) / 2 - rowY(grid, density, index));
            Screens.waitUntil("the row in sight", WAIT, () -> Screens.drawnTexts(grid).contains(String.valueOf(index + 1))
                    && rowY(grid, density, index) < grid.getHeight() && rowY(grid, density, index) > 32 * density);
            // Lets the drag's motion stop before tapping.
            Screens.settle(500);
        }
        Screens.tap(grid, x, rowY(grid, density, index));
    }

    /** The middle of the channel's row on the grid, rows as new_live_tv_content.xml sets them. */
    private static float rowY(EpgView grid, float density, int index) {
        // A 32 dp header and 56 dp rows put row 0's centre at 60 dp and row 2's at 172 dp, less
        // the vertical scroll.
        return (32 + 56 * (index + 0.5f)) * density - grid.getScrollPositions()[1];
    }

    /** The texts shown on the screen and in the dialog over it, if one is showing. */
    static List<String> texts(Activity main) {
        List<String> texts = Screens.visibleTexts(main);
        // Only the latest dialog is checked; a dismissed one adds nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.addAll(Screens.visibleTexts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    static boolean shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The player's position in seconds. */
    static int position() {
        try {
            return HlsPlayer.getInstance().pullPlayable().getPosition();
        } catch (InstantiationException e) {
            // Rethrown unchecked so callers need not declare it, e.g. inside wait lambdas.
            throw new IllegalStateException(e);
        }
    }

    /** The uri of what the player plays, once it has opened it; null otherwise. */
    static String playing(Activity main) {
        // Called in polling loops; the window's surfaces are created on every poll before the
        // player is read.
        Screens.createSurfaces(main.getWindow().getDecorView());
        try {
            return HlsPlayer.getInstance().pullPlayable() == null ? null : HlsPlayer.getInstance().pullPlayable().getUri();
        } catch (InstantiationException e) {
            return null;
        }
    }
}
