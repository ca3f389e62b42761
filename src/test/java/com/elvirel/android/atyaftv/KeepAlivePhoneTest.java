/*
 * Logs in on a phone and waits until the home screen's VOD tile takes clicks. It then runs the
 * shared keepAliveLogsInAgain check, which the tablet test reuses. The helper expires the Edge
 * stub's session and advances the main looper four hours so the scheduled ping can fire. It then
 * searches the stub's answer log, where each entry is a path followed by a status, for a
 * successful login followed by a successful keep-alive.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

import stubs.edge.EdgeServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On the phone, keep-alive: the app pings the Edge server at login and every 4 hours; when the
 * server has dropped the session (403) it logs in again and repeats the ping.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAlivePhoneTest {

    /**
     * Paths as the Edge stub records requests; its answers append a space and the status code.
     */
    static final String KEEP_ALIVE = "/xtv-ws-client/resources/keepAlive.html";
    static final String AUTH = "/xtv-ws-client/api/login/auth";

    @Test
    public void keepAliveAfterAnExpiredSessionLogsInAgain() throws Exception {
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.waitUntil("the home screen", 20000, () -> main.findViewById(R.id.main_content_vod) != null
                && main.findViewById(R.id.main_content_vod).hasOnClickListeners());
        keepAliveLogsInAgain(Servers.edge());
    }

    /** Drops the session on the server, lets 4 hours pass, and waits for a new login and a keep-alive answered after it. */
    static void keepAliveLogsInAgain(final EdgeServer edge) {
        // A keep-alive must already have been sent at login, before any time is advanced.
        assertTrue(edge.requests().contains(KEEP_ALIVE));
        edge.expireSession();
        // Answers logged up to here are ignored, so the login from the first start cannot satisfy
        // the check.
        final int before = edge.answers().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(4));
        // Whichever request meets the dropped session first logs in again: the keep-alive, or on the
        // tablet the guide's own requests at a programme's end.
        Screens.waitUntil("a new login and a keep-alive answered after it", 20000, () -> {
            List<String> after = edge.answers().subList(before, edge.answers().size());
            int login = after.indexOf(AUTH + " 200");
            // The keep-alive must come at or after the first new login, which shows the ping
            // succeeded on the renewed session.
            return login >= 0 && after.subList(login, after.size()).contains(KEEP_ALIVE + " 200");
        });
    }
}
