/*
 * A list of devices and an action bar for the chosen device are kept as the two pages of a
 * ViewFlipper, with the list as page 0 and the actions as page 1. showList records the device,
 * tags the ListView with the item to play and shows the list. A row click reads the device from
 * the row's tag and the item from the ListView's tag, then showActions sets each action's icon and
 * enabled state and flips to page 1. Actions must be added with addAction, and an adapter set with
 * setListAdapter, for the pages to have content.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.stb.ItvScreenDevice;

public class MseFlipper extends ViewFlipper implements AdapterView.OnItemClickListener {
    
    /**
     * mList and mActions are inflated once in initializeMseFlipper and are added in that order, so
     * displayed child 0 is the list and child 1 is the actions.
     */
    private LinearLayout mList;
    private LinearLayout mActions;
    private ArrayAdapter<ItvScreenDevice> mAdapter;
    private LinearLayout.LayoutParams actionLayoutParams;
    private ItvScreenDevice mCompanionDevice;

    private int mActionHeight;
    /**
     * A value of -1 means no title resource, so the list title text is left as the layout sets it.
     */
    private int mListTitle = -1;

    public MseFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both values are read by index into the MseFlipper styleable: index 0 is the action
        // height, defaulting to 48 pixels, and index 1 is the list title resource.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.MseFlipper, 0, 0);

        try {

            mActionHeight = a.getDimensionPixelSize(0, 48);
            mListTitle = a.getResourceId(1, -1);

        } finally {
            // The TypedArray is recycled in finally so it is returned even if a read throws.
            a.recycle();
        }

        // This runs after the attributes are read so that the title and the action height are
        // already set when the pages are built.
        initializeMseFlipper(context);

    }

    /**
     * Built in code there are no attributes, so the action height stays 0 and the list title stays
     * -1, as when no title is given.
     */
    public MseFlipper (Context context) {
        super(context);
        initializeMseFlipper(context);
    }

    private void initializeMseFlipper(Context context) {
        actionLayoutParams =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mActionHeight);

        // The layout is inflated with no parent, so its root layout_ attributes are not applied,
        // and addView gives it default params.
        mList = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_list, null);
        if (mListTitle != -1) {
            TextView title = (TextView) mList.findViewById(R.id.mse_list_title);
            title.setText(mListTitle);
        }
        ((ListView) mList.findViewById(R.id.mse_list)).setOnItemClickListener(this);
        mActions = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mse_actions, null);

        addView(mList);
        addView(mActions);


    }

    public void showList(ItvScreenDevice itvDevice, ItvCommonObject playable) {

        mCompanionDevice = itvDevice;
        // The item is stored on the ListView itself, and onItemClick reads it back as the parent's
        // tag.
        mList.findViewById(R.id.mse_list).setTag(playable);
        setVisibility(VISIBLE);
        setDisplayedChild(0);
    }

    private void showActions(ItvScreenDevice itvDevice, ItvCommonObject playable) {
        this.setVisibility(View.VISIBLE);

        int childCount = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildAt(i);
            if (itvDevice != null) {
                ImageView icon = (ImageView) view.findViewById(R.id.itv_screen_action_icon);
                if (view.getId() == R.id.mse_list_push) {
                    icon.setImageResource(itvDevice.getPushIconRes());
                } else if (view.getId() == R.id.mse_list_pull) {
                    icon.setImageResource(itvDevice.getPullIconRes());
                } else {
                    icon.setImageResource(R.drawable.mse_companion_screen);
                }
                // A device with no communicator class only enables actions added with
                // allowedForLocal true; any other device enables every action.
                if (itvDevice.getCommunicatorClass() == null) {
                    if ((Boolean) view.getTag(R.id.allowed_for_local)) {
                        view.setEnabled(true);
                    } else {
                        view.setEnabled(false);
                    }
                } else {
                    view.setEnabled(true);
                }
            }
            // Each action view is tagged with the device so that its click listener can read which
            // device it acts on.
            view.setTag(itvDevice);
        }
        ((TextView) mActions.findViewById(R.id.mse_actions_title)).setText(itvDevice.getName());

        setDisplayedChild(1);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isShowingActions() {
        // Page index 1 is the actions page, so this is true only while the flipper is visible and
        // the actions page is displayed.
        return isShown() && getDisplayedChild() == 1;
    }

    @Override
    public boolean isShown() {
        return getVisibility() == View.VISIBLE;
    }

    public void setListAdapter(ArrayAdapter<ItvScreenDevice> adapter) {

        mAdapter = adapter;
        ((ListView)mList.findViewById(R.id.mse_list)).setAdapter(mAdapter);

    }

    /**
     * Each action is a new row in the actions holder, with the view id used to pick its icon in
     * showActions and the allowedForLocal flag stored under the allowed_for_local tag key.
     */
    public void addAction(int actionName, int actionId, boolean allowedForLocal, OnClickListener listener) {

        LinearLayout holder = (LinearLayout) mActions.findViewById(R.id.mse_actions_holder);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.itv_screen_actions, holder, false);
        view.setId(actionId);
        view.setOnClickListener(listener);
        view.setTag(R.id.allowed_for_local, Boolean.valueOf(allowedForLocal));
        TextView text = (TextView) view.findViewById(R.id.itv_screen_action_name);

        text.setTextAppearance(getContext(), android.R.style.TextAppearance_Holo_Medium);
        text.setMaxLines(2);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setText(actionName);

        holder.addView(view);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int childCount = ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildCount();
        // The clicked row's view must carry its ItvScreenDevice as its tag, which the adapter is
        // expected to set.
        showActions((ItvScreenDevice) view.getTag(), (ItvCommonObject) parent.getTag());
        // When exactly one action exists, it is clicked at once, so the user goes straight to it
        // without choosing.
        if (childCount == 1) {
            ((LinearLayout) mActions.findViewById(R.id.mse_actions_holder)).getChildAt(0).performClick();
        }

    }
}
