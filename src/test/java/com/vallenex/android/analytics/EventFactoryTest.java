/*
 * Unit tests of EventFactory.createEvent: a valid BOOT event becomes a JSONObject under numeric
 * string keys, while parameter lists with the wrong count, a wrong type or a null are refused with
 * WrongParameterException.
 */
package com.vallenex.android.analytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The checks every analytics event passes before it is queued. */
@RunWith(RobolectricTestRunner.class)
public class EventFactoryTest {

    @Test
    public void eventCarriesItsParamsUnderTheirKeys() throws Throwable {
        JSONObject boot = EventFactory.createEvent(EventFactory.Event.BOOT, 3, "Application started", 1);
        // Keys 10 and 12 hold values that were not passed in; the three params land under 19, 20
        // and 16.
        assertEquals(104, boot.getInt("10"));
        assertEquals("1", boot.getString("12"));
        assertEquals(3, boot.getInt("19"));
        assertEquals("Application started", boot.getString("20"));
        assertEquals(1, boot.getInt("16"));
    }

    @Test
    public void wrongCountTypeOrNullIsRefused() {
        assertRefused(EventFactory.Event.BOOT, 3, "Application started");
        // 3L is a Long where BOOT's first param is an int.
        assertRefused(EventFactory.Event.BOOT, 3L, "Application started", 1);
        assertRefused(EventFactory.Event.BOOT, 3, null, 1);
        // LOGIN with a single int is refused.
        assertRefused(EventFactory.Event.LOGIN, 1);
    }

    private static void assertRefused(EventFactory.Event event, Object... params) {
        try {
            EventFactory.createEvent(event, params);
            // fail throws an AssertionError, which this catch does not take, so an accepted list
            // fails the test.
            fail(event + " accepted " + java.util.Arrays.toString(params));
        } catch (EventFactory.WrongParameterException expected) {
        }
    }
}
