/*
 * Runs the tablet layout, drawn with native graphics, over the Recordings tab. open logs in, waits
 * for the action bar's tabs, selects the tab whose text matches the recordings string, and returns
 * the list. It also stores the activity in main, so a test can press the sort buttons on that same
 * screen. The series from recordSeries, and any changes the tests make, stay on the shared stub
 * servers for the whole class.
 */
package com.elvirel.android.atyaftv;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.ExpandableListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** On the tablet: the Recordings tab, its sort toggles; delete, cancel, re-enable. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingsTabletTest {

    @BeforeClass
    public static void recordSeries() throws Exception {
        Servers.recordSeries(1, "SER-SCI");
        Servers.recordSeries(2, "SER-MOTOR");
        Servers.recordSeries(4, "SER-HIST");
    }

    /**
     * Set by each call to open and read by togglesTheSortOrder; it holds the activity of the
     * latest login.
     */
    private static Activity main;

    private static ExpandableListView open() throws Exception {
        main = Screens.logInWithRecordings();
        final ActionBar bar = main.getActionBar();
        Screens.waitUntil("the tabs", 20000, () -> bar.getTabCount() > 2);
        // If no tab text matches, nothing is selected and RecordingSteps.list waits for a list
        // that never shows.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (main.getString(R.string.recordings).equals(bar.getTabAt(i).getText())) {
                bar.getTabAt(i).select();
            }
        }
        return RecordingSteps.list(main);
    }

    @Test
    public void togglesTheSortOrder() throws Exception {
        ExpandableListView list = open();
        assertEquals(Arrays.asList("History Hour", "Motor Magazine", "Science Now"), RecordingSteps.titles(list));
        Screens.click(main, R.id.title_title_btn);
        // The first list shown is already in ascending title order, so pressing the title toggle
        // reverses it.
        assertEquals(Arrays.asList("Science Now", "Motor Magazine", "History Hour"), RecordingSteps.titles(list));
        Screens.click(main, R.id.title_channel_btn);
        assertEquals(Arrays.asList("History Hour", "Science Now", "Motor Magazine"), RecordingSteps.titles(list));
    }

    @Test
    public void deletesARecording() throws Exception {
        ExpandableListView list = open();
        // A delete the scheduler can't be reached for fails.
        RecordingSteps.assertDeletingTheLastFails(list, "Science Now", Servers.rs()::setUnreachable);
        RecordingSteps.deleteTheLastRecording(list, "Science Now");
    }

    @Test
    public void cancelsAndReenablesAScheduledEpisode() throws Exception {
        RecordingSteps.cancelAndReenableTheFirstEpisode(open(), "Motor Magazine");
    }
}
