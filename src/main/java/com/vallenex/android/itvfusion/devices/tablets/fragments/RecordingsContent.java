/*
 * Shows the tablet Recordings tab as an expandable list of recording groups and their child rows,
 * under a title bar with sort toggles and an expand/collapse-all button. getContentView loads the
 * recordings and builds the adapter. getTitleView wires the title buttons and fires an initial
 * ascending title sort, so getContentView must run first. The groups list keeps the order it was
 * loaded in, while every sort works on a shallow clone that goes to the adapter with freshly
 * expanded children. Row buttons start background tasks that enable or remove a recording, then
 * reload the list and reapply the current sort through sortAfterListReorder.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecordingsAdapter;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class that represents the content inside Recordings tab in tablets
 */

public class RecordingsContent extends AbsContent<RecordingsDataManager, ItvCommonObject, Integer> {
    private static final String TAG = RecordingsContent.class.getSimpleName();
    private ToggleButton dateBtn, titleBtn, channelBtn, deviceBtn;
    private ExpandableListView expandbleList;
    private RecordingsAdapter adapter;
    /**
     * Group rows exactly as returned by getAllRecordings; they are never sorted in place, so each
     * re-sort starts from the loaded order.
     */
    private ArrayList<RecordingsDataManager.UIRecItem> groups;
    /**
     * Child rows built from whichever group list last went through expandRecordings; they are
     * replaced on every sort so they stay aligned with the groups the adapter holds.
     */
    private ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children;

    /**
     * Holds the id of the sort button whose last click gave ascending order, or 0 after a click
     * that gave descending order; sortAfterListReorder reads it to choose the direction for the
     * checked button.
     */
    private int currentCriteriaBtnId = 0;//which sort criterion is currently ascending

    /**
     * Row click handler given to the adapter. The tree control carries its group position as an
     * Integer tag, and the management button carries its UIRecItem as its tag.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.recordings_item_tree) {
                int pos = (Integer) v.getTag();
                if(expandbleList.isGroupExpanded(pos)) {
                    expandbleList.collapseGroup(pos);
                } else {
                    expandbleList.expandGroup(pos);
                }
            } else if (id == R.id.recordings_item_management_btn) {
                RecordingsDataManager.UIRecItem recModel = (RecordingsDataManager.UIRecItem)v.getTag();
                // An enabled item is removed; a disabled one is cast to RecTask and enabled, so
                // any disabled item that reaches here must be a RecTask.
                if (recModel.isEnabled()) {
                    ItemRemovalTask removeTask = new ItemRemovalTask();
                    // The context is set before execute because both tasks build their
                    // ProgressDialog in onPreExecute, which runs on the UI thread during execute.
                    removeTask.setCtx(getContext());
                    removeTask.execute(recModel);
                } else {
                    ItemAddTask addTask = new ItemAddTask((RecordingsDataManager.RecTask)recModel);
                    addTask.setCtx(getContext());
                    addTask.execute();
                }
            }
        }
    };

    /**
     * Title bar handler: the expand button opens or closes every group, and each sort button picks
     * its criterion and flips direction on repeated clicks.
     */
    private View.OnClickListener titleButtonsListener = new View.OnClickListener() {

        public void onClick(View v) {
            // Shallow copy, so the sort reorders only the list handed to the adapter and leaves
            // groups in loaded order.
            ArrayList<RecordingsDataManager.UIRecItem> clonedGroups = (ArrayList<RecordingsDataManager.UIRecItem>)groups.clone();
            int id = v.getId();
            if (id == R.id.title_expand_btn) {
                // The tag records whether the last press expanded all groups; it starts false in
                // getTitleView. Groups opened or closed one at a time do not change it, so the
                // next press still acts on every group.
                boolean tag = (Boolean)v.getTag();
                if (!tag) {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (!expandbleList.isGroupExpanded(i)) {
                            expandbleList.expandGroup(i);
                        }
                    }
                    v.setTag(!tag);
                    ((ImageView)v).setImageResource(R.drawable.icon_collapse);
                } else {
                    for (int i = 0; i < adapter.getGroupCount(); i++) {
                        if (expandbleList.isGroupExpanded(i)) {
                            expandbleList.collapseGroup(i);
                        }
                    }
                    v.setTag(!tag);
                    ((ImageView)v).setImageResource(R.drawable.icon_expand);
                }
            } else if (id == R.id.title_title_btn) {
                // The first click on a new criterion sorts ascending and remembers that button; a
                // second click sorts descending and resets to 0, so a third click is ascending
                // again. Example: Title, Title, Title gives asc, desc, asc.
                if (currentCriteriaBtnId != R.id.title_title_btn) {
                    RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_title_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                // Children are rebuilt from the sorted copy so each child list lines up with its
                // group's new position.
                children = RecordingsDataManager.expandRecordings(clonedGroups);

                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                // Checked states are set explicitly because a ToggleButton flips itself on each
                // click. Without this, a second click on the same button would leave it unchecked,
                // and sortAfterListReorder would then find no active criterion.
                titleBtn.setChecked(true);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
            } else if (id == R.id.title_date_btn) {
                if (currentCriteriaBtnId != R.id.title_date_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_date_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                children = RecordingsDataManager.expandRecordings(clonedGroups);

                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(true);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(false);
            } else if (id == R.id.title_channel_btn) {
                if (currentCriteriaBtnId != R.id.title_channel_btn) {
                    RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_channel_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                children = RecordingsDataManager.expandRecordings(clonedGroups);

                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(true);
                deviceBtn.setChecked(false);
            } else if (id == R.id.title_device_btn) {
                if (currentCriteriaBtnId != R.id.title_device_btn) {
                    RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
                    currentCriteriaBtnId = R.id.title_device_btn;
                } else {
                    RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "desc");
                    currentCriteriaBtnId = 0;
                }
                children = RecordingsDataManager.expandRecordings(clonedGroups);

                adapter.changeListsAndNotifyDataSet(clonedGroups, children);
                titleBtn.setChecked(false);
                dateBtn.setChecked(false);
                channelBtn.setChecked(false);
                deviceBtn.setChecked(true);
            }
        }
    };

    /**
     * Sort the list of recordings by the selected criterion, expand it and set it inside the list adapter in order
     * to see all recordings grouped
     */
    private void sortAfterListReorder() {
        // The direction comes from stored state. The checked button names the criterion, and the
        // order is ascending only when currentCriteriaBtnId equals that button; otherwise,
        // including the 0 left by a descending click, it is descending. If no button is checked,
        // the clone keeps the loaded order.
        ArrayList<RecordingsDataManager.UIRecItem> clonedGroups = (ArrayList<RecordingsDataManager.UIRecItem>)groups.clone();
        if (titleBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_title_btn) {
                RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByTitle(clonedGroups, "desc");
            }
        } else if (dateBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_date_btn) {
                RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByDate(clonedGroups, "desc");
            }
        } else if (channelBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_channel_btn) {
                RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByChannel(clonedGroups, "desc");
            }
        } else if (deviceBtn.isChecked()) {
            if (currentCriteriaBtnId == R.id.title_device_btn) {
                RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "asc");
            } else {
                RecordingsDataManager.sortScheduleGroupsByDevice(clonedGroups, "desc");
            }
        }
        children = RecordingsDataManager.expandRecordings(clonedGroups);
        adapter.changeListsAndNotifyDataSet(clonedGroups, children);
    }

    @Override
    public RecordingsContent initialize(
            Context ctx, RecordingsDataManager model, Bundle savedState, ItvCommonObject contentRoot, Integer titleRoot) {
        super.initialize(ctx, model, savedState, contentRoot, titleRoot);
        // Returns this, so the fragment can construct and initialize the content in one
        // expression.
        return this;
    }

    @Override
    public View getContentView(ItvCommonObject contentRoot) throws InstantiationException {
        // A cached view is returned as is, so recordings are loaded and the adapter is built only
        // the first time.
        if (getSavedContentView() != null) {
            return getSavedContentView();
        }

        super.getContentView(contentRoot);
        expandbleList = (ExpandableListView) getInflater().inflate(R.layout.recordings_content, null);
        // Divider height is given in pixels; group and child indicators are removed so the
        // adapter's own tree control shows the expanded state.
        expandbleList.setDividerHeight(2);
        expandbleList.setGroupIndicator(null);
        expandbleList.setChildIndicator(null);
        expandbleList.setClickable(false);

        //initialize initial list
        long currDate = Calendar.getInstance().getTimeInMillis();
        // Loads recordings relative to the current time in milliseconds; both tasks reload the
        // same way after each change.
        groups = RecordingsDataManager.getInstance().getAllRecordings(currDate);
        children = RecordingsDataManager.expandRecordings(groups);
        // The adapter receives the row click listener together with the unsorted lists; the
        // initial title sort in getTitleView replaces these lists.
        adapter = new RecordingsAdapter(getContext(), groups, children, listener);
        expandbleList.setAdapter(adapter);

        return expandbleList;
    }

    @Override
    public View getTitleView(Integer contentTitle, ViewGroup root) throws InstantiationException{
        ItvLog.d(TAG, "Getting title view for " + getContentRoot().getTitle());
        // A cached title view is returned without wiring the buttons again or sorting again.
        if (getSavedTitleView() != null) {
            return getSavedTitleView();
        }

        super.getTitleView(contentTitle, root);

        View recordingsTitle = getInflater().inflate(R.layout.recordings_title, null);
        View v = recordingsTitle.findViewById(R.id.title_expand_btn);
        // Starts in the collapsed state that the expand handler expects, and the handler casts
        // this tag to Boolean.
        v.setTag(false);
        v.setOnClickListener(titleButtonsListener);
        titleBtn = (ToggleButton)recordingsTitle.findViewById(R.id.title_title_btn);
        dateBtn = (ToggleButton)recordingsTitle.findViewById(R.id.title_date_btn);
        channelBtn = (ToggleButton)recordingsTitle.findViewById(R.id.title_channel_btn);
        deviceBtn = (ToggleButton)recordingsTitle.findViewById(R.id.title_device_btn);
        titleBtn.setOnClickListener(titleButtonsListener);
        dateBtn.setOnClickListener(titleButtonsListener);
        channelBtn.setOnClickListener(titleButtonsListener);
        deviceBtn.setOnClickListener(titleButtonsListener);
        // Reset so the following performClick counts as a first click and sorts by title
        // ascending. That click clones groups and uses adapter, both of which come from
        // getContentView.
        currentCriteriaBtnId = 0;
        titleBtn.performClick();
        setTitleView(recordingsTitle);
        return recordingsTitle;
    }

    @Override
    public Integer getTitleRoot() {
        // Always 0, the same titleRoot the fragment passes when it creates this content.
        return 0;
    }

    @Override
    public Bundle saveState() {
        // The saved Bundle is empty, and it is also recorded through setSavedState.
        Bundle contentState = new Bundle();
        setSavedState(contentState);
        return contentState;
    }

    /**
     * Enables a disabled recording off the UI thread behind a progress dialog, then reloads and
     * re-sorts the list; setCtx must be called before execute.
     */
    private class ItemAddTask extends AsyncTask<Void, Void, Void> {
        private Context mContext;
        private ProgressDialog dialog;
        private RemoteSchedulerException recordingException;
        private RecordingsDataManager.RecTask mTask;

        public ItemAddTask(RecordingsDataManager.RecTask task){
            mTask = task;
        }

        public void setCtx(Context ctx) {
            mContext = ctx;
        }

        protected void onPreExecute() {
            // Cleared so that onPostExecute reports only an error thrown by this run's
            // doInBackground.
            recordingException = null;
            dialog = new ProgressDialog(mContext);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        protected Void doInBackground(Void... params) {
            try {
                RecordingsDataManager.getInstance().enableRecording(mTask);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerException e) {
                ItvLog.w(TAG, e.toString());
                // Kept for onPostExecute because the error dialog must be shown on the UI thread;
                // the InstantiationException above is only logged.
                recordingException = e;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            dialog.dismiss();
            // Handles case when RemoteScheduler Error happens
            if (recordingException != null) {
                showRSError (recordingException);
            }

            try {
                // The reload runs even after an error, so the list shows the data manager's
                // current state; the sort then reapplies the active criterion and direction.
                groups = RecordingsDataManager.getInstance().getAllRecordings(Calendar.getInstance().getTimeInMillis());
                sortAfterListReorder ();
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        /**
         * Method used to show Remote Scheduler generated Errors
         * @param exception RemoteSchedulerException instance
         */
        private void showRSError(RemoteSchedulerException exception) {
            switch (exception.getService()) {
                case LOGIN:
                case CREATE_SCHEDULE:
                case LIST_CHANNELS:
                case LIST_DVR:
                case LIST_TASKS:
                case REMOVE_SCHEDULE:
                default:
                    break;
            }

            // Every service leads to the same generic error message, and the dialog can be
            // dismissed by touching outside it.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setMessage(R.string.recording_unhandled_error);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            dialogBuilder.show().setCanceledOnTouchOutside(true);
        }

    }

    /**
     * Removes the single item given to execute in the background, then reloads and re-sorts the
     * list; failures are only logged, and the list is refreshed regardless.
     */
    private class ItemRemovalTask extends AsyncTask<RecordingsDataManager.UIRecItem, Void, Void> {
        private Context ctx;
        private ProgressDialog dialog;

        public void setCtx(Context ctx) {
            this.ctx = ctx;
        }

        protected void onPreExecute() {
            dialog = new ProgressDialog(ctx);
            dialog.setTitle(R.string.purchase_dialog_message);
            dialog.show();
        }

        protected Void doInBackground(RecordingsDataManager.UIRecItem... params) {
            try {
                // Only params[0] is used; the row listener always passes exactly one item.
                RecordingsDataManager.getInstance().removeItem(params[0]);
            } catch(RemoteSchedulerException e){
                ItvLog.e(TAG, e.getMessage());
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.getMessage());
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            try {
                groups = RecordingsDataManager.getInstance().getAllRecordings(Calendar.getInstance().getTimeInMillis());
                sortAfterListReorder();
            } catch (InstantiationException e) {
                ItvLog.e(TAG, e.getMessage());
            }
            // The progress dialog stays up until the reload and re-sort finish, whereas
            // ItemAddTask dismisses its dialog first.
            dialog.dismiss();
        }
    }
}
