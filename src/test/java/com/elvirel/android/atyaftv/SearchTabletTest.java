/*
 * Checks the tablet search, which shows one HorizontalGallery per provider, each with a title view
 * beside it. openTab logs in and selects a tab by its text. search submits a query through the
 * options menu's SearchView and collects the galleries once the heading text shows. swipeToEnd
 * scrolls a gallery step by step so paging can happen, and the Edge stub's search log is then
 * checked for which pages were requested. The tests cover the Search tab with two providers, a
 * query with no match in On Demand, and the stop after the last page.
 */
package com.elvirel.android.atyaftv;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.devices.tablets.views.HorizontalGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the tablet: the Search tab and a tab's search action list a gallery per provider, page it and open a preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
public class SearchTabletTest {

    @Test
    public void searchTabListsAGalleryPerProviderPagesAndOpensPreview() throws Exception {
        // The log size is taken before opening the tab; matching it afterwards shows that opening
        // the Search tab sends no query on its own.
        int asked = Servers.edge().searches().size();
        Activity main = openTab("Search");
        assertTrue(Screens.visibleTexts(main).contains(main.getString(R.string.submit_query)));
        assertEquals(asked, Servers.edge().searches().size());
        List<HorizontalGallery> galleries = search(main, "the", "Search results for \"the\"");
        // Two galleries come back, in order Guide then On Demand, with 50 items in each on the
        // first page.
        assertEquals(2, galleries.size());
        assertEquals("Guide", title(galleries.get(0)));
        assertEquals("On Demand", title(galleries.get(1)));
        assertEquals(50, galleries.get(0).getAdapter().getCount());
        HorizontalGallery vod = galleries.get(1);
        assertEquals(50, vod.getAdapter().getCount());

        swipeToEnd(vod);
        // 50 items from the first page plus 18 from the next give the 68 waited for.
        Screens.waitUntil("the next page", 20000, () -> vod.getAdapter().getCount() == 68);

        // The item is read from the first child's first child tag before the tap at (10, 10),
        // which should hit that same item.
        ItvCommonObject item = (ItvCommonObject) ((ViewGroup) vod.getChildAt(0)).getChildAt(0).getTag();
        Screens.tap(vod, 10, 10);
        Screens.waitUntil("the preview of " + item.getTitle(), 10000, () -> Screens.dialogTexts().contains(item.getTitle()));
    }

    @Test
    public void onDemandTabSearchWithNoMatchShowsNoResults() throws Exception {
        Activity main = openTab("On Demand");
        List<HorizontalGallery> galleries = search(main, "zebra", "No On Demand results for \"zebra\"");
        assertEquals(1, galleries.size());
        assertEquals(0, galleries.get(0).getAdapter().getCount());
    }

    /** The end of results is read from the manager the search ran on (SearchContent.getManager()). */
    @Test
    public void scrollingPastTheLastPageAsksForNoMore() throws Exception {
        Activity main = openTab("On Demand");
        // The log size is taken after the tab opens, so only this query's requests are compared
        // below.
        int asked = Servers.edge().searches().size();
        HorizontalGallery vod = search(main, "archive", "On Demand results for \"archive\"").get(0);
        swipeToEnd(vod);
        Screens.settle(1000);
        // After a full swipe and a pause, 60 items and exactly pages 0 and 1 show that no third
        // request was made.
        assertEquals(60, vod.getAdapter().getCount());
        List<String> searches = Servers.edge().searches();
        assertEquals(Arrays.asList("/api/content/search/vod archive page 0", "/api/content/search/vod archive page 1"),
                searches.subList(asked, searches.size()));
    }

    private static String title(HorizontalGallery gallery) {
        // The title sits beside the gallery, in the gallery's parent.
        return ((TextView) ((View) gallery.getParent()).findViewById(R.id.vod_expanded_single_gallery_title)).getText().toString();
    }

    /** Swipes the gallery to its end a little at a time, the screen keeping up, as a finger does. */
    private static void swipeToEnd(HorizontalGallery gallery) {
        int from;
        do {
            from = gallery.getScrollX();
            // Each step scrolls 64 px and settles for 20 ms; the loop stops once scrollX no longer
            // grows, and a page that arrives meanwhile lengthens the gallery and keeps it going.
            gallery.scrollBy(64, 0);
            Screens.settle(20);
        } while (gallery.getScrollX() > from);
    }

    /** Logs in on the tablet and opens the tab with the given title. */
    private static Activity openTab(String title) throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        Activity main = Screens.waitForNext(login, 20000);
        ActionBar bar = main.getActionBar();
        Screens.waitUntil("the tabs", 20000, () -> bar.getTabCount() > 0);
        // Surfaces are created after the tabs appear and before a tab is selected.
        Screens.createSurfaces(main);
        for (int i = 0; i < bar.getTabCount(); i++) {
            // String.valueOf turns a null tab text into "null" instead of failing; the loop has no
            // break, so every tab with a matching title gets selected.
            if (title.equals(String.valueOf(bar.getTabAt(i).getText()))) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        Screens.settle(500);
        return main;
    }

    /** Submits the query in the action bar's search box and returns the result galleries. */
    private static List<HorizontalGallery> search(Activity main, String query, String title) {
        ((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.menu_search).getActionView()).setQuery(query, true);
        // The heading text signals that results arrived; a drawn frame and a pause then let the
        // galleries lay out before they are collected.
        Screens.waitUntil("the results", 20000, () -> Screens.visibleTexts(main).contains(title));
        Screens.drawFrame(main);
        Screens.settle(300);
        return Screens.views(main, HorizontalGallery.class);
    }
}
