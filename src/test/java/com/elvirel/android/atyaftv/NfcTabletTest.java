/*
 * Runs NfcPhoneTest's beam hand-off unchanged under the landscape tablet configuration, so the
 * same login, beam and playback checks cover the tablet layout.
 */
package com.elvirel.android.atyaftv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On the tablet: a beam starts the app, which logs in and plays the beamed content at its position. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class NfcTabletTest {

    @Test
    public void playsTheBeamedChannelAtItsPosition() throws Exception {
        NfcPhoneTest.handOff();
    }
}
