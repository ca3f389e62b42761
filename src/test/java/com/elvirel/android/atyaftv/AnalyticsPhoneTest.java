package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import stubs.analytics.AnalyticsServer;

import static org.robolectric.Shadows.shadowOf;

/** J25 on the phone: logging in, opening On Demand, renting and watching a free asset (pausing it, stopping it) and searching reach the analytics server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsPhoneTest {

    @Test
    public void phoneEventsReachTheAnalyticsServer() throws Exception {
        final AnalyticsServer analytics = Servers.analytics();
        final Activity main = Screens.mainScreen("john", "1234");
        Watching.vodOnPhone(main, "Kids", "Penguin Parade");
        Screens.click(main, R.id.hls_controls_pause_resume);
        Screens.click(main, R.id.hls_controls_pause_resume);
        // Watching a moment after resuming: a stop reported right away cancels the pending start.
        Screens.settle(1000);
        Screens.click(main, R.id.hls_controls_stop);
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search));
        ((SearchView) main.getActionBar().getCustomView()).setQuery("the", true);
        Screens.waitUntil("the login, VOD, purchase, play, trickplay, stop and search events", 90000,
                () -> AnalyticsTabletTest.types(analytics).containsAll(Arrays.asList(101, 3, 41, 31, 35, 36, 81)));
    }
}
