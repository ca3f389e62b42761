/*
 * Logs in on a landscape tablet, waits for the guide, then runs KeepAlivePhoneTest's check that an
 * expired session is renewed within one four-hour ping cycle.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On the tablet, keep-alive: after the server has dropped the session, the 4-hourly ping logs in again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class KeepAliveTabletTest {

    @Test
    public void keepAliveAfterAnExpiredSessionLogsInAgain() throws Exception {
        final Activity main = Screens.mainScreen("john", "1234");
        // The guide must exist before time is advanced, since on the tablet its requests can be
        // the first to meet the dropped session.
        Screens.waitUntil("the guide", 20000, () -> main.findViewById(R.id.epg_view) != null);
        KeepAlivePhoneTest.keepAliveLogsInAgain(Servers.edge());
    }
}
