package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;

import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager.UIRecItem;
import com.vallenex.android.throwables.RemoteSchedulerException;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** Steps on the recordings screens and the ways to them, the same on the phone and the tablet. */
final class RecordingSteps {

    private RecordingSteps() {
    }

    /** The recordings list on the screen, once it shows at least one group. */
    static ExpandableListView list(Activity main) {
        ExpandableListView[] found = new ExpandableListView[1];
        Screens.waitUntil("the recordings list", 20000, () -> (found[0] = find(main.getWindow().getDecorView(), ExpandableListView.class)) != null
                && found[0].isShown() && found[0].getExpandableListAdapter().getGroupCount() > 0);
        return found[0];
    }

    static List<String> titles(ExpandableListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            titles.add(((UIRecItem) list.getExpandableListAdapter().getGroup(i)).getTitle());
        }
        return titles;
    }

    private static UIRecItem child(ExpandableListView list, int group, int position) {
        return (UIRecItem) list.getExpandableListAdapter().getChild(group, position);
    }

    /** Deletes the last recording of a group, and waits until the refreshed list has one less. */
    static void deleteTheLastRecording(final ExpandableListView list, String title) {
        final int group = expand(list, title);
        final int count = list.getExpandableListAdapter().getChildrenCount(group);
        assertTrue(child(list, group, count - 1).isRecorded());
        pressAction(list, group, count - 1);
        Screens.waitUntil("the recording gone", 20000, () -> list.getExpandableListAdapter().getChildrenCount(group) == count - 1);
    }

    /** While the scheduler's failure is on, deleting the last item of a group fails with the scheduler's error, not as done. */
    static void assertDeletingTheLastFails(ExpandableListView list, String title, Consumer<Boolean> failure) {
        int group = titles(list).indexOf(title);
        UIRecItem last = child(list, group, list.getExpandableListAdapter().getChildrenCount(group) - 1);
        failure.accept(true);
        try {
            assertThrows(RemoteSchedulerException.class, () -> RecordingsDataManager.getInstance().removeItem(last));
        } finally {
            failure.accept(false);
        }
    }

    /**
     * Cancels the first scheduled episode of a series group, which leaves it disabled; an enable
     * the scheduler can't be reached for shows an error and leaves it so; then enables it again.
     */
    static void cancelAndReenableTheFirstEpisode(final ExpandableListView list, String title) throws Exception {
        final int group = expand(list, title);
        assertFalse(child(list, group, 0).isRecorded());
        pressAction(list, group, 0);
        Screens.waitUntil("the episode disabled", 20000, () -> !child(list, group, 0).isEnabled());
        pressWhileUnreachable(() -> pressAction(list, group, 0));
        assertFalse(child(list, group, 0).isEnabled());
        pressAction(list, group, 0);
        Screens.waitUntil("the episode enabled", 20000, () -> child(list, group, 0).isEnabled());
    }

    /** Presses an action while the scheduler can't be reached, and waits for the error the app shows. */
    static void pressWhileUnreachable(Runnable press) throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.recording_unhandled_error);
        Servers.rs().setUnreachable(true);
        try {
            press.run();
            Screens.waitUntil("the scheduler error", 20000, () -> Screens.dialogTexts().contains(error));
            ShadowDialog.getLatestDialog().dismiss();
        } finally {
            Servers.rs().setUnreachable(false);
        }
    }

    /** Expands the group shown with that title, and returns its position. */
    private static int expand(ExpandableListView list, String title) {
        int position = titles(list).indexOf(title);
        list.setSelectedGroup(position);
        Screens.settle(300);
        row(list, position, -1).findViewById(R.id.recordings_item_tree).performClick();
        Screens.settle(300);
        return position;
    }

    /** Presses the delete or enable button on a child row of a group, scrolled into view. */
    private static void pressAction(ExpandableListView list, int group, int child) {
        list.setSelectedChild(group, child, true);
        Screens.settle(300);
        View button = row(list, group, child).findViewById(R.id.recordings_item_management_btn);
        if (!button.performClick()) {
            throw new AssertionError("no action on the row");
        }
    }

    private static View row(ExpandableListView list, int group, int child) {
        long wanted = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getExpandableListPosition(list.getFirstVisiblePosition() + i) == wanted) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("row not shown: " + group + "/" + child);
    }

    /** The first shown view of the given class below root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (!root.isShown()) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T view = find(((ViewGroup) root).getChildAt(i), type);
                if (view != null) {
                    return view;
                }
            }
        }
        return null;
    }

    /** Searches the programme guide as a person types into the action bar's search field. */
    static void search(Activity main, String query) {
        SearchView search = find(main.getWindow().getDecorView(), SearchView.class);
        search.setIconified(false);
        search.setQuery(query, true);
    }

    /** Draws the screen once, as the display does; some views fill themselves when drawn. */
    static void draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Checks that the scheduler keeps one schedule, of that kind and title, on the network DVR. */
    static void assertOnlySchedule(String kind, String title) throws Exception {
        List<JSONObject> schedules = Servers.rs().schedules();
        assertEquals(1, schedules.size());
        assertEquals(kind, schedules.get(0).getString("additionalStatusInfo"));
        assertEquals(title, schedules.get(0).getString("title"));
        assertEquals("Network DVR", schedules.get(0).getString("deviceId"));
    }

    /** Presses the cancel or enable button of a row in a programme's schedules list. */
    static void pressSchedule(ListView schedules, int position) {
        View button = schedules.getChildAt(position - schedules.getFirstVisiblePosition()).findViewById(R.id.rec_schedule_item_button);
        if (!button.performClick()) {
            throw new AssertionError("no action on the schedule");
        }
    }
}
