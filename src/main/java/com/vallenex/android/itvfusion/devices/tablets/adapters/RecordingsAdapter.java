/*
 * Builds the rows of a two-level recordings list and draws both levels from one shared row layout.
 * Each group is a recording item, and the children listed under it are also items. groups and
 * children are parallel lists: children.get(i) holds the rows under groups.get(i). A group with no
 * entry in children, or an empty one, is drawn as a standalone item rather than a header.
 * getRecordingState turns an item's type, status and enabled flag into a RecordingStates value,
 * which supplies the single, middle or end icon. Clicks on the tree icon and on the management
 * button both go to the one listener given to the constructor, which tells them apart by their
 * tags.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.itvfusion.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Both lists are held by reference and replaced only through changeListsAndNotifyDataSet; the
 * adapter itself never changes their contents.
 */
public class RecordingsAdapter extends BaseExpandableListAdapter {
    private final Context ctx;
    private ArrayList<RecordingsDataManager.UIRecItem> groups;
    /**
     * Indexed like groups but may be shorter, in which case the groups past its end count as
     * having no children.
     */
    private ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children;
    private final LayoutInflater inflater;
    /**
     * Shared by the tree icon of every group row and the management button of every row; see the
     * tags set in getGroupView and getChildView.
     */
    private final View.OnClickListener listener;

    /**
     * Drawable sets for the tree-icon column: middle is for a child that is not last in its group,
     * end is for the last child, and single is for a group drawn without children. DEFAULT uses
     * the empty cell for all three.
     */
    enum RecordingStates {
        DONE(R.drawable.cell_tree_done,R.drawable.cell_end_tree_done,R.drawable.cell_done),
        RECORDING(R.drawable.cell_tree_recording,R.drawable.cell_end_tree_recording,R.drawable.cell_recording),
        SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled,R.drawable.cell_scheduled),
        DISABLED(R.drawable.cell_tree_disabled,R.drawable.cell_end_tree_disabled,R.drawable.cell_disabled),
        WARNING(R.drawable.cell_tree_warning,R.drawable.cell_end_tree_warning,R.drawable.cell_warning),
        DEFAULT(R.drawable.cell_empty,R.drawable.cell_empty, R.drawable.cell_empty);

        int singleResource;
        int middleResource;
        int endResource;

        /**
         * Arguments come in middle, end, single order, which differs from the field declaration
         * order; the constants above follow the argument order.
         */
        RecordingStates(int middleResource, int endResource, int singleResource) {
            this.middleResource = middleResource;
            this.endResource = endResource;
            this.singleResource = singleResource;
        }

        public int getSingleResource() {
            return singleResource;
        }

        public int getMiddleResource() {
            return middleResource;
        }

        public int getEndResource() {
            return endResource;
        }
    }

    /**
     * The inflater is taken from the given context once and reused for every row.
     */
    public RecordingsAdapter(Context ctx, ArrayList<RecordingsDataManager.UIRecItem> groups, ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children, View.OnClickListener listener) {
        super();
        this.ctx = ctx;
        this.groups = groups;
        this.children = children;
        this.listener = listener;
        this.inflater = LayoutInflater.from(ctx);
    }

    @Override
    public RecordingsDataManager.UIRecItem getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Every group and child reports id 0, which matches hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // A group with no children, including one past the end of children, is drawn like a child
        // row: management button, device name and single-state icon. The row is also tagged with
        // its item.
        boolean isForcedToSingle = getChildrenCount(groupPosition) == 0;
        // A recycled row is reused as it is, so each branch below sets the visibility of every
        // view it depends on.
        if (view == null) {
            view = inflater.inflate(R.layout.recordings_item, null);
        }
        ImageView treeArrow = (ImageView) view.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) view.findViewById(R.id.recordings_item_title);
        TextView dateTitle = (TextView) view.findViewById(R.id.recordings_item_date_title);
        TextView dateSubtitle = (TextView) view.findViewById(R.id.recordings_item_date_subtitle);
        TextView channel = (TextView) view.findViewById(R.id.recordings_item_channel);
        TextView device = (TextView) view.findViewById(R.id.recordings_item_device_status);
        ImageView deviceIcon = (ImageView) view.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) view.findViewById(R.id.recordings_item_management_btn);

        final RecordingsDataManager.UIRecItem schedule = getGroup(groupPosition);

        // Group rows get a translucent black background (alpha 100 of 255). getChildView resets it
        // to 0, fully transparent, because both kinds of rows share one layout.
        view.setBackgroundColor(Color.argb(100, 0, 0, 0));

        // The expanded or collapsed arrow is set first and then overwritten with the state icon
        // when the group is drawn as a standalone item.
        if (isExpanded) {
            treeArrow.setImageResource(R.drawable.cell_group_expanded);
        } else {
            treeArrow.setImageResource(R.drawable.cell_group_collapsed);
        }

        channel.setVisibility(View.VISIBLE);
        if (isForcedToSingle) {
            managementBtn.setVisibility(View.VISIBLE);
            device.setVisibility(View.VISIBLE);
            deviceIcon.setVisibility(View.VISIBLE);
            dateTitle.setVisibility(View.GONE);

            String titleText = schedule.getTitle();
            if (titleText != null) {
                title.setText(titleText);
            } else {
                title.setText(R.string.no_title);
            }
            String deviceTitle = schedule.getDeviceName();
            if (deviceTitle == null) {
                deviceTitle = ctx.getString(R.string.rec_schedule_on_unknown);
            }
            device.setText(deviceTitle);

            if (schedule.isEnabled()) {
                managementBtn.setImageResource(R.drawable.cell_delete);
            } else {
                managementBtn.setImageResource(R.drawable.cell_add);
            }

            treeArrow.setImageResource(getRecordingState(schedule).getSingleResource());

            if (schedule.isNetworkDVR()) {
                deviceIcon.setImageResource(R.drawable.device_ndvr);
            } else {
                deviceIcon.setImageResource(R.drawable.device_scheduled);
            }
        } else {
            dateTitle.setVisibility(View.VISIBLE);
            ArrayList<RecordingsDataManager.UIRecItem> subChildren = children.get(groupPosition);
            // The label depends on the type of the last child: an ExtendedRecAsset gives the
            // last-recorded text, and an ExtendedRecTask gives the last-scheduled text.
            RecordingsDataManager.UIRecItem childSchedule = subChildren.get(subChildren.size() - 1);

            if (childSchedule instanceof RecordingsDataManager.ExtendedRecAsset) {
                dateTitle.setText(R.string.last_recorded_on);
            } else if (childSchedule instanceof RecordingsDataManager.ExtendedRecTask) {
                dateTitle.setText(R.string.last_scheduled_on);
            }

            // A header group has no actions of its own. INVISIBLE rather than GONE keeps the space
            // these views take, so the rest of the row stays where it is.
            managementBtn.setVisibility(View.INVISIBLE);
            device.setVisibility(View.INVISIBLE);
            deviceIcon.setVisibility(View.INVISIBLE);

            String titleText = schedule.getTitle();
            if (titleText != null) {
                title.setText(titleText);
            } else {
                title.setText(R.string.no_title);
            }
        }

        // The date and channel always come from the group item itself, not from any of its
        // children.
        String strDate = getDateString(schedule);
        dateSubtitle.setText(strDate);
        channel.setText(schedule.getChannelName());

        // treeArrow carries the Integer group position and managementBtn carries the item. The
        // shared listener therefore receives either a position or an item, depending on which view
        // was clicked.
        treeArrow.setTag(groupPosition);
        managementBtn.setTag(schedule);
        treeArrow.setOnClickListener(listener);
        managementBtn.setOnClickListener(listener);

        // Only a standalone group carries its item as the row tag; a header row gets null, so code
        // reading the tag can tell the two apart.
        if (isForcedToSingle) {
            view.setTag(schedule);
        } else {
            view.setTag(null);
        }

        return view;
    }

    /**
     * Formats getStartDateTime, taken by Date as epoch milliseconds, twice: once as the full
     * locale date and once as the short locale time. The localized at text goes between them,
     * giving text shaped like <full date> <at> <short time>.
     */
    private String getDateString(RecordingsDataManager.UIRecItem schedule) {
        String strDate = new StringBuilder()
                .append(SimpleDateFormat.getDateInstance(SimpleDateFormat.FULL).format(new Date(schedule.getStartDateTime()))).append(" ")
                .append(ctx.getString(R.string.at))
                .append(" ")
                .append(SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(
                        schedule.getStartDateTime())))
                .toString();
        return strDate;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Group positions at or beyond the end of children count as having zero children rather
        // than throwing.
        return (groupPosition >= children.size()) ?  0 : children.get(groupPosition).size();
    }

    @Override
    public RecordingsDataManager.UIRecItem getChild(int groupPosition, int childPosition) {
        // Returns null for a group position beyond children; a child position past the end of an
        // existing list still throws from ArrayList.get.
        return (groupPosition >= children.size())
                ? null
                : children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Swaps in new parallel lists and asks the list view to redraw; the two lists must stay
     * index-aligned as described for children.
     */
    public void changeListsAndNotifyDataSet(ArrayList<RecordingsDataManager.UIRecItem> groups, ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children) {
        this.groups = groups;
        this.children = children;
        this.notifyDataSetChanged();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.recordings_item, null);
        }

        ImageView treeArrow = (ImageView) view.findViewById(R.id.recordings_item_tree);
        TextView title = (TextView) view.findViewById(R.id.recordings_item_title);
        TextView dateTitle = (TextView) view.findViewById(R.id.recordings_item_date_title);
        TextView dateSubtitle = (TextView) view.findViewById(R.id.recordings_item_date_subtitle);
        TextView device = (TextView) view.findViewById(R.id.recordings_item_device_status);
        ImageView deviceIcon = (ImageView) view.findViewById(R.id.recordings_item_device);
        ImageView managementBtn = (ImageView) view.findViewById(R.id.recordings_item_management_btn);

        final RecordingsDataManager.UIRecItem schedule = getChild(groupPosition, childPosition);

        // Clears the translucent background that getGroupView sets, since a recycled view may have
        // been a group row.
        view.setBackgroundColor(0);

        // The last child of a group uses the end drawable and every other child uses the middle
        // one. For example, with three children, positions 0 and 1 get middle and position 2 gets
        // end.
        if (childPosition == (getChildrenCount(groupPosition)-1)) {
            treeArrow.setImageResource(getRecordingState(schedule).getEndResource());
        } else {
            treeArrow.setImageResource(getRecordingState(schedule).getMiddleResource());
        }

        // Enabled items show a delete button and disabled ones an add button, the same rule used
        // for standalone groups.
        if (schedule.isEnabled()) {
            managementBtn.setImageResource(R.drawable.cell_delete);
        } else {
            managementBtn.setImageResource(R.drawable.cell_add);
        }

        if (schedule.isNetworkDVR()) {
            deviceIcon.setImageResource(R.drawable.device_ndvr);
        } else {
            deviceIcon.setImageResource(R.drawable.device_scheduled);
        }

        // Child rows never show the date label, only the date itself.
        dateTitle.setVisibility(View.GONE);
        managementBtn.setVisibility(View.VISIBLE);
        device.setVisibility(View.VISIBLE);
        deviceIcon.setVisibility(View.VISIBLE);

        String titleText = schedule.getTitle();
        if (titleText != null) {
            title.setText(titleText);
        } else {
            title.setText(R.string.no_title);
        }

        String deviceTitle = schedule.getDeviceName();
        if (deviceTitle == null) {
            deviceTitle = ctx.getString(R.string.rec_schedule_on_unknown);
        }

        device.setText(deviceTitle);
        dateSubtitle.setText(getDateString(schedule));
        managementBtn.setTag(schedule);

        managementBtn.setOnClickListener(listener);

        // Child rows are always tagged with their item, as standalone groups are.
        view.setTag(schedule);
        return view;
    }

    /**
     * For an ExtendedRecTask, pending maps to SCHEDULED, recording to RECORDING, disabled to
     * DISABLED and INVALID to WARNING. For an ExtendedRecAsset, writable, full and ingested map to
     * DONE, while failed, done-failed and INVALID map to WARNING. Any other status of either type
     * gives DISABLED when the item is not enabled and WARNING otherwise, and any other item type
     * gives DEFAULT. For example, a task with an unlisted status and isEnabled false gives
     * DISABLED.
     */
    private RecordingStates getRecordingState(RecordingsDataManager.UIRecItem schedule) {
        RecordingStates state;
        if (schedule instanceof RecordingsDataManager.ExtendedRecTask) {
            if (RecordingsDataManager.ScheduleStatus.TASK_PENDING == schedule.getStatus()) {
                state = RecordingStates.SCHEDULED;
            } else if (RecordingsDataManager.ScheduleStatus.TASK_RECORDING == schedule.getStatus()) {
                state = RecordingStates.RECORDING;
            } else if (RecordingsDataManager.ScheduleStatus.TASK_DISABLED == schedule.getStatus()) {
                state = RecordingStates.DISABLED;
            } else if (RecordingsDataManager.ScheduleStatus.INVALID == schedule.getStatus()) {
                state = RecordingStates.WARNING;
            } else if (!schedule.isEnabled()) {
                state = RecordingStates.DISABLED;
            } else state = RecordingStates.WARNING;
        } else if (schedule instanceof RecordingsDataManager.ExtendedRecAsset) {
            if (RecordingsDataManager.ScheduleStatus.ASSET_WRITABLE == schedule.getStatus()) {
                state = RecordingStates.DONE;
            } else if (RecordingsDataManager.ScheduleStatus.ASSET_FULL == schedule.getStatus()) {
                state = RecordingStates.DONE;
            } else if (RecordingsDataManager.ScheduleStatus.ASSET_FAILED == schedule.getStatus()) {
                state = RecordingStates.WARNING;
            } else if (RecordingsDataManager.ScheduleStatus.ASSET_INGESTED == schedule.getStatus()) {
                state = RecordingStates.DONE;
            } else if (RecordingsDataManager.ScheduleStatus.ASSET_DONE_FAILED == schedule.getStatus()) {
                state = RecordingStates.WARNING;
            } else if (RecordingsDataManager.ScheduleStatus.INVALID == schedule.getStatus()) {
                state = RecordingStates.WARNING;
            } else if (!schedule.isEnabled()) {
                state = RecordingStates.DISABLED;
            } else state = RecordingStates.WARNING;
        } else state = RecordingStates.DEFAULT;
        return state;
    }
}
