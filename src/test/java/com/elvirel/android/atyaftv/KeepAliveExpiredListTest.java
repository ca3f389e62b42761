/*
 * Opens On Demand, expires the Edge stub's session, then opens the Kids category. In the request
 * log it checks for the category's children request, then a login, then the same request again,
 * and that the assets appear on screen.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.edge.EdgeServer;

import static org.junit.Assert.assertTrue;

/**
 * Any request: when the Edge server has dropped the session, the list the phone asks for next
 * (a VOD category's assets) is refused with a 403; the app logs in again, repeats the request and
 * shows the list.
 */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveExpiredListTest {

    @Test
    public void expiredSessionLogsInAgainAndRepeatsTheRequest() throws Exception {
        final EdgeServer edge = Servers.edge();
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.clickWhenReady(main, R.id.main_content_vod);
        edge.expireSession();
        // Requests before this count belong to the first session and are cut off, so only those
        // Kids triggers are examined.
        final int before = edge.requests().size();
        Watching.open(main, "Kids");
        Screens.waitUntil("the Kids assets", 20000, () -> Screens.visibleTexts(main).contains("Penguin Parade"));
        List<String> after = edge.requests().subList(before, edge.requests().size());
        String kids = "/xtv-ws-client/api/content/category/20/children";
        // indexOf finds the first, refused request and lastIndexOf the repeat. Both must bracket
        // the auth call, so a list shown without a new login fails.
        assertTrue(after.toString(), after.indexOf(kids) >= 0 && after.indexOf(kids) < after.indexOf(KeepAlivePhoneTest.AUTH)
                && after.indexOf(KeepAlivePhoneTest.AUTH) < after.lastIndexOf(kids));
    }
}
