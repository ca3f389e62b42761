/*
 * Logs in to the phone's home screen, which has a rotating promo image and tiles for the guide and
 * On Demand. The rotation test polls the promo ImageView and reads the centre pixel to tell the
 * two images apart by colour. It records each change with its uptime, then asserts the order and
 * that the first image showed for less time than the second. The tile test opens the guide, goes
 * back, and opens On Demand. Native graphics mode is set so that getPixel returns real pixel
 * values.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The phone's home screen; its tiles open the guide and On Demand, and the promos rotate. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceBack.class)
public class PromoHomeTest {

    /** The Edge stand-in draws each image in the colour of its path's hash; promoted.json lists spring (3 s), then summer (8 s). */
    private static final int SPRING = colour("/images/promo/spring");
    /**
     * Computed with the same formula, so it matches the colour drawn for the summer image.
     */
    private static final int SUMMER = colour("/images/promo/summer");

    @Test
    public void promosRotateInOrderEachForItsOwnDuration() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        ImageView promo = main.findViewById(R.id.main_content_promo);
        List<Integer> shown = new ArrayList<Integer>();
        List<Long> since = new ArrayList<Long>();
        // Each poll samples the promo once; the 60 s limit covers three changes at 3 s and 8 s
        // each.
        Screens.waitUntil("three promos", 60000, () -> {
            // The drawable may still be absent or not a bitmap while the image loads, so those
            // polls record nothing.
            if (promo.getDrawable() instanceof BitmapDrawable) {
                Bitmap image = ((BitmapDrawable) promo.getDrawable()).getBitmap();
                int colour = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
                // A colour is added only when it differs from the last one recorded, so many polls
                // of the same image count as one showing; any colour other than the two promos is
                // ignored.
                if ((colour == SPRING || colour == SUMMER) && (shown.isEmpty() || shown.get(shown.size() - 1) != colour)) {
                    shown.add(colour);
                    since.add(SystemClock.uptimeMillis());
                }
            }
            // Three entries mean spring, summer and spring again, which proves the list wrapped
            // around.
            return shown.size() == 3;
        });
        assertEquals(Arrays.asList(SPRING, SUMMER, SPRING), shown);
        // since[1]-since[0] is how long spring showed and since[2]-since[1] how long summer
        // showed, so spring's 3 s must be shorter than summer's 8 s.
        assertTrue("spring shows for 3 s, summer for 8 s: " + since, since.get(1) - since.get(0) < since.get(2) - since.get(1));
    }

    @Test
    public void tilesOpenTheGuideAndOnDemand() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.click(main, R.id.main_content_live_tv);
        Screens.waitUntil("the guide", 10000, () -> main.findViewById(R.id.epg_view) != null && main.findViewById(R.id.epg_view).isShown());
        // Back from the guide must return to the home screen, whose On Demand tile is shown.
        main.onBackPressed();
        Screens.waitUntil("the home screen", 10000, () -> main.findViewById(R.id.main_content_vod).isShown());
        Screens.click(main, R.id.main_content_vod);
        Screens.waitUntil("On Demand", 10000, () -> Screens.rows(main).contains("Movies"));
    }

    private static int colour(String path) {
        // Opaque alpha OR-ed with the hash's low 24 bits; a hash of 0x12345678 gives 0xFF345678.
        return 0xFF000000 | (path.hashCode() & 0xFFFFFF);
    }
}
