/*
 * Checks the phone's action-bar search from login to the details screen. The query "the" has to
 * fill the first hundred rows with both VOD assets and TV schedules. Moving the selection to the
 * end then loads further pages, and the Edge stub's search log must show the VOD page 1 request.
 * Finally, clicking the first visible row has to set the action bar title to that row's title.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SearchView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.ItvCommonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the phone: the action bar's search lists VOD and TV results together, pages them, and a row opens its details. */
@RunWith(RobolectricTestRunner.class)
public class SearchPhoneTest {

    @Test
    public void searchListsVodAndTvPagesAndOpensDetails() throws Exception {
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        Activity main = Screens.waitForNext(login, 20000);
        // The options item is fed to the activity directly, and the search view then comes from
        // the action bar's custom view.
        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_search));
        SearchView search = (SearchView) main.getActionBar().getCustomView();
        assertTrue(search.isShown());
        // Passing true submits the query as well as setting it.
        search.setQuery("the", true);
        Screens.waitUntil("the results", 20000, () -> !Screens.views(main, ListView.class).isEmpty());
        ListView list = Screens.views(main, ListView.class).get(0);
        // The footer row is left out of the count, so exactly 100 result rows are expected on the
        // first load.
        assertEquals(100, list.getAdapter().getCount() - list.getFooterViewsCount());
        Set<ItvObjectType> types = new HashSet<ItvObjectType>();
        // The row types are collected into a set, and the assertion message prints the set if
        // either type is missing.
        for (int i = 0; i < 100; i++) {
            types.add(((ItvCommonObject) list.getItemAtPosition(i)).getType());
        }
        assertTrue(types.toString(), types.contains(ItvObjectType.ASSET) && types.contains(ItvObjectType.TV_SCHEDULE));

        // Selecting the last position, footer included, is what asks for the next pages.
        list.setSelection(list.getCount() - 1);
        // The footer disappearing marks the end of the paging, after which more than 100 rows must
        // be present.
        Screens.waitUntil("the next pages", 20000, () -> list.getFooterViewsCount() == 0);
        assertTrue(list.getCount() > 100);
        assertTrue(Servers.edge().searches().contains("/api/content/search/vod the page 1"));

        // The row is read before the click, so the title it expects comes from the row actually
        // clicked.
        ItvCommonObject row = (ItvCommonObject) list.getItemAtPosition(list.getFirstVisiblePosition());
        list.performItemClick(list.getChildAt(0), list.getFirstVisiblePosition(), 0);
        Screens.waitUntil("the details of " + row.getTitle(), 10000, () -> row.getTitle().equals(String.valueOf(main.getActionBar().getTitle())));
    }
}
