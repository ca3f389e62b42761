/*
 * Checks that the theme the Edge stub names at login changes the phone's look. It covers the home
 * title, the VOD rows' colour and poster, the guide background and, on a later start, the Login
 * logo. A second launcher start shows Login with the logo saved by the first login, then logs in
 * again to reach the guide. Finally the Edge request log is filtered to theme downloads, proving
 * the .md5 came before the zip and that neither was fetched again. The centre helper samples an
 * image's middle pixel and is shared with the tablet test.
 */
package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * On the phone: the theme zip the Edge server names at login (its .md5 fetched first) gives the
 * main screen its title, the VOD categories their colours and icons, the guide its colours and the
 * next start its login logo; the unchanged theme version is not fetched again.
 * The colours are those of stubs/data/edge.json and of the images the server puts in the zip.
 */
@RunWith(RobolectricTestRunner.class)
public class BrandingPhoneTest {

    /**
     * Path of the theme zip. The expected request list is this path with .md5 appended, then the
     * bare path.
     */
    static final String THEME = "/xtv-ws-client/download/theme/default/Android/Android_Theme.zip";

    @Test
    public void serverThemeBrandsThePhone() throws Exception {
        final Activity main = Screens.mainScreen("john", "1234");
        Screens.waitUntil("the theme's title on the home screen", 20000, () -> Screens.visibleTexts(main).contains("Home TV"));
        Screens.clickWhenReady(main, R.id.main_content_vod);
        Screens.waitUntil("the VOD categories", 20000, () -> row(main, "Movies") != null);
        assertEquals(0xFF8B1A1A, ((ColorDrawable) row(main, "Movies").getBackground()).getColor());
        assertEquals(0xFF8B1A1A, centre(row(main, "Movies").findViewById(R.id.vod_phone_asset_poster)));

        // A fresh launch shows Login, whose logo must already come from the theme kept from the
        // first login.
        Activity login = Screens.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(0xFF2A4D69, centre(login.findViewById(R.id.login_itv_logo)));
        Screens.logIn(login, Servers.edge().url(), "john", "1234");
        final Activity next = Screens.waitForNext(login, 30000);
        Screens.clickWhenReady(next, R.id.main_content_live_tv);
        Screens.waitUntil("the guide", 20000, () -> next.findViewById(R.id.epg_view) != null);
        assertEquals(0xFF101820, ((ColorDrawable) next.findViewById(R.id.epg_view).getBackground()).getColor());

        // Only theme downloads are kept, so the other Edge calls made by either login do not
        // affect the comparison.
        List<String> theme = new ArrayList<String>();
        for (String path : Servers.edge().requests()) {
            if (path.contains("/download/theme/")) {
                theme.add(path);
            }
        }
        // Exactly two entries, in this order: the second login met an unchanged version and
        // fetched neither file again.
        assertEquals(Arrays.asList(THEME + ".md5", THEME), theme);
    }

    /** The colour in the middle of the image the view shows. */
    static int centre(View image) {
        // A view that is not an ImageView showing a BitmapDrawable throws ClassCastException, so
        // the test fails with an exception rather than a colour mismatch.
        android.graphics.Bitmap bitmap = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        // Integer division picks the middle pixel, so a 48 by 48 bitmap is sampled at (24, 24).
        // getPixel returns ARGB, matching the 0xFF-prefixed expected colours.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** The VOD list row showing the title, or null. */
    private static View row(Activity main, String title) {
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText can match a TextView nested inside a row rather than the row itself.
        main.findViewById(R.id.main_fragment_holder).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Climbs until the parent is a ListView, so the view kept is the list's direct child,
            // the row whose background carries the category colour.
            while (view.getParent() instanceof View && !(view.getParent() instanceof ListView)) {
                view = (View) view.getParent();
            }
            // A match outside any list climbs to the root without meeting a ListView and is
            // skipped.
            if (view.getParent() instanceof ListView) {
                return view;
            }
        }
        return null;
    }
}
