/*
 * Drives the tablet layout, drawn with native graphics, through scheduling a recording from a
 * programme's preview dialog, and checks the result on the stub scheduler from Servers.rs().
 * openScheduling logs in, searches the title, taps the first search result and, in the preview,
 * presses Record and picks the first DVR. Each test then chooses a single or series recording and
 * passes that same preview to cancelAfter. cancelAfter expects exactly one schedule on the
 * scheduler, so each test needs it empty when it starts, and leaves it empty again.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/** On the tablet: from a programme's preview, record it once or as a series, then cancel. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingScheduleTabletTest {

    /** Searches the programme, opens its next airing's preview, presses Record and picks the DVR. */
    private static View openScheduling(String title) throws Exception {
        final Activity main = Screens.logInWithRecordings();
        Screens.waitUntil("the tabs", 20000, () -> main.getActionBar().getTabCount() > 2);
        RecordingSteps.search(main, title);
        // One-slot array because the wait's lambda can capture only effectively final locals; the
        // gallery found on the last poll is stored here and tapped below.
        final HorizontalGallery[] results = new HorizontalGallery[1];
        Screens.waitUntil("the search results", 20000, () -> {
            // The screen is drawn on every poll, so the results can fill in before the gallery and
            // its adapter count are read.
            RecordingSteps.draw(main);
            results[0] = RecordingSteps.find(main.getWindow().getDecorView(), HorizontalGallery.class);
            return results[0] != null && results[0].getAdapter().getCount() > 0;
        });
        long now = SystemClock.uptimeMillis();
        // A down and then an up at 20,20, 50 ms apart, make a tap near the gallery's top-left
        // corner, which opens the programme's preview as a dialog.
        results[0].dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        results[0].dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 20, 0));
        // This is read straight after the tap, so the dialog must already exist; only the Record
        // button inside it is waited for.
        final View preview = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        Screens.waitUntil("the preview", 20000, () -> preview.findViewById(R.id.live_tv_preview_record).isShown());
        preview.findViewById(R.id.live_tv_preview_record).performClick();
        // performClick returns true only when a click listener ran, so this fails if the first DVR
        // row does nothing when pressed.
        assertTrue(((ViewGroup) preview.findViewById(R.id.live_tv_preview_dvr_list)).getChildAt(0).performClick());
        return preview;
    }

    @Test
    public void recordsOnceAndCancels() throws Exception {
        View preview = openScheduling("Evening News");
        assertTrue(preview.findViewById(R.id.live_tv_preview_single_rec).performClick());
        cancelAfter(preview, "SINGLE_PROGRAM", "Evening News");
    }

    @Test
    public void recordsASeriesAndCancels() throws Exception {
        View preview = openScheduling("Science Now");
        assertTrue(preview.findViewById(R.id.live_tv_preview_series_rec).performClick());
        cancelAfter(preview, "SERIES_PROGRAM", "Science Now");
    }

    /** Checks the one schedule the scheduler keeps, cancels it from the programme's schedules, and checks it gone. */
    private static void cancelAfter(final View preview, String kind, String title) throws Exception {
        final ListView schedules = preview.findViewById(R.id.live_tv_preview_schedules_list);
        final TextView record = preview.findViewById(R.id.live_tv_preview_record);
        // The record button names its new action at once.
        Screens.waitUntil("the schedules and Cancel recording", 20000, () -> schedules.isShown() && schedules.getChildCount() > 0
                && record.getText().toString().equals(record.getContext().getString(R.string.cancel_recording)));
        RecordingSteps.assertOnlySchedule(kind, title);
        // A cancel the scheduler can't be reached for shows an error, and the schedule stays.
        RecordingSteps.pressWhileUnreachable(() -> RecordingSteps.pressSchedule(schedules, 0));
        // The same check after the failed cancel proves the unreachable scheduler kept the
        // schedule.
        RecordingSteps.assertOnlySchedule(kind, title);
        RecordingSteps.pressSchedule(schedules, 0);
        Screens.waitUntil("the details again", 20000, () -> preview.findViewById(R.id.live_tv_preview_description).isShown());
        // The stub marks a cancelled schedule with deletedAt instead of dropping it, and
        // schedules() leaves such ones out, so an empty list means the cancel reached it.
        assertTrue(Servers.rs().schedules().isEmpty());
    }
}
