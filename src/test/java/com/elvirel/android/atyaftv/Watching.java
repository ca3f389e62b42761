package com.elvirel.android.atyaftv;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;

/** Steps to watch something on the phone, shared by the analytics, tracking and layout tests. */
final class Watching {

    private Watching() {
    }

    /** From the phone's home: On Demand, the category, the asset, Watch; returns once it plays. */
    static void vodOnPhone(final Activity main, final String category, final String asset) {
        Screens.clickWhenReady(main, R.id.main_content_vod);
        open(main, category);
        open(main, asset);
        Screens.clickWhenReady(main, R.id.vod_preview_watch);
        // A position above 0 is taken to mean playback has started.
        Screens.waitUntil(asset + " to play", 20000, () -> position() > 0);
    }

    /** From the phone's home: the Guide, then a tap on the first channel; returns once it plays. */
    static void channelOnPhone(final Activity main) {
        Screens.clickWhenReady(main, R.id.main_content_live_tv);
        Screens.waitUntil("the guide", 20000, () -> main.findViewById(R.id.epg_view) != null);
        // The first channel's row, under the 32dp time bar, in the 120dp channel column (new_live_tv_content.xml).
        View grid = main.findViewById(R.id.epg_view);
        float density = main.getResources().getDisplayMetrics().density;
        // The x of 10dp lies inside the 120dp channel column. The y of 60dp is 28dp below the 32dp
        // time bar, which is within the first row.
        Screens.tap(grid, 10 * density, 60 * density);
        Screens.waitUntil("the channel to play", 20000, () -> position() > 0);
    }

    /** The position (s) of what the player plays, 0 when it plays nothing. */
    static int position() {
        try {
            // No playable gives 0, the same value as a player at the start.
            return HlsPlayer.getInstance().pullPlayable() == null ? 0 : HlsPlayer.getInstance().pullPlayable().getPosition();
        } catch (InstantiationException e) {
            // A player that cannot be created counts as playing nothing.
            return 0;
        }
    }

    /** Waits for the row of the shown list titled so, and taps it. */
    static void open(final Activity main, final String title) {
        // The tap is retried on each poll until the row exists and its click is handled.
        Screens.waitUntil(title, 20000, () -> tap(main, title));
    }

    /** Taps the row of the shown list titled so; false when there is none (yet). */
    private static boolean tap(Activity main, String title) {
        ListView list = list(main.findViewById(R.id.main_fragment_holder));
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof ItvCommonObject && title.equals(((ItvCommonObject) item).getTitle())) {
                // getChildAt takes an index among the visible children, so the first visible
                // position is subtracted from the adapter position.
                return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
            }
        }
        return false;
    }

    private static ListView list(View view) {
        // A hidden ListView is skipped. The search is depth-first and takes the first shown list.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = list(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }
}
