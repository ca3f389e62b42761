/*
 * Covers the Login screen on phone and tablet. A correct login opens the device's own MainActivity
 * with its feature tabs or tiles. A wrong password, an unreachable server and a device past the
 * customer's limit each show their error text. A second launch with Remember password checked must
 * log in without typing, and Log out must land on Login and stay there. The helpers share one
 * sequence: launch Login, log in against the Edge stub, wait for the next activity, then wait
 * until features reports a tab or tile. setMac changes the Wi-Fi MAC address the app reads, and
 * closedPort yields a loopback address with no listener.
 */
package com.elvirel.android.atyaftv;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging in on the Login screen opens the main screen, which shows the home tiles
 * (phone) or tabs (tablet) of the customer's features; the login errors; the second start that
 * logs in by itself; logging out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {

    /**
     * Qualifiers for a 1280 by 800 landscape tablet; tests without them run in the default phone
     * configuration.
     */
    private static final String TABLET = "sw600dp-w1280dp-h800dp-land";

    /** The MAC address of mary's one registered device (stubs/data/edge.json). */
    private static final String MARYS_DEVICE = "00:1a:2b:3c:4d:02";

    /** A MAC address no customer has registered. */
    private static final String NEW_DEVICE = "02:00:00:00:01:08";

    @Test
    public void phoneLogsIn() throws Exception {
        Activity main = logIn("john", "1234");
        // The phone login must open the phones package's MainActivity, while the tablet login
        // opens the tablets one.
        assertEquals(com.vallenex.android.itvfusion.devices.phones.MainActivity.class, main.getClass());
        assertTrue(features(main).containsAll(Arrays.asList("Guide", "On Demand")));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletLogsIn() throws Exception {
        Activity main = logIn("john", "1234");
        assertEquals(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class, main.getClass());
        assertTrue(features(main).containsAll(Arrays.asList("Guide", "On Demand", "Search")));
    }

    /** Without the multiscreen feature the phone's main screen also comes back from the background. */
    @Test
    public void phoneShowsOnlyTheGuideForEpgOnly() throws Exception {
        // The second user's account accepts only the device with this MAC, so it is set before
        // logging in.
        setMac(MARYS_DEVICE);
        Activity main = logIn("mary", "4321");
        // Exactly one feature, so the On Demand tile must be hidden.
        assertEquals(Arrays.asList("Guide"), features(main));
        // Pausing and resuming through Instrumentation runs the lifecycle callbacks without
        // leaving the activity; the features must be unchanged afterwards.
        new Instrumentation().callActivityOnPause(main);
        new Instrumentation().callActivityOnResume(main);
        assertEquals(Arrays.asList("Guide"), features(main));
    }

    /** Without the multiscreen feature Back on the tablet's main screen keeps it. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletShowsOnlyGuideAndSearchForEpgOnly() throws Exception {
        setMac(MARYS_DEVICE);
        Activity main = logIn("mary", "4321");
        assertEquals(Arrays.asList("Guide", "Search"), features(main));
        // Back must not close the main screen; after 500 ms the tabs are read again.
        main.onBackPressed();
        Screens.settle(500);
        assertEquals(Arrays.asList("Guide", "Search"), features(main));
    }

    @Test
    public void phoneWrongPasswordShowsLoginFailed() throws Exception {
        // The expected text is read from resources, so the check follows the app's current string.
        assertEquals(text(R.string.login_failed), loginResult(Servers.edge().url(), "john", "wrong"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWrongPasswordShowsLoginFailed() throws Exception {
        assertEquals(text(R.string.login_failed), loginResult(Servers.edge().url(), "john", "wrong"));
    }

    @Test
    public void phoneClosedPortShowsServerUnreachable() throws Exception {
        // closedPort gives an address that refuses connections, which must produce the
        // server-unreachable text.
        assertEquals(text(R.string.server_unrachable), loginResult(closedPort(), "john", "1234"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletClosedPortShowsServerUnreachable() throws Exception {
        assertEquals(text(R.string.server_unrachable), loginResult(closedPort(), "john", "1234"));
    }

    @Test
    public void phoneDevicePastTheLimitShowsMaxDevices() throws Exception {
        setMac(NEW_DEVICE);
        // The correct password on an unregistered MAC must be refused for the device limit, not
        // for the credentials.
        assertEquals(text(R.string.max_companion_devices), loginResult(Servers.edge().url(), "mary", "4321"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletDevicePastTheLimitShowsMaxDevices() throws Exception {
        setMac(NEW_DEVICE);
        assertEquals(text(R.string.max_companion_devices), loginResult(Servers.edge().url(), "mary", "4321"));
    }

    @Test
    public void phoneSecondStartLogsInByItself() throws Exception {
        secondStartLogsInByItself();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSecondStartLogsInByItself() throws Exception {
        secondStartLogsInByItself();
    }

    @Test
    public void phoneLogsOut() throws Exception {
        logsOut();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletLogsOut() throws Exception {
        logsOut();
    }

    /**
     * With Remember password checked, the next start from the launcher logs in without typing; its
     * guide shows the channel logos from the image files the first start cached.
     */
    private static void secondStartLogsInByItself() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        // Ticks Remember password before logging in, so the next launch can log in by itself.
        login.findViewById(R.id.login_save).performClick();
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        // The first start's guide must show the logos, so the image files exist before the second
        // start.
        LiveTv.logos(Screens.waitForNext(login, 30000));
        // A second launcher start must pass straight to the main screen; waitForNext times out if
        // Login stays.
        Activity main = Screens.waitForNext(Screens.launch(new Intent(Intent.ACTION_MAIN)), 30000);
        waitForStartUp(main);
        LiveTv.logos(main);
    }

    /** Log out from the menu returns to Login, which stays there. */
    private static void logsOut() throws Exception {
        Activity main = logIn("john", "1234");
        // Runs the logout item as the options panel would; the call returns true only if the item
        // was handled.
        assertTrue(main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, R.id.menu_logout, 0));
        Activity login = Screens.next(main);
        // Login shares MainActivity's package, so its class name is derived by swapping the simple
        // name: phones.MainActivity becomes phones.Login.
        assertEquals(main.getClass().getName().replace("MainActivity", "Login"), login.getClass().getName());
        Screens.settle(1000);
        // After a second of settling nothing was started, so Login did not log in again by itself.
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    /** Logs in on a fresh start and returns the main screen once its start-up is done. */
    private static Activity logIn(String user, String password) throws Exception {
        // Each call starts a new Login activity, so no state from an earlier screen in the same
        // test is reused.
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), user, password);
        Activity main = Screens.waitForNext(login, 30000);
        waitForStartUp(main);
        return main;
    }

    private static void waitForStartUp(final Activity main) {
        // An empty feature list means the main screen has not yet built its tabs or tiles.
        Screens.waitUntil("the main screen's start-up", 30000, () -> !features(main).isEmpty());
    }

    /** The text Login shows after a failed login. */
    private static String loginResult(String server, String user, String password) {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, server, user, password);
        final TextView result = (TextView) login.findViewById(R.id.login_result);
        // Waits for any non-empty message, leaving the comparison to the caller.
        Screens.waitUntil("the login result", 30000, () -> result.getText().length() > 0);
        return result.getText().toString();
    }

    /** The tabs (tablet) or home tiles (phone) the main screen shows. */
    private static List<String> features(Activity main) {
        List<String> shown = new ArrayList<String>();
        ActionBar bar = main.getActionBar();
        // Tabs are added first and tiles after, so the list order is tabs followed by tiles.
        for (int i = 0; i < bar.getTabCount(); i++) {
            shown.add(bar.getTabAt(i).getText().toString());
        }
        for (int id : new int[] {R.id.main_content_live_tv, R.id.main_content_vod, R.id.main_content_dvr}) {
            View tile = main.findViewById(id);
            // Missing or hidden tiles are left out; isShown needs the view and all its ancestors
            // visible.
            if (tile != null && tile.isShown()) {
                shown.add(((TextView) tile).getText().toString());
            }
        }
        return shown;
    }

    /** An address on 127.0.0.1 where nothing listens. */
    private static String closedPort() throws Exception {
        // Port 0 lets the system choose a free port, and binding to loopback with a backlog of 1
        // keeps it local.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Closing frees the port while getLocalPort still reports it, so nothing listens there.
        // Another process could take it before the login tries it.
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    private static void setMac(String mac) {
        // Robolectric's shadow sets the MAC on a new WifiInfo and installs it as the WifiManager's
        // connection info, so the app sees this address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
