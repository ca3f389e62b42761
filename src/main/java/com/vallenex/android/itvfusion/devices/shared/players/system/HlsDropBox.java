/*
 * Shows a strip over the HLS player's parent layout that takes a dragged playable and opens
 * device-picker dialogs to push it to, or pull from, a screen device. setHlsPlayer must run before
 * any drop or tap, because it attaches the strip and sets parentView, whose Context both dialogs
 * use. A drop parses the first clip item's text as JSON and passes it to the push picker, while a
 * tap on the icon hides the player's controller and opens the pull picker. Each picker lists the
 * StbManager devices with the matching capability and sends one command when an entry is chosen.
 */
package com.vallenex.android.itvfusion.devices.shared.players.system;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class HlsDropBox {

    private static final String TAG = HlsDropBox.class.getSimpleName();

    private LinearLayout mHlsDropBox;
    private ImageView stb;

    private RelativeLayout parentView;
    private HlsPlayer mHlsPlayer;

    private boolean shown;

    public HlsDropBox(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view has no layout params until setHlsPlayer adds it to
        // the player's parent.
        mHlsDropBox = (LinearLayout) mInflater.inflate(R.layout.hls_drop_box, null);
        stb = (ImageView) mHlsDropBox.findViewById(R.id.stb_icon);

        mHlsDropBox.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {

                // Only drops are acted on; returning true for every action, including
                // ACTION_DRAG_STARTED, keeps Android delivering the drag's later events, the drop
                // among them.
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    try {
                        // The first clip item must hold JSON text; malformed text is logged as a
                        // warning and nothing is pushed.
                        JSONObject playable = new JSONObject(event.getClipData().getItemAt(0).getText().toString());
                        ItvLog.d(TAG, playable.toString());
                        pushToItvScreen(playable);
                    } catch (JSONException ex) {
                        ItvLog.w(TAG, ex.toString());
                    }

                    // The strip hides after every drop, whether or not parsing succeeded.
                    hide();
                }
                return true;
            }
        });

        stb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Passing true also hides the toggle view registered on the controller; the
                    // exception is swallowed so the pull picker still opens.
                    mHlsPlayer.getController().hide(true);
                } catch (InstantiationException ex) {
                }

                pullFromItvScreen();
            }
        });

    }

    public void setHlsPlayer(HlsPlayer video) {
        mHlsPlayer = video;

        // Hidden before it is added, so the strip starts invisible until show is called.
        hide();

        parentView = video.getParent();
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

        // With no capable device the method returns silently and no dialog appears.
        if (boxes.size() == 0) {
            return;
        }

        String[] names = new String[boxes.size()];
        // -1 leaves no entry preselected in the single-choice list.
        int selected = -1;

        for (int i = 0; i < names.length; i++) {
            // Each label reads "name : host address", in the same order as boxes.
            names[i] = boxes.get(i).getName() + " : " + boxes.get(i).getAddress().getHostAddress();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
        builder.setTitle("Push to...");
        builder.setCancelable(true);
        builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // item is the tapped index into names, which lines up with boxes.
                ItvScreenDevice selectedDevice = boxes.get(item);
                // optString and optInt fall back to their defaults instead of throwing when the
                // JSON lacks "uri" or "position".
                StbManager.getInstance().sendPushCommand(selectedDevice, playable.optString("uri"), playable.optInt("position"));
                dialog.dismiss();
            }

        });
        builder.show();
    }

    private void pullFromItvScreen() {
        // Mirrors pushToItvScreen but filters on PULL, and the command needs only the chosen
        // device.
        final ArrayList<ItvScreenDevice> boxes = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PULL);

        if (boxes.size() == 0) {
            return;
        }

        String[] names = new String[boxes.size()];
        int selected = -1;

        for (int i = 0; i < names.length; i++) {
            names[i] = boxes.get(i).getName() + " : " + boxes.get(i).getAddress().getHostAddress();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(parentView.getContext());
        builder.setTitle("Pull from...");
        builder.setCancelable(true);
        builder.setSingleChoiceItems(names, selected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                ItvScreenDevice selectedDevice = boxes.get(item);
                StbManager.getInstance().sendPullCommand(selectedDevice);
                dialog.dismiss();
            }

        });
        builder.show();
    }

}
