/*
 * Drives the phone app through scheduling a recording and cancelling it, checking the scheduler
 * stub's state along the way. openScheduling logs in, searches the given title, opens the first
 * result's details, presses Record and picks the first DVR, then hands the activity back. Each
 * test then chooses single or series recording, and cancelAfter checks that exactly that one
 * schedule exists before cancelling it through the schedules list. Every step waits on a visible
 * view before acting, so the order of the calls cannot change.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the phone: from a programme's details, record it once or as a series, then cancel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingSchedulePhoneTest {

    /** Searches the programme, opens its next airing's details and presses Record. */
    private static Activity openScheduling(String title) throws Exception {
        final Activity main = Screens.logInWithRecordings();
        Screens.waitUntil("the home screen", 20000, () -> main.findViewById(R.id.main_content_dvr) != null);
        shadowOf(main).clickMenuItem(R.id.menu_search);
        RecordingSteps.search(main, title);
        // A one-element array lets the lambda below store the list it finds, since a lambda can
        // only capture effectively final locals; the same condition both assigns and tests it.
        final ListView[] results = new ListView[1];
        Screens.waitUntil("the search results", 20000, () -> (results[0] = RecordingSteps.find(
                main.findViewById(R.id.main_fragment_holder), ListView.class)) != null && results[0].getChildCount() > 0);
        // Position 0 is the first row, which the doc comment calls the next airing.
        results[0].performItemClick(results[0].getChildAt(0), 0, 0);
        Screens.waitUntil("the details", 20000, () -> main.findViewById(R.id.live_tv_preview_record) != null
                && main.findViewById(R.id.live_tv_preview_record).isShown());
        Screens.click(main, R.id.live_tv_preview_record);
        Screens.waitUntil("the DVRs", 20000, () -> main.findViewById(R.id.recordings_dvr_list) != null
                && main.findViewById(R.id.recordings_dvr_list).isShown());
        // performClick returns true only when the row has a click listener, so the assertion fails
        // on a row that would do nothing.
        assertTrue(((ViewGroup) main.findViewById(R.id.recordings_dvr_list)).getChildAt(0).performClick());
        return main;
    }

    @Test
    public void recordsOnceAndCancels() throws Exception {
        Activity main = openScheduling("Evening News");
        Screens.click(main, R.id.recordings_single_rec);
        cancelAfter(main, "SINGLE_PROGRAM", "Evening News");
    }

    @Test
    public void recordsASeriesAndCancels() throws Exception {
        Activity main = openScheduling("Science Now");
        Screens.click(main, R.id.recordings_series_rec);
        cancelAfter(main, "SERIES_PROGRAM", "Science Now");
    }

    /** Checks the one schedule the scheduler keeps, cancels it from the programme's schedules, and checks it gone. */
    private static void cancelAfter(final Activity main, String kind, String title) throws Exception {
        // schedules(main) returns null while the list is hidden, so this waits until the list is
        // shown and has at least one row.
        Screens.waitUntil("the schedules", 20000, () -> schedules(main) != null && schedules(main).getChildCount() > 0);
        RecordingSteps.assertOnlySchedule(kind, title);
        RecordingSteps.pressSchedule(schedules(main), 0);
        Screens.waitUntil("the DVR choice", 20000, () -> main.findViewById(R.id.recordings_dvr_list) != null
                && main.findViewById(R.id.recordings_dvr_list).isShown());
        // The DVR list reappearing marks the end of the cancel flow, and only after that is the
        // scheduler stub expected to hold no schedules at all.
        assertTrue(Servers.rs().schedules().isEmpty());
    }

    /**
     * Gives back the list only while it is shown and null otherwise, so callers treat a hidden
     * list the same as an absent one.
     */
    private static ListView schedules(Activity main) {
        ListView schedules = main.findViewById(R.id.recordings_schedules_list);
        return schedules != null && schedules.isShown() ? schedules : null;
    }
}
