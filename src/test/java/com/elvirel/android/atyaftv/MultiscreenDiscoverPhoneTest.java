/*
 * Runs the app under Robolectric, logs in, then starts a separate JVM running StbBox inside the
 * network namespace and waits until the app's discovery lists a MultiScreenCommunicator device
 * named "Bedroom". A daemon thread copies every line the box prints into the shared said list, and
 * the test thread polls that list through said(). The box process and the list are static, so the
 * tablet test reuses discover, said and stop, and stop must run after every test so no box
 * outlives it. The test picks the box as companion, opens the remote and passes once the box
 * prints the red key.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;

import com.vallenex.android.communicators.MultiScreenCommunicator;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.stb.ItvScreenDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static com.vallenex.android.constants.ItvScreenRemoteKey.THINK_KEY_RED;

/**
 * Over the local network on the phone: Discover from the menu finds a set-top box that
 * sits at an address of its own, and a remote key reaches it over UDP. The box runs in the
 * network namespace named by MSE_STB_NETNS, which .ci/run makes (and runs this test in a
 * namespace joined to it); the plain test run leaves it out (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenDiscoverPhoneTest {

    /**
     * Null when the variable is unset; ProcessBuilder.start then throws NullPointerException on
     * the null command element, so discover can only work in a run that sets it.
     */
    static final String NETNS = System.getenv("MSE_STB_NETNS");

    private static Process box;
    /** The lines the box has printed. */
    private static final List<String> said = new ArrayList<String>();

    @Test
    public void discoversTheBoxAndSendsItAKey() throws Exception {
        Activity main = discover();
        Multiscreen.menu(main, R.id.menu_mse);
        Multiscreen.tapRow(main.findViewById(R.id.main_fragment_holder), "Bedroom");
        Multiscreen.menu(main, R.id.menu_remote);
        Screens.click(main, R.id.color_red);
        // The box prints "key " followed by the remote key's value, so this passes as soon as that
        // exact line has been printed.
        Screens.waitUntil("the key on the box", 20000, () -> said("key " + THINK_KEY_RED.getRemoteKey()));
    }

    /** Logs in, starts the box in its namespace, and discovers it from the menu; returns the main screen. */
    static Activity discover() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        // Login must finish and the main screen be ready before the box starts, because discovery
        // is triggered from this screen's menu.
        Activity main = Multiscreen.ready(Screens.waitForNext(login, 20000));
        // Runs the same java binary with the same class path so stubs.stb.StbBox is found. It runs
        // under "ip netns exec" so the box has an address of its own, and stderr is merged into
        // stdout so a single reader drains everything.
        box = new ProcessBuilder("ip", "netns", "exec", NETNS, System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "stubs.stb.StbBox", Servers.CUSTOMER, "Bedroom").redirectErrorStream(true).start();
        // Draining the output keeps the child from blocking on a full pipe. readLine returns null
        // at end of stream when the box exits, which ends the loop.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(box.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (said) {
                        said.add(line);
                    }
                }
            } catch (IOException e) {
                // the box has ended
            }
        });
        // Daemon, so a reader still blocked on the box's output never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Discover is only pressed once the box prints "ready", so the discovery probe is not sent
        // before anything listens for it.
        Screens.waitUntil("the box to listen", 20000, () -> said("ready"));
        Multiscreen.menu(main, R.id.menu_discover);
        Screens.waitUntil("the box on the local network", 20000, () -> {
            // Polled until the device manager holds a MultiScreenCommunicator device whose name is
            // exactly "Bedroom".
            for (ItvScreenDevice device : StbManager.getInstance().getAllDevicesFrom(MultiScreenCommunicator.class)) {
                if ("Bedroom".equals(device.getName())) {
                    return true;
                }
            }
            return false;
        });
        return main;
    }

    /**
     * Matches whole lines only, so "key " plus a different key value does not count.
     */
    static boolean said(String line) {
        synchronized (said) {
            return said.contains(line);
        }
    }

    @After
    public void stopBox() {
        stop();
    }

    static void stop() {
        // Null when discover never reached the process start, for example after a failed login.
        if (box != null) {
            box.destroy();
        }
    }
}
