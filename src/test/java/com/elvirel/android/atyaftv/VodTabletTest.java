/*
 * Tablet-layout tests of the On Demand screen, where categories form a strip and each category's
 * contents show as horizontal galleries, read through Screens.galleries as lists of tile titles.
 * onDemand() logs in, opens the tab, waits for a non-empty first gallery, and checks the strip
 * names and the Movies icon. preview() polls the latest dialog until it shows a given text. The
 * tests tap strip entries or tiles, then wait on gallery contents, the breadcrumb, or dialog
 * texts.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On the tablet: the category strip, galleries page by page, the breadcrumb and Back; previews, the VOD trailer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class VodTabletTest {

    @Test
    public void browsesTheStripPagesAndWalksBack() throws Exception {
        Activity main = onDemand();
        // The galleries are captured so the state after Back can be compared against them.
        List<List<String>> recommendations = Screens.galleries(main);
        main.onBackPressed();
        // At the top level Back must change nothing; settle(500) gives any change time to show
        // before the comparison.
        Screens.settle(500);
        assertEquals(recommendations, Screens.galleries(main));

        Screens.tap(main, "Classics");
        // Classics is a single gallery whose first page holds 50 tiles.
        Screens.waitUntil("the first page", 10000, () -> Screens.galleries(main).size() == 1 && Screens.galleries(main).get(0).size() == 50);
        HorizontalGallery gallery = Screens.find(main.getWindow().getDecorView(), HorizontalGallery.class, g -> true);
        // Scrolling can move only once the tile row is wider than the gallery, so layout is
        // awaited first.
        Screens.waitUntil("its tiles", 10000, () -> gallery.getChildAt(0).getWidth() > gallery.getWidth());
        // Scrolling by the row's full width reaches its end, which requests the next page; the
        // gallery grows to 60 tiles.
        gallery.scrollTo(gallery.getChildAt(0).getWidth(), 0);
        Screens.waitUntil("the next page", 10000, () -> Screens.galleries(main).get(0).size() == 60);

        Screens.tap(main, "Movies");
        Screens.waitUntil("Movies", 10000, () -> Screens.galleries(main).size() == 4);
        // The four galleries are compared whole, because null entries sit at the start of the
        // second gallery and at the end of the fourth.
        assertEquals(Arrays.asList(Arrays.asList("Midnight Express Line"), Arrays.asList(null, "Last Convoy", "Sky Pursuit", "Triple Feature"),
                Arrays.asList("Wedding Season", "The Neighbours"), Arrays.asList("Award Winners", "Quiet River", "Letters Home", null)), Screens.galleries(main));
        Screens.tap(main, "Award Winners");
        // The breadcrumb joins the path from the strip category down, with " > " between levels.
        Screens.waitUntil("the breadcrumb", 10000, () -> Screens.visibleTexts(main).contains("Movies > Drama > Award Winners"));
        Screens.waitUntil("the Award Winners gallery", 10000, () -> !Screens.galleries(main).isEmpty());
        assertEquals(Arrays.asList(Arrays.asList("Quiet River", "Letters Home")), Screens.galleries(main));
        // The breadcrumb keeps the strip's height: the gallery shows on screen with its tiles.
        HorizontalGallery awardWinners = Screens.find(main.getWindow().getDecorView(), HorizontalGallery.class, g -> true);
        // The gallery fits when its top in the window plus its height stays within the decor
        // view's height; its tile row must also hold two tiles that have been laid out.
        Screens.waitUntil("the gallery on screen with its tiles", 10000, () -> {
            int[] at = new int[2];
            awardWinners.getLocationInWindow(at);
            ViewGroup tiles = (ViewGroup) awardWinners.getChildAt(0);
            return at[1] + awardWinners.getHeight() <= main.getWindow().getDecorView().getHeight()
                    && tiles.getChildCount() == 2 && tiles.getChildAt(0).getHeight() > 0;
        });
        main.onBackPressed();
        Screens.waitUntil("the strip", 10000, () -> Screens.visibleTexts(main).containsAll(Arrays.asList("Recommendations", "Movies", "Kids")));
        // Back from Award Winners returns to the strip with Movies' four galleries.
        assertEquals(4, Screens.galleries(main).size());
    }

    @Test
    public void previewsABundleAndAnAssetAndPlaysTheTrailer() throws Exception {
        Activity main = onDemand();
        Screens.tap(main, "Movies");
        Screens.waitUntil("Movies", 10000, () -> Screens.galleries(main).size() == 4);
        Screens.tap(main, "Triple Feature");
        Dialog bundle = preview("USD 5.99 / 3 days");
        assertTrue(Screens.visibleTexts(bundle.getWindow().getDecorView()).contains("Last Convoy, Sky Pursuit, Wedding Season\n\nThree films in one rental."));
        // The bundle preview is cancelled so that the next tap opens a fresh dialog, which becomes
        // the latest one.
        bundle.cancel();
        Screens.tap(main, "Last Convoy");
        Dialog asset = preview("USD 3.99 / 2 days");
        // Unlike the phone, the tablet shows the rating and duration bare and prefixes director
        // and cast with "Director: " and "Cast: ".
        assertTrue(Screens.visibleTexts(asset.getWindow().getDecorView()).containsAll(Arrays.asList("Last Convoy", "PG-13", "Action",
                "1 hour 40 minutes", "Director: Ivan Petrov", "Cast: Sam Okoro, Lena Marsh", "Truckers cross the desert with a cargo everyone wants.")));
        // performClick returning true shows that the trailer button has a click listener.
        assertTrue(asset.findViewById(R.id.vod_preview_trailer).performClick());
        Screens.waitUntil("the trailer", 10000, () -> Screens.plays("Trailer: Last Convoy", 0));
    }

    @Test
    public void previewCountsHoursPastADay() throws Exception {
        Activity main = onDemand();
        Screens.tap(main, "Kids");
        // The waited text, "25 hours ", shows that a duration longer than a day is still counted
        // in hours.
        Screens.tap(main, "Sleepy Bears Marathon");
        // A whole number of hours keeps the space the minutes would follow.
        preview("25 hours ");
    }

    private static Activity onDemand() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.openTab(main, R.string.on_demand);
        // Both the outer and the first inner list must be non-empty before the strip is checked.
        Screens.waitUntil("the recommendations", 10000, () -> !Screens.galleries(main).isEmpty() && !Screens.galleries(main).get(0).isEmpty());
        assertTrue(Screens.visibleTexts(main).containsAll(Arrays.asList("Recommendations", "Movies", "Kids", "Classics", "Collections")));
        View movies = Screens.find(main.getWindow().getDecorView(), View.class, v -> v.getTag() instanceof ItvCommonObject && "Movies".equals(((ItvCommonObject) v.getTag()).getTitle()));
        // The icon counts as present once its ImageView holds a drawable.
        assertTrue("the branded icon", ((ImageView) movies.findViewById(R.id.vod_category_icon)).getDrawable() != null);
        return main;
    }

    /** The preview dialog opened last, once its details show the text. */
    private static Dialog preview(String text) {
        // The null check is needed while no dialog has been shown yet.
        Screens.waitUntil("the preview", 10000, () -> ShadowDialog.getLatestDialog() != null
                && Screens.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
        return ShadowDialog.getLatestDialog();
    }
}
