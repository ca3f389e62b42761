/*
 * Runs the phone layout, Robolectric's default configuration, over the recordings list reached
 * from the main screen's DVR tile. Each test logs in again through open, taps the tile, picks a
 * sort button and hands the shown list to RecordingSteps, which reads titles or deletes, cancels
 * and re-enables. The series recorded in recordSeries, and any changes the tests make, stay on the
 * shared stub servers for the whole class.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.widget.ExpandableListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** On the phone: the recordings list from the DVR tile, sorted as picked; delete, cancel, re-enable. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsPhoneTest {

    /**
     * Runs once before any test, so every test of the class sees these same three series.
     */
    @BeforeClass
    public static void recordSeries() throws Exception {
        Servers.recordSeries(1, "SER-SCI");
        Servers.recordSeries(2, "SER-MOTOR");
        Servers.recordSeries(4, "SER-HIST");
    }

    private static ExpandableListView open(int sortId) throws Exception {
        final Activity main = Screens.logInWithRecordings();
        Screens.waitUntil("the DVR tile", 20000, () -> main.findViewById(R.id.main_content_dvr) != null
                && main.findViewById(R.id.main_content_dvr).isShown());
        Screens.click(main, R.id.main_content_dvr);
        // Lets 300 ms pass after the recordings screen opens, before the sort button is clicked.
        Screens.settle(300);
        Screens.click(main, sortId);
        return RecordingSteps.list(main);
    }

    @Test
    public void listsGroupsByTitle() throws Exception {
        assertEquals(Arrays.asList("History Hour", "Motor Magazine", "Science Now"),
                RecordingSteps.titles(open(R.id.recordings_sort_title)));
    }

    @Test
    public void listsGroupsByChannel() throws Exception {
        assertEquals(Arrays.asList("History Hour", "Science Now", "Motor Magazine"),
                RecordingSteps.titles(open(R.id.recordings_sort_channel)));
    }

    @Test
    public void deletesARecording() throws Exception {
        RecordingSteps.deleteTheLastRecording(open(R.id.recordings_sort_title), "Science Now");
    }

    /**
     * The scheduler answers 413 once the session is over; the app logs in again and repeats the
     * call. While that login is refused, the delete fails, not as done.
     */
    @Test
    public void deletesARecordingAfterTheSessionExpired() throws Exception {
        ExpandableListView list = open(R.id.recordings_sort_title);
        // From here on the scheduler answers 413 to every call except Login, so the delete below
        // first has to log in again.
        Servers.rs().expireSessions();
        // refuseLogins is the switch that assertDeletingTheLastFails turns on around its failing
        // delete and off in a finally, so the next delete can log in.
        RecordingSteps.assertDeletingTheLastFails(list, "History Hour", Servers.rs()::refuseLogins);
        RecordingSteps.deleteTheLastRecording(list, "History Hour");
    }

    @Test
    public void cancelsAndReenablesAScheduledEpisode() throws Exception {
        RecordingSteps.cancelAndReenableTheFirstEpisode(open(R.id.recordings_sort_title), "Motor Magazine");
    }
}
