/*
 * Checks that the launcher intent opens the Login activity matching the device class: the phone
 * Login by default and the tablet Login under the large-landscape qualifiers. Both tests then
 * require the same five form views to be present and shown.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The launcher opens the Login screen of the device class it runs on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void phoneOpensPhoneLogin() {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(com.vallenex.android.itvfusion.devices.phones.Login.class, login.getClass());
        assertLoginForm(login);
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void tabletOpensTabletLogin() {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(com.vallenex.android.itvfusion.devices.tablets.Login.class, login.getClass());
        assertLoginForm(login);
    }

    private static void assertLoginForm(Activity login) {
        // The ids cover user, password, server, device name and the login button.
        for (int id : new int[] {R.id.login_user, R.id.login_pass, R.id.login_server, R.id.login_device_name, R.id.login_button}) {
            View view = login.findViewById(id);
            // A missing view and a hidden one both fail, and the message gives the resource entry
            // name of the id.
            assertTrue(login.getResources().getResourceEntryName(id), view != null && view.isShown());
        }
    }
}
