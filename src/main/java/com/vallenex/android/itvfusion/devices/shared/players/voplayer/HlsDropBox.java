/*
 * Shows a strip with a set-top-box icon over the player that works both as a drag target and a
 * drag source. Dropping a drag whose local state is a JSON string with a "uri" field opens a
 * chooser of push-capable devices and sends that uri and position to the chosen one; any drop then
 * hides the strip. Long-pressing the icon starts a drag carrying a {"cmd":"PULL"} JSON string,
 * drawn by a shadow sized from the player's parent view. setHlsPlayer must run before a long
 * press, since it supplies the parent whose size is read.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which handles the drop box functionality
 *
 */
public class HlsDropBox {
    private static final String TAG = HlsDropBox.class.getSimpleName();
    private LinearLayout mHlsDropBox;
    /**
     * Static, so the latest long press on any instance sets the size that every shadow builder
     * reads.
     */
    private static int playerWidth;
    private static int playerHeight;
    private boolean shown;
    private ImageView stb;
    /**
     * Static so the nested static shadow builder can load its icon; each new instance overwrites
     * it.
     */
    private static Context mContext;
    private RelativeLayout parentView;

    public HlsDropBox(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHlsDropBox = (LinearLayout) inflater.inflate(R.layout.hls_drop_box, null);
        stb = (ImageView) mHlsDropBox.findViewById(R.id.stb_icon);
        stb.setTag("DROP BOX");
        stb.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                ItvLog.d(TAG, "Drag event action: " + dragEvent.getAction() + " View TAG: " + view.getTag());
                // Only drops act, but the listener returns true for every event, which keeps it
                // receiving the rest of a drag after ACTION_DRAG_STARTED.
                if (dragEvent.getAction() == DragEvent.ACTION_DROP) {
                    try {
                        // Local state is only present for drags started inside this app, such as
                        // the PULL drag below; that one has no "uri" key, so dropping it back on
                        // the icon pushes nothing.
                        final JSONObject playable = new JSONObject((String) dragEvent.getLocalState());
                        if (playable.has("uri")) {
                            ItvLog.i(TAG, playable.toString());
                            pushToItvScreen(playable);
                        }
                    } catch (JSONException e) {
                        ItvLog.e(TAG, e.toString());
                    }
                    // Runs after a push attempt and also after a parse failure, so any drop closes
                    // the strip.
                    hide();
                }
                return true;
            }
        });
        stb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Captured at drag start so onProvideShadowMetrics, which the drag system calls
                // next, has the current player size.
                playerWidth = parentView.getWidth();
                playerHeight = parentView.getHeight();
                final String[] types = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                final JSONObject pullCommand = new JSONObject();
                try {
                    pullCommand.put("cmd","PULL");
                } catch (JSONException e) {
                    ItvLog.e(TAG, e.toString());
                }
                final ClipDescription descr = new ClipDescription(pullCommand.toString(), types);
                final ClipData.Item item = new ClipData.Item(pullCommand.toString());
                final ClipData data = new ClipData(descr, item);
                final View.DragShadowBuilder myShadow = new MyDragShadowBuilder(view);
                // The same JSON goes out as clip text and as local state; drop listeners in this
                // app read the local state.
                view.startDrag(data, myShadow, pullCommand.toString(), 0);
                return true;
            }
        });
    }

    public void setHlsPlayer(HlsPlayer video) {
        hide();
        parentView = video.getParent();
        // The view fills the parent's width and wraps its height; RelativeLayout converts these
        // LinearLayout params to its own type when adding the view.
        parentView.addView(mHlsDropBox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    public void show() {
        mHlsDropBox.setVisibility(View.VISIBLE);
        mHlsDropBox.bringToFront();
        shown = true;
    }

    public void hide() {
        mHlsDropBox.setVisibility(View.INVISIBLE);
        shown = false;
    }

    public boolean isShowing() {
        return shown;
    }

    private void pushToItvScreen(final JSONObject playable) {
        final ArrayList<ItvScreenDevice> boxes = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
        // With no push-capable device no dialog appears and nothing is sent.
        if (boxes.size() == 0) {
            return;
        }
        final String[] names = new String[boxes.size()];
        for (int i = 0; i < names.length; i++) {
            // Each entry reads "<name> : <host address>", in the same order as boxes.
            names[i] = boxes.get(i).getName() + " : " + boxes.get(i).getAddress().getHostAddress();
        }
        // -1 shows the list with no item preselected.
        int index = -1;
        final AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
        builder.setTitle("Push to...");
        builder.setCancelable(true);
        builder.setSingleChoiceItems(names, index, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                final ItvScreenDevice chosen = boxes.get(item);
                // The clicked index maps straight into boxes because names was built in the same
                // order; optInt gives 0 when the playable has no "position".
                StbManager.getInstance().sendPushCommand(chosen, playable.optString("uri"), playable.optInt("position"));
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        /**
         * Static, so all builders share one drawable and each constructor replaces it.
         */
        private static Drawable shadow;

        public MyDragShadowBuilder(View v) {
            super(v);
            final Bitmap dragIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_swtv_out_ovr);
            shadow = new BitmapDrawable(mContext.getResources(), dragIcon);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // For a 1280x720 player the shadow is 640x360 and the touch point 320,180, so the
            // finger sits at the shadow's centre.
            final int width = playerWidth / 2;
            final int height = playerHeight / 2;
            shadow.setBounds(0, 0, width, height);
            size.set(width, height);
            touch.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
    }
}
