/*
 * Logs in on a landscape tablet configuration and waits up to a minute for the stub edge server to
 * receive a tracking post.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.edge.EdgeServer;

/** On the tablet, device tracking: the play time of the channel it tunes to at start is posted every interval. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class TrackingTabletTest {

    @Test
    public void playTimeIsPostedEveryInterval() throws Exception {
        // The edge stub is taken before the screen opens, so the same instance can be queried once
        // posts arrive.
        final EdgeServer edge = Servers.edge();
        final Activity main = Screens.mainScreen("john", "1234");
        // The latest post is read through TrackingPhoneTest.last, so phone and tablet inspect it
        // the same way; the first report has counter 1 and a playTime of at least 10.
        Screens.waitUntil("the play time posted", 60000, () -> TrackingPhoneTest.last(edge).optInt("counter") == 1 && TrackingPhoneTest.last(edge).optInt("playTime") >= 10);
    }
}
