/*
 * Checks on a landscape tablet that the served theme sets the action bar's home logo and the guide
 * background. It also checks each VOD category strip item's gradient and icon. It waits for the
 * guide, samples colours with BrandingPhoneTest.centre, then switches to the second tab and finds
 * the Movies item with the category helper. The category helper returns null until the strip and
 * its item exist, so it can serve as the wait condition.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/**
 * On the tablet: the theme zip the Edge server names at login puts the operator logo in the
 * action bar, the colours in the guide and the colours and icons on the VOD category strip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class BrandingTabletTest {

    @Test
    public void serverThemeBrandsTheTablet() throws Exception {
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.waitUntil("the guide", 20000, () -> main.findViewById(R.id.epg_view) != null);
        // android.R.id.home is the action bar's home icon view, where the operator logo is drawn.
        assertEquals(0xFFE0A030, BrandingPhoneTest.centre(main.findViewById(android.R.id.home)));
        assertEquals(0xFF101820, ((ColorDrawable) main.findViewById(R.id.epg_view).getBackground()).getColor());

        main.getActionBar().selectTab(main.getActionBar().getTabAt(1));
        Screens.waitUntil("the VOD categories", 20000, () -> category(main, "Movies") != null);
        View movies = category(main, "Movies");
        // The item's background is a LayerDrawable. Its first layer is a GradientDrawable, and the
        // first colour of that gradient holds the category colour.
        assertEquals(0xFF8B1A1A, ((GradientDrawable) ((LayerDrawable) movies.getBackground()).getDrawable(0)).getColors()[0]);
        assertEquals(0xFF8B1A1A, BrandingPhoneTest.centre(movies.findViewById(R.id.vod_category_icon)));
    }

    /** The item of the VOD category strip titled so, or null. */
    private static View category(Activity main, String title) {
        ViewGroup strip = (ViewGroup) main.findViewById(R.id.vod_categories_holder);
        // Checking strip for null lets the helper return null before the tab's views exist, so the
        // wait keeps polling instead of throwing.
        for (int i = 0; strip != null && i < strip.getChildCount(); i++) {
            // Every child must have a vod_category_title TextView; a child without one makes this
            // line throw.
            if (title.equals(((TextView) strip.getChildAt(i).findViewById(R.id.vod_category_title)).getText().toString())) {
                return strip.getChildAt(i);
            }
        }
        return null;
    }
}
