/*
 * Builds a horizontal strip of screen-device tiles from the mse_bar layout and keeps it in step
 * with the StbManager singleton. It starts with one tile per device that supports push or pull,
 * then adds or removes tiles through a registered screen-change listener. Each tile carries its
 * device as the view tag: dropping a JSON string with a "uri" onto a tile sends a push command,
 * and clicking a tile sends a pull command. setHlsPlayer must run before show or release, because
 * both use the parent view it stores.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MseBar {
    /**
     * Static, so every MseBar shares one context and each new instance replaces it.
     */
    private static Context mContext;
    private static final String TAG = MseBar.class.getSimpleName();

    private LinearLayout mseBar;
    private RelativeLayout parentView;
    /**
     * Forwards device arrivals and departures to addDevice and removeDevice, which post their view
     * changes to the bar.
     */
    private OnItvScreenChangeListener mseListener = new OnItvScreenChangeListener() {
        @Override
        public void itvScreenAdded(ItvScreenDevice itvScreen) {
            addDevice(itvScreen);
        }

        @Override
        public void itvScreenRemoved(ItvScreenDevice itvScreen) {
            removeDevice(itvScreen);
        }
    };

    public MseBar(Context context) {
        mContext = context;
        mseBar = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_bar, null);

        // The listener is registered before the current devices are read, and each addDevice call
        // posts its tile rather than adding it at once.
        StbManager.getInstance().setOnItvScreenChangeListener(mseListener);
        for (ItvScreenDevice itvScreen : StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH, ItvScreenDevice.ItvScreenCapability.PULL)) {
            addDevice(itvScreen);
        }
    }

    private View.OnDragListener pushListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            // The tag is the ItvScreenDevice that addDevice attached to this tile.
            ItvScreenDevice itvScreen = (ItvScreenDevice) v.getTag();
            ItvLog.d(TAG, "DragEvent: " + event.toString() + " on " + itvScreen.toString());

            // Only a drop acts. Returning true for every event keeps the tile receiving the rest
            // of the drag, because a false reply to the drag-start event ends further events for
            // that view.
            if (event.getAction() == DragEvent.ACTION_DROP) {
                try {
                    // For example, {"uri":"a","position":120} pushes "a" at 120; without
                    // "position", optInt gives 0, and without "uri" nothing is sent.
                    JSONObject playable = new JSONObject((String) event.getLocalState());
                    if (playable.has("uri")) {
                        StbManager.getInstance().sendPushCommand(itvScreen, playable.optString("uri"), playable.optInt("position"));
                    }
                } catch (JSONException e) {
                    // Not a JSONObject
                }
                // The bar hides after any drop, even when the payload is not JSON or has no uri.
                MseBar.this.hide();
            }

            return true;
        }
    };

    private View.OnClickListener pullListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            StbManager.getInstance().sendPullCommand((ItvScreenDevice) v.getTag());
        }
    };

    private LinearLayout getScroller() {
        return (LinearLayout) mseBar.findViewById(R.id.mse_bar_content);
    }

    private void addDevice(final ItvScreenDevice itvScreen) {
        mseBar.post(new Runnable() {
            @Override
            public void run() {
                // Each tile is tagged with its device so the drag and click listeners, and
                // removeDevice, can find it.
                View device = LayoutInflater.from(mContext).inflate(R.layout.itv_screen, null);
                device.setTag(itvScreen);
                device.setOnDragListener(pushListener);
                device.setOnClickListener(pullListener);
                ((ImageView) device.findViewById(R.id.itv_screen_icon)).setImageResource(itvScreen.getIconRes());
                ((TextView) device.findViewById(R.id.itv_screen_name)).setText(itvScreen.getName());

                // Square tile whose width and height both equal mse_bar_height.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        mContext.getResources().getDimensionPixelSize(R.dimen.mse_bar_height),
                        mContext.getResources().getDimensionPixelSize(R.dimen.mse_bar_height)
                );
                // Only tiles after the first get the 100px left margin, so tiles are spaced apart
                // but the first sits flush at the start.
                if (getScroller().getChildCount() != 0) {
                    params.leftMargin = 100;
                }

                getScroller().addView(device, params);
            }
        });
    }

    private void removeDevice(final ItvScreenDevice itvScreen) {
        mseBar.post(new Runnable() {
            @Override
            public void run() {
                // Finds the tile by its device tag; only the first matching view is removed.
                getScroller().removeView(getScroller().findViewWithTag(itvScreen));
            }
        });
    }

    public void setHlsPlayer (HlsPlayer video, int position) {
        // Hidden first, so the bar stays invisible after attaching until show is called.
        hide();

        // Stores the player's parent for later use by show and release.
        parentView = video.getParent();
        parentView.addView(mseBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                mContext.getResources().getDimensionPixelSize(R.dimen.mse_bar_height)));
    }

    public void release() {
        mseBar.findViewById(R.id.mse_bar_scroller).getScrollX();

        // Removing and re-adding the bar makes it the last child of the parent, with the same size
        // as in setHlsPlayer.
        parentView.removeView(mseBar);
        parentView.addView(mseBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                mContext.getResources().getDimensionPixelSize(R.dimen.mse_bar_height)));
    }

    public void hide() {
        // INVISIBLE keeps the bar's layout space, so hiding does not shift the sibling views.
        mseBar.setVisibility(View.INVISIBLE);
    }

    public void show() {
        // Posted to the bar's queue, so it runs after any tile changes already posted.
        mseBar.post(new Runnable() {
            @Override
            public void run() {
                mseBar.setVisibility(View.VISIBLE);
                // Raises the bar above its siblings, then the parent is asked to lay out again.
                mseBar.bringToFront();
                parentView.requestLayout();
            }
        });
    }

    public boolean isShown() {
        // True only for VISIBLE; a bar set INVISIBLE by hide or GONE elsewhere reports false.
        return mseBar.getVisibility() == View.VISIBLE;
    }
}
