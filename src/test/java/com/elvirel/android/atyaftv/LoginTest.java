package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** J2, J4: logging in on the Login screen opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void phoneLogsIn() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        Activity main = Screens.waitForNext(login, 20000);
        assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
    }

    @Test
    public void wrongPasswordShowsLoginFailed() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "wrong");
        final TextView result = (TextView) login.findViewById(R.id.login_result);
        Screens.waitUntil("the login result", 20000, () -> result.getText().length() > 0);
        assertEquals(login.getString(R.string.login_failed), result.getText().toString());
    }
}
