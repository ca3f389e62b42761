/*
 * Logs in on a portrait tablet, waits until the guide's right day arrow is shown, then taps it
 * once. After the strip's smooth scroll it checks that the scroll position lands on the day
 * boundary the right edge was cutting through.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The right arrow of the guide's day strip moves it to the day cut at its right edge. */
@RunWith(RobolectricTestRunner.class)
public class EpgDaysTest {

    @Test
    @Config(qualifiers = "sw600dp-w600dp-h960dp")
    public void tabletRightArrowSnapsToADay() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        final Activity main = Screens.waitForNext(login, 60000);
        Screens.waitUntil("the day strip", 60000, () -> main.findViewById(R.id.live_tv_arrow_right) != null
                && main.findViewById(R.id.live_tv_arrow_right).isShown());
        View days = main.findViewById(R.id.live_tv_days_selector);
        int day = main.getResources().getDimensionPixelSize(R.dimen.day_width);
        // Integer division rounds the right edge down to a day boundary. With scroll 0, width 600
        // and day width 250, it gives 500.
        int expected = (days.getScrollX() + days.getWidth()) / day * day;
        // If the right edge sat exactly on a boundary, expected would equal it and the snap could
        // not be observed, so the test needs a partly shown day.
        assertTrue("the view must end inside a day", expected < days.getScrollX() + days.getWidth());
        Screens.click(main, R.id.live_tv_arrow_right);
        // Twenty frames of 100 ms give the smooth scroll up to two seconds; computeScroll advances
        // the strip's scroller on each frame.
        for (int frame = 0; frame < 20; frame++) {
            Screens.settle(100);
            days.computeScroll();
        }
        assertEquals(expected, days.getScrollX());
    }
}
