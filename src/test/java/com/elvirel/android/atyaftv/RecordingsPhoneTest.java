package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.widget.ExpandableListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J18 on the phone: the recordings list from the DVR tile, sorted as picked; delete, cancel, re-enable. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsPhoneTest {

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
        final ExpandableListView list = open(R.id.recordings_sort_title);
        final int group = RecordingSteps.expand(list, "Science Now");
        final int count = list.getExpandableListAdapter().getChildrenCount(group);
        assertTrue(RecordingSteps.child(list, group, count - 1).isRecorded());
        RecordingSteps.pressAction(list, group, count - 1);
        Screens.waitUntil("the recording gone", 20000, () -> list.getExpandableListAdapter().getChildrenCount(group) == count - 1);
    }

    @Test
    public void cancelsAndReenablesAScheduledEpisode() throws Exception {
        final ExpandableListView list = open(R.id.recordings_sort_title);
        final int group = RecordingSteps.expand(list, "Motor Magazine");
        assertFalse(RecordingSteps.child(list, group, 0).isRecorded());
        RecordingSteps.pressAction(list, group, 0);
        Screens.waitUntil("the episode disabled", 20000, () -> !RecordingSteps.child(list, group, 0).isEnabled());
        RecordingSteps.pressAction(list, group, 0);
        Screens.waitUntil("the episode enabled", 20000, () -> RecordingSteps.child(list, group, 0).isEnabled());
    }
}
