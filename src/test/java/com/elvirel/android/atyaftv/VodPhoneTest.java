/*
 * Phone-layout tests, with the DeviceBack shadow installed, that drive the On Demand screen
 * through the Screens helpers against fixed catalogue data. Every test starts from onDemand, which
 * logs in, opens the VOD section and checks the root categories and the Movies row's branding
 * before returning the activity. Each test then clicks rows, polls with waitUntil until the list
 * reflects the server's answer, and asserts on row titles, visible texts or what the player plays.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.vallenex.android.dataobjects.ItvCommonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** On the phone: browsing On Demand page by page, Back, details, the VOD trailer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceBack.class)
public class VodPhoneTest {

    @Test
    public void browsesPagesAndWalksBack() throws Exception {
        Activity main = onDemand();
        Screens.clickRow(main, "Classics");
        // Classics is served in pages, so 50 rows means only the first page has arrived.
        Screens.waitUntil("the first page", 10000, () -> Screens.rows(main).size() == 50);
        ListView list = Screens.find(main.getWindow().getDecorView(), ListView.class, l -> true);
        // Selecting the last row scrolls the list to its end, which requests the next page; the
        // row count then goes from 50 to 60.
        list.setSelection(list.getCount() - 1);
        Screens.waitUntil("the next page", 10000, () -> Screens.rows(main).size() == 60);
        // Back leaves Classics for the root categories.
        main.onBackPressed();
        Screens.waitUntil("the categories", 10000, () -> Screens.rows(main).contains("Movies"));
        Screens.clickRow(main, "Movies");
        Screens.waitUntil("Movies", 10000, () -> Screens.rows(main).contains("Drama"));
        Screens.clickRow(main, "Drama");
        Screens.waitUntil("Drama", 10000, () -> Screens.rows(main).contains("Award Winners"));
        // Drama mixes a sub-category with assets, and Screens.rows yields null for its fourth row,
        // so the whole list is compared rather than checked with contains.
        assertEquals(Arrays.asList("Award Winners", "Quiet River", "Letters Home", null), Screens.rows(main));
        Screens.clickRow(main, "Award Winners");
        // Inside Award Winners only its two assets remain, with no null row.
        Screens.waitUntil("Award Winners", 10000, () -> Screens.rows(main).equals(Arrays.asList("Quiet River", "Letters Home")));
        main.onBackPressed();
        Screens.waitUntil("Drama again", 10000, () -> Screens.rows(main).contains("Award Winners"));
        main.onBackPressed();
        // Two Backs climb two levels, from Award Winners to Drama and then from Drama to Movies,
        // whose rows are checked in order.
        Screens.waitUntil("Movies again", 10000, () -> Screens.rows(main).equals(Arrays.asList("Action", "Comedy", "Drama", "Midnight Express Line")));
    }

    /** Each page of sub-categories used to replace the ones of the pages before. */
    @Test
    public void listsTheSubCategoriesOfEveryPage() throws Exception {
        Activity main = onDemand();
        Screens.clickRow(main, "Collections");
        // 55 rows means the pages were appended: if each page replaced the ones before it, only
        // the last page's rows would be listed.
        Screens.waitUntil("the collections", 10000, () -> Screens.rows(main).size() == 55);
        assertEquals("Collection 1", Screens.rows(main).get(0));
        // Collection 1 first and Collection 55 last shows that the pages are kept in the order
        // they arrived.
        assertEquals("Collection 55", Screens.rows(main).get(54));
    }

    @Test
    public void showsDetailsOfAnAssetAndABundleAndPlaysTheTrailer() throws Exception {
        Activity main = onDemand();
        Screens.clickRow(main, "Movies");
        Screens.waitUntil("Movies", 10000, () -> Screens.rows(main).contains("Action"));
        Screens.clickRow(main, "Action");
        Screens.waitUntil("Action", 10000, () -> Screens.rows(main).contains("Triple Feature"));
        Screens.clickRow(main, "Triple Feature");
        // The bundle's details have loaded once its price text appears.
        Screens.waitUntil("the bundle's details", 10000, () -> Screens.visibleTexts(main).contains("USD 5.99 / 3 days"));
        // The description is the titles of the bundle's items joined by commas, then a blank line,
        // then the bundle's own text.
        assertTrue(Screens.visibleTexts(main).contains("Last Convoy, Sky Pursuit, Wedding Season\n\nThree films in one rental."));
        main.onBackPressed();
        Screens.waitUntil("Action again", 10000, () -> Screens.rows(main).contains("Last Convoy"));
        Screens.clickRow(main, "Last Convoy");
        Screens.waitUntil("the details", 10000, () -> Screens.visibleTexts(main).contains("USD 3.99 / 2 days"));
        // The phone labels the rating with "Rated: " and the duration with "Duration: ", while
        // director and cast show bare.
        assertTrue(Screens.visibleTexts(main).containsAll(Arrays.asList("Last Convoy", "Rated: PG-13", "Action",
                "Duration: 1 hour 40 minutes", "Ivan Petrov", "Sam Okoro, Lena Marsh", "Truckers cross the desert with a cargo everyone wants.")));
        Screens.click(main, R.id.vod_preview_trailer);
        // The trailer plays under its asset's title prefixed by "Trailer: ", from position 0.
        Screens.waitUntil("the trailer", 10000, () -> Screens.plays("Trailer: Last Convoy", 0));
    }

    private static Activity onDemand() throws Exception {
        Activity main = Screens.mainScreen("john", "1234");
        Screens.click(main, R.id.main_content_vod);
        Screens.waitUntil("the categories", 10000, () -> Screens.rows(main).contains("Movies"));
        // The root categories must appear exactly in this order.
        assertEquals(Arrays.asList("Recommendations", "Movies", "Kids", "Classics", "Collections"), Screens.rows(main));
        // The Movies row is found by its tag, an ItvCommonObject titled Movies, and not by its
        // text.
        View movies = Screens.find(main.getWindow().getDecorView(), View.class, v -> v.getTag() instanceof ItvCommonObject && "Movies".equals(((ItvCommonObject) v.getTag()).getTitle()));
        // The row's background is a ColorDrawable of the opaque colour 0xFF8B1A1A.
        assertEquals("the branded colour", 0xFF8B1A1A, ((ColorDrawable) movies.getBackground()).getColor());
        assertTrue("the branded icon", movies.findViewById(R.id.vod_phone_asset_poster).isShown());
        return main;
    }
}
