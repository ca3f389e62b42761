/*
 * Plays an asset on the phone and reads the device-tracking posts recorded by the Edge stub. It
 * first waits for a post with play count 1 and at least two 5-second ticks. Then it pauses and
 * resumes the activity through Instrumentation and waits for a new post whose play time has not
 * fallen back. last returns the figures of the newest post, and every post must have a play time
 * divisible by 5.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.Instrumentation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.edge.EdgeServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * On the phone, device tracking: while an asset plays, its play time (in the player's
 * 5-second ticks) and play count are posted to the Edge server every timeInterval of the
 * follow-up data; leaving the app and coming back carries the saved figures on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingPhoneTest {

    @Test
    public void playTimeIsPostedEveryIntervalAndKeptOverAPause() throws Exception {
        final EdgeServer edge = Servers.edge();
        final Activity main = Screens.mainScreen("john", "1234");
        Watching.vodOnPhone(main, "Kids", "Penguin Parade");
        // playTime of 10 or more means at least two 5-second ticks, and counter 1 means the asset
        // counted as played once.
        Screens.waitUntil("the play time posted", 60000, () -> last(edge).optInt("counter") == 1 && last(edge).optInt("playTime") >= 10);

        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        // The post count and play time are read between pause and resume, so the next wait needs a
        // post made after coming back.
        final int posts = edge.stats().size();
        final int played = last(edge).optInt("playTime");
        instrumentation.callActivityOnResume(main);
        Screens.waitUntil("a post after coming back", 60000, () -> edge.stats().size() > posts);
        // A play time equal to or above the saved one, with the count still 1, shows the figures
        // carried over the pause.
        assertTrue(last(edge).toString(), last(edge).optInt("playTime") >= played && last(edge).optInt("counter") == 1);
        for (JSONObject post : edge.stats()) {
            // Every post's play time is in whole ticks, so 10 or 15 pass and 12 fails;
            // getJSONObject throws if a post lacks the data object.
            assertEquals(post.toString(), 0, post.getJSONObject("DeviceRecordRequestData").getInt("playTime") % 5);
        }
    }

    /** The figures of the last post. */
    static JSONObject last(EdgeServer edge) {
        List<JSONObject> stats = edge.stats();
        // An empty log gives an empty object, so optInt reads 0 and the waits keep polling instead
        // of failing.
        return stats.isEmpty() ? new JSONObject() : stats.get(stats.size() - 1).optJSONObject("DeviceRecordRequestData");
    }
}
