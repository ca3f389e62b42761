/*
 * Logs in once with the save box ticked, then relaunches the app with an NDEF_DISCOVERED intent
 * that mimics another device's beam. The test waits until the main screen plays the beamed uri at
 * or past the beamed position. handOff is static so the tablet test runs the same flow, and beam
 * builds the message in the record order the app reads.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.elvirel.android.atyaftv.MultiscreenPhoneTest.SPORT;

/** On the phone: a beam (flag, customer, uri, position) starts the app, which logs in and plays that content there. */
@RunWith(RobolectricTestRunner.class)
public class NfcPhoneTest {

    @Test
    public void playsTheBeamedChannelAtItsPosition() throws Exception {
        handOff();
    }

    /** Logs in once saving the password, then starts the app with the beam and waits until it plays. */
    static void handOff() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        ((CheckBox) login.findViewById(R.id.login_save)).setChecked(true);
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        Multiscreen.ready(Screens.waitForNext(login, 20000));

        // The beam intent starts the app again; waitForNext returns the activity that follows it.
        Activity main = Screens.waitForNext(Screens.launch(beam(Servers.CUSTOMER, SPORT, 40)), 20000);
        // Compared with at least 40 rather than exactly 40, because playback keeps advancing from
        // the beamed position.
        Screens.waitUntil("the beamed channel at its position", 20000, () -> SPORT.equals(Multiscreen.playing(main))
                && Multiscreen.position() >= 40);
    }

    /** What another device of the app beams: four records of the app's type, and the app record. */
    private static Intent beam(String customer, String uri, int position) {
        String type = "application/com.vallenex.android.itvfusion.devices";
        // Five records: four MIME records carrying flag, customer, uri and position in that order,
        // then the application record in slot 4.
        NdefRecord[] records = new NdefRecord[5];
        String[] payloads = {"true", customer, uri, String.valueOf(position)};
        for (int i = 0; i < 4; i++) {
            // getBytes uses the platform default charset; the payloads here are plain text.
            records[i] = NdefRecord.createMime(type, payloads[i].getBytes());
        }
        records[4] = NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices");
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(records)});
    }
}
