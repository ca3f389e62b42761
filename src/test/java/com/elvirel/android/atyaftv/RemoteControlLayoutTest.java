package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The remote's button rows, once laid out, keep their spacing: every button but a row's last has a right margin. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlLayoutTest {

    @Test
    public void everyButtonButTheLastOfARowKeepsItsRightMargin() {
        // A bare Activity holds the layout, so only the layout file is under test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.remote_control);
        // Lets the layout pass run before the margins are read.
        Screens.settle(500);
        for (int rowId : new int[] {R.id.color_controls, R.id.playback_controls, R.id.interface_controls}) {
            ViewGroup row = (ViewGroup) activity.findViewById(rowId);
            // The row's last button must have no right margin; every other button needs one.
            int last = row.getChildCount() - 1;
            for (int i = 0; i < last; i++) {
                assertTrue("button " + i + " of row " + rowId, margin(row, i) > 0);
            }
            assertEquals(0, margin(row, last));
        }
    }

    private static int margin(ViewGroup row, int child) {
        // Every row is taken to be a LinearLayout; other layout params would throw
        // ClassCastException here.
        return ((LinearLayout.LayoutParams) row.getChildAt(child).getLayoutParams()).rightMargin;
    }
}
