package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (see README): runs the app in Robolectric as a phone, or as a tablet with
 * -Ddevice=tablet, follows it to the Login screen, prints what the screen shows and writes a
 * screenshot to target/screens/. With -Duser=... -Dpassword=... it starts the replacement Edge
 * server, types its address and the account into Login and shows the main screen the same way.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        boolean tablet = "tablet".equals(System.getProperty("device"));
        if (tablet) {
            // The qualifiers must be set before launch, because the launcher picks the phone or
            // tablet Login screen from them.
            RuntimeEnvironment.setQualifiers("sw600dp-w1280dp-h800dp-land");
        }
        Activity screen = Screens.launch(new Intent(Intent.ACTION_MAIN));
        show(screen, tablet ? "tablet" : "phone");
        String user = System.getProperty("user");
        if (user != null) {
            // With no password given, an empty one is typed.
            Screens.logIn(screen, Servers.edge().url(), user, System.getProperty("password", ""));
            screen = Screens.waitForNext(screen, 30000);
            // Surfaces are created on the whole window before the main screen is left to load.
            Screens.createSurfaces(screen.getWindow().getDecorView());
            // Five seconds let the main screen fill in before it is printed and captured.
            Screens.settle(5000);
            show(screen, tablet ? "tablet" : "phone");
        }
    }

    private static void show(Activity screen, String device) throws Exception {
        // The name joins the device and the screen, so phone and tablet captures of the same
        // screen do not overwrite each other; a new run replaces the old file.
        File png = new File("target/screens/" + device + "-" + screen.getClass().getSimpleName() + ".png");
        Screens.screenshot(screen, png);
        System.out.println("== " + screen.getClass().getName() + " (" + device + ")");
        for (String text : Screens.visibleTexts(screen)) {
            System.out.println("  " + text);
        }
        System.out.println("screenshot: " + png.getPath());
    }
}
