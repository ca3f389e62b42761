package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.os.Looper;

import com.vallenex.android.communicators.AnalyticsHttpCommunicator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.analytics.AnalyticsServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** On the tablet: logging in, watching a channel and stopping it, and moving between the Guide and On Demand tabs reach the analytics server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class AnalyticsTabletTest {

    @Test
    public void tabletEventsReachTheAnalyticsServer() throws Exception {
        final AnalyticsServer analytics = Servers.analytics();
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.waitUntil("the channel the tablet tunes to at start", 20000, () -> Watching.position() > 0);
        // A channel counts as tuned in after 30 s of watching.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Screens.click(main, R.id.hls_controls_stop);
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        Screens.waitUntil("On Demand", 20000, () -> main.findViewById(R.id.vod_categories_holder) != null);
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Screens.waitUntil("the login, tune, guide and VOD events", 90000,
                () -> types(analytics).containsAll(Arrays.asList(101, 51, 52, 1, 2, 3, 4)));
    }

    /**
     * A batch answered 204, with no body, is no failure: the events after it are sent too. The
     * app's client serves a request while the answer to another is still unread.
     */
    @Test
    public void bodilessAndOverlappingAnswersAreServed() throws Exception {
        final AnalyticsServer analytics = Servers.analytics();
        final int before = analytics.events().size();
        analytics.answerNextIngestWithoutBody();
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.waitUntil("a batch answered with no body", 90000, () -> analytics.events().size() > before);
        final int first = analytics.events().size();
        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        Screens.waitUntil("On Demand", 20000, () -> main.findViewById(R.id.vod_categories_holder) != null);
        main.getActionBar().selectTab(main.getActionBar().getTabAt(0));
        Screens.waitUntil("the events after it", 90000, () -> analytics.events().size() > first);

        String getUuid = analytics.url() + "/AnalyticsWS/eventApp/rest/processEvent/getUUID";
        HttpResponse unread = AnalyticsHttpCommunicator.getInstance().execute(new HttpPost(getUuid));
        HttpResponse second = AnalyticsHttpCommunicator.getNewInstance().execute(new HttpPost(getUuid));
        assertEquals(200, second.getStatusLine().getStatusCode());
        assertEquals(200, unread.getStatusLine().getStatusCode());
        EntityUtils.consume(unread.getEntity());
    }

    /** The type ids of the events the server has received, in order. */
    static List<Integer> types(AnalyticsServer analytics) {
        List<Integer> types = new ArrayList<Integer>();
        for (JSONObject event : analytics.events()) {
            types.add(event.optInt("10"));
        }
        return types;
    }
}
