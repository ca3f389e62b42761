package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;

import org.robolectric.shadows.ShadowDialog;

import stubs.stb.StbBox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the multiscreen tests share: the customer's set-top box on the relay, its lists, the player. */
final class Multiscreen {

    private Multiscreen() {
    }

    /** Logs john in while the customer's box is on the relay; returns the main screen once the app lists the box. */
    static Activity logIn() throws Exception {
        // The box is put on the relay before login, so the app can find it after logging in.
        final StbBox box = Servers.stb();
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        Activity main = ready(Screens.waitForNext(login, 20000));
        // A ready main screen is not enough; StbManager must also list the box under its id.
        Screens.waitUntil("the box from the relay", 20000, () -> StbManager.getInstance().getDeviceWithId(box.deviceId()) != null);
        return main;
    }

    /** Waits until the main screen is set up; returns it. */
    static Activity ready(final Activity main) {
        // The main screen counts as set up once the latest dialog is closed and StbManager exists.
        Screens.waitUntil("the main screen", 20000, () -> !ShadowDialog.getLatestDialog().isShowing() && StbManager.getInstance() != null);
        return main;
    }

    static void menu(Activity main, int itemId) {
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(itemId));
        // This gives the menu action time to change the screen.
        Screens.settle(500);
    }

    /** Taps the shown list row that shows the text. */
    static void tapRow(View root, String text) {
        View row = row(root, text);
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick runs the list's item-click listener, as a real tap on the row would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Screens.settle(500);
    }

    /** The shown list row that shows the text, once the list has laid its rows out. */
    static View row(View root, String text) {
        // This waits first so the list has laid out its rows before the search.
        Screens.settle(500);
        View row = shown(root, text);
        assertTrue("no row " + text, row != null);
        // Climbs from the matching TextView to the row, the list's direct child.
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The shown TextView under root with exactly this text, or null. */
    static View shown(View root, String text) {
        // Depth first: the first shown match in child order wins.
        if (root.isShown() && root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The uri of what the player plays here, once it has opened it; null otherwise. */
    static String playing(Activity main) {
        return LiveTv.playing(main);
    }

    /** The position (s) the player plays at here. */
    static int position() {
        try {
            return HlsPlayer.getInstance().pullPlayable().getPosition();
        } catch (InstantiationException e) {
            // -1 stands for a position that could not be read because the player could not be
            // obtained.
            return -1;
        }
    }
}
