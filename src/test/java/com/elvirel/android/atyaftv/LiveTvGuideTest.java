/*
 * Opens the guide on phone and tablet and inspects the grid as it is drawn. Channel numbers must
 * appear and call signs must not, since logos replace them. Native graphics mode lets the phone
 * test measure time labels with real font metrics, by drawing the grid through a Canvas that
 * records each label's span. checkGrid then clicks the right arrow until the seventh day item is
 * fully inside the strip. It selects that day and checks that the first channel's EPG has grown.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.datamanagers.EpgDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Guide's channel-by-time grid, filled from the Edge server; the day strip moves it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTvGuideTest {

    @Test
    public void phoneGuideShowsTheGridAndMovesByDay() throws Exception {
        Activity main = LiveTv.guide();
        assertTrue(timeLabelsApart(main));
        checkGrid(main);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletGuideShowsTheGridAndMovesByDay() throws Exception {
        Activity main = LiveTv.guide();
        assertTrue(Screens.visibleTexts(main).containsAll(Arrays.asList("Guide", "On Demand", "Search")));
        checkGrid(main);
    }

    /** Whether each time label over the grid, as the real font measures it, ends before the next one starts. */
    private static boolean timeLabelsApart(Activity main) {
        final List<float[]> labels = new ArrayList<float[]>();
        View grid = LiveTv.grid(main);
        // The bitmap is only a draw target; the anonymous Canvas subclass intercepts every
        // drawText call the grid makes.
        grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Only texts shaped like clock times, such as 9:30 AM, count as labels; numbers
                // and titles are ignored.
                if (text.matches("\\d+:\\d\\d [AP]M")) {
                    float width = paint.measureText(text);
                    // Converts the drawing x to the label's left edge by alignment. For a 60-pixel
                    // label at x 200, RIGHT gives 140, CENTER gives 170 and LEFT gives 200.
                    float left = x - (paint.getTextAlign() == Paint.Align.RIGHT ? width : paint.getTextAlign() == Paint.Align.CENTER ? width / 2 : 0);
                    labels.add(new float[] {left, left + width});
                }
                // Calling super still draws the text, so the grid renders as usual while being
                // measured.
                super.drawText(text, x, y, paint);
            }
        });
        // Labels are compared in drawing order; a previous end at or past the next start counts as
        // overlap.
        for (int i = 1; i < labels.size(); i++) {
            if (labels.get(i - 1)[1] >= labels.get(i)[0]) {
                return false;
            }
        }
        // With zero or one label the result is false, so a grid that draws no times cannot pass.
        return labels.size() > 1;
    }

    private static void checkGrid(final Activity main) throws InstantiationException {
        List<String> texts = Screens.drawnTexts(LiveTv.grid(main));
        // Channel numbers 1 to 5 must be among the drawn texts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1", "2", "3", "4", "5")));
        // The logos came through the thumbnail endpoint, so the call signs are not drawn instead.
        assertFalse(texts.toString(), texts.contains("N24") || texts.contains("NOIR"));

        // The right arrow brings day 6 into the strip; its midnight is in News 24's second EPG page.
        final View strip = main.findViewById(R.id.live_tv_days_selector);
        // Child 6 is the seventh day item, the one the loop scrolls fully into view.
        final View day = ((ViewGroup) main.findViewById(R.id.live_tv_days_holder)).getChildAt(6);
        do {
            // Each pass records the scroll before clicking and waits for it to grow, so a click
            // that does not move the strip times out instead of looping forever.
            final int from = strip.getScrollX();
            Screens.click(main, R.id.live_tv_arrow_right);
            // Drawing frames, as the display does, runs the strip's smooth scroll.
            Screens.waitUntil("the days to scroll", LiveTv.WAIT, () -> Screens.drawnTexts(main.getWindow().getDecorView()) != null
                    && strip.getScrollX() > from);
        } while (day.getRight() - strip.getScrollX() > strip.getWidth());
        // Once the strip has scrolled right, the left arrow must be shown.
        assertTrue(LiveTv.shown(main, R.id.live_tv_arrow_left));
        LiveTv.day(main, 6);
        assertTrue(day.isSelected());
        // More than 50 entries for channel 0 shows that reaching day 6 loaded a further EPG page.
        assertTrue(EpgDataManager.getInstance().getChannelEpg(0).size() > 50);
    }
}
