/*
 * Drives one phone session through the app and checks that the stub analytics server receives
 * every expected event type. The session logs in, opens and leaves the Guide, plays a free VOD
 * asset, fast-forwards it, stops it, then runs a search. Event types are read with
 * AnalyticsTabletTest.types, so both tests see the server's events the same way, in arrival order.
 * After the wait, the test checks only the events that follow the last seek.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.analytics.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the phone: logging in, entering and leaving the Guide, opening On Demand, renting and
 * watching a free asset (seeking in it, stopping it) and searching reach the analytics server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBack.class)
public class AnalyticsPhoneTest {

    @Test
    public void phoneEventsReachTheAnalyticsServer() throws Exception {
        final AnalyticsServer analytics = Servers.analytics();
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.clickWhenReady(main, R.id.main_content_live_tv);
        Screens.waitUntil("the guide", 20000, () -> main.findViewById(R.id.epg_view) != null);
        main.onBackPressed();
        Watching.vodOnPhone(main, "Kids", "Penguin Parade");
        Screens.click(main, R.id.hls_controls_ff);
        // Read after the fast-forward and before the stop, so this is the least position the
        // reported stop may carry.
        final int end = Watching.position();
        Screens.click(main, R.id.hls_controls_stop);
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search));
        ((SearchView) main.getActionBar().getCustomView()).setQuery("the", true);
        Screens.waitUntil("the login, guide, VOD, purchase, play, trickplay, stop and search events", 90000,
                () -> AnalyticsTabletTest.types(analytics).containsAll(Arrays.asList(101, 1, 2, 3, 41, 31, 35, 36, 81)));
        // The stop after the seek is reported once, with the position it stopped at.
        List<Integer> types = AnalyticsTabletTest.types(analytics);
        // The tail starts at the last 35. A 36 from before the final seek therefore cannot make
        // the count pass or fail.
        List<Integer> afterSeek = types.subList(types.lastIndexOf(35), types.size());
        assertEquals(types.toString(), 1, Collections.frequency(afterSeek, 36));
        // The types list and events() share indices, so lastIndexOf(36) picks that last event's
        // JSON object. optInt gives 0 when key "21" is absent, which fails unless end is 0.
        assertTrue(analytics.events().get(types.lastIndexOf(36)).optInt("21") >= end);
    }
}
