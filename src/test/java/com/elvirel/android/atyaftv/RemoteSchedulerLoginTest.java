package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** J3: the remote-scheduler page after the Edge login. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSchedulerLoginTest {

    @Test
    public void phoneLogsInToTheScheduler() throws Exception {
        Servers.rs();
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        final ViewFlipper flipper = (ViewFlipper) login.findViewById(R.id.login_flipper);
        Screens.waitUntil("the scheduler page", 20000, () -> flipper.getDisplayedChild() == 1);
        assertEquals("rsuser", ((TextView) login.findViewById(R.id.login_rs_user)).getText().toString());
        Screens.type(login, R.id.login_rs_pass, "rs1234");
        Screens.click(login, R.id.login_rs_okbutton);
        Activity main = Screens.waitForNext(login, 20000);
        assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
    }
}
