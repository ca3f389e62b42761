/*
 * Feeds an expandable list of recordings, where children.get(i) holds the assets or tasks under
 * group i. A group with no children is drawn as a stand-alone recording with device, channel,
 * state icon and action button. A group with children shows only its title, an expand arrow and a
 * date labeled by the kind of its last child. getRecordingState maps class and status to the
 * icons. One shared listener receives taps on tree icons, tagged with the group position, and on
 * action buttons, tagged with the item.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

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

public class RecordingsAdapter extends BaseExpandableListAdapter {

	private final LayoutInflater inflater;
	private final Context ctx;

	private final View.OnClickListener listener;
	private ArrayList<RecordingsDataManager.UIRecItem> groups;
	/**
	 * Indexed in parallel with groups. The list may be shorter than groups, and groups past its
	 * end count as having no children.
	 */
	private ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children;

	public RecordingsAdapter(Context ctx,
							 ArrayList<RecordingsDataManager.UIRecItem> groups,
							 ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children,
							 View.OnClickListener listener) {
		this.ctx = ctx;
		this.groups = groups;
		this.children = children;
		this.listener = listener;
		inflater = LayoutInflater.from(ctx);
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// Having no children is what makes a group a stand-alone item. getChildrenCount returns 0
		// for groups beyond the children list.
		final boolean isForcedToSingle = (getChildrenCount(groupPosition)) == 0;

		View row = convertView;
		if (null == row) {
			row = inflater.inflate(R.layout.recordings_item, null);
		}

		ImageView mTreeImage = row.findViewById(R.id.recordings_item_tree);
		TextView mTitleText = row.findViewById(R.id.recordings_item_title);
		TextView mSubtitleText = row.findViewById(R.id.recordings_item_date_subtitle);
		TextView mChannelNameText = row.findViewById(R.id.recordings_item_channel);
		TextView mStatusText = row.findViewById(R.id.recordings_item_device_status);
		ImageView mDeviceImage = row.findViewById(R.id.recordings_item_device);
		ImageView mActionImage = row.findViewById(R.id.recordings_item_management_btn);

		RecordingsDataManager.UIRecItem recItem = getGroup(groupPosition);

		// An alpha of 100 out of 255 gives a translucent black behind every group row.
		row.setBackgroundColor(Color.argb(100, 0, 0, 0));

		if(isForcedToSingle) {

			// Visibility is set in both directions because a recycled row may have had these views
			// hidden as a group header.
			mActionImage.setVisibility(View.VISIBLE);
			mStatusText.setVisibility(View.VISIBLE);
			mDeviceImage.setVisibility(View.VISIBLE);

			// Single stand alone task
			String title = recItem.getTitle();
			if (title != null)
				mTitleText.setText(title);
			else
				mTitleText.setText(R.string.no_title);

			String deviceName = recItem.getDeviceName();

			if (deviceName == null) {
				deviceName = ctx.getString(R.string.rec_schedule_on_unknown);
			}

			mStatusText.setText(deviceName);

			if (recItem.isEnabled()) {
				mActionImage.setImageResource(R.drawable.cell_delete);
			} else {
				mActionImage.setImageResource(R.drawable.cell_add);
			}

			mTreeImage.setImageResource(getRecordingState(recItem).getSingleResource());

			if(recItem.isNetworkDVR()) {
				mDeviceImage.setImageResource(R.drawable.device_ndvr);
			} else {
				mDeviceImage.setImageResource(R.drawable.device_scheduled);
			}

			mSubtitleText.setText(getDateString(recItem));
			mChannelNameText.setText(recItem.getChannelName());

		} else {
			if (isExpanded) {
				mTreeImage.setImageResource(R.drawable.cell_group_expanded);
			} else {
				mTreeImage.setImageResource(R.drawable.cell_group_collapsed);
			}

			// The last child decides the subtitle
			ArrayList<RecordingsDataManager.UIRecItem> childrenList = children.get(groupPosition);
			// isForcedToSingle is false here, so this list has at least one item. Its last entry
			// picks the label, while the date shown is the group's own start time.
			RecordingsDataManager.UIRecItem childItem = childrenList.get(childrenList.size() - 1);

			if(childItem instanceof RecordingsDataManager.ExtendedRecAsset) {
				mSubtitleText.setText(R.string.last_recorded_on);
				mChannelNameText.setText(getDateString(recItem));
			} else if (childItem instanceof RecordingsDataManager.ExtendedRecTask) {
				mSubtitleText.setText(R.string.last_scheduled_on);
				mChannelNameText.setText(getDateString(recItem));
			}

			// GONE removes these views from the layout, leaving the header with tree icon, title,
			// label and date.
			mActionImage.setVisibility(View.GONE);
			mStatusText.setVisibility(View.GONE);
			mDeviceImage.setVisibility(View.GONE);

			String title = recItem.getTitle();
			if (title != null)
				mTitleText.setText(title);
			else
				mTitleText.setText(R.string.no_title);
		}

		// The tree icon carries the group position so the shared listener can tell which group was
		// tapped. The action button carries the item itself.
		mTreeImage.setTag(groupPosition);
		mActionImage.setTag(recItem);
		mTreeImage.setOnClickListener(listener);
		mActionImage.setOnClickListener(listener);

		// A row tag marks the row as an item for row-click handling. Headers get null so that a
		// tag left on a recycled row is cleared.
		if(isForcedToSingle) {
			row.setTag(recItem);
		} else {
			row.setTag(null); //do not handle clicks
		}

		return row;
	}

	private String getDateString(RecordingsDataManager.UIRecItem item) {
		// Joins the default-style date, the at string and the short time of the same start
		// instant, separated by spaces.
		String date = SimpleDateFormat.getDateInstance(SimpleDateFormat.DEFAULT).format(new Date(item.getStartDateTime()));
		String time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(item.getStartDateTime()));
		String at = ctx.getString(R.string.at);

		StringBuilder strDate = new StringBuilder();
		strDate.append(date).append(" ").append(at).append(" ").append(time);
		return strDate.toString();
	}

	/**
	 * Both lists are replaced before notifying, so groups and children never get out of step for
	 * the list.
	 */
	public void changeListsAndNotifyDataSet(ArrayList<RecordingsDataManager.UIRecItem> groups, ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> children) {
		this.groups = groups;
		this.children = children;
		notifyDataSetChanged();
	}

	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		View row = convertView;
		if (null == row) {
			row = inflater.inflate(R.layout.recordings_item, null);
		}

		ImageView mTreeImage = row.findViewById(R.id.recordings_item_tree);
		TextView mTitleText = row.findViewById(R.id.recordings_item_title);
		TextView mSubtitleText = row.findViewById(R.id.recordings_item_date_subtitle);
		TextView mChannelNameText = row.findViewById(R.id.recordings_item_channel);
		TextView mStatusText = row.findViewById(R.id.recordings_item_device_status);
		ImageView mDeviceImage = row.findViewById(R.id.recordings_item_device);
		ImageView mActionImage = row.findViewById(R.id.recordings_item_management_btn);

		RecordingsDataManager.UIRecItem recItem = getChild(groupPosition, childPosition);

		// Color.alpha(0) evaluates to 0, which is fully transparent and clears the group
		// background a recycled row may carry.
		row.setBackgroundColor(Color.alpha(0));

		// The last child gets the end connector. For example, with 3 children, position 2 uses
		// getEndResource while positions 0 and 1 use getMiddleResource.
		if(childPosition == getChildrenCount(groupPosition) - 1) {
			mTreeImage.setImageResource(getRecordingState(recItem).getEndResource());
		} else {
			mTreeImage.setImageResource(getRecordingState(recItem).getMiddleResource());
		}

		if (recItem.isEnabled()) {
			mActionImage.setImageResource(R.drawable.cell_delete);
		} else {
			mActionImage.setImageResource(R.drawable.cell_add);
		}

		if(recItem.isNetworkDVR()) {
			mDeviceImage.setImageResource(R.drawable.device_ndvr);
		} else {
			mDeviceImage.setImageResource(R.drawable.device_scheduled);
		}

		mActionImage.setVisibility(View.VISIBLE);
		mStatusText.setVisibility(View.VISIBLE);
		mDeviceImage.setVisibility(View.VISIBLE);

		String title = recItem.getTitle();
		if (title != null)
			mTitleText.setText(title);
		else
			mTitleText.setText(R.string.no_title);

		String deviceName = recItem.getDeviceName();

		if (deviceName == null) {
			deviceName = ctx.getString(R.string.rec_schedule_on_unknown);
		}

		mStatusText.setText(deviceName);
		mSubtitleText.setText(getDateString(recItem));
		mChannelNameText.setText(recItem.getChannelName());

		mActionImage.setTag(recItem);

		mActionImage.setOnClickListener(listener);

		row.setTag(recItem);
		return row;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are selectable so the list reports child clicks. The row tag holds the item
		// that was clicked.
		return true;
	}

	/**
	 * Each state holds three drawables in constructor order: the middle tree connector, the end
	 * connector for a last child, and the icon for a stand-alone row.
	 */
	enum RecordingStates {
		DONE(R.drawable.cell_tree_done, R.drawable.cell_end_tree_done, R.drawable.cell_done),
		RECORDING(R.drawable.cell_tree_recording, R.drawable.cell_end_tree_recording, R.drawable.cell_recording),
		SCHEDULED(R.drawable.cell_tree_scheduled, R.drawable.cell_end_tree_scheduled, R.drawable.cell_scheduled),
		DISABLED(R.drawable.cell_tree_disabled, R.drawable.cell_end_tree_disabled, R.drawable.cell_disabled),
		WARNING(R.drawable.cell_tree_warning, R.drawable.cell_end_tree_warning, R.drawable.cell_warning),
		DEFAULT(R.drawable.cell_empty, R.drawable.cell_empty, R.drawable.cell_empty);

		int middleResource;
		int endResource;
		int singleResource;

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
	 * Chooses by the item's class first, then by its status. For example, a task with TASK_PENDING
	 * gives SCHEDULED and an asset with ASSET_FULL gives DONE. Any other status falls back to
	 * DISABLED when the item is disabled, otherwise WARNING. Items of neither class get DEFAULT,
	 * whose three icons are all cell_empty.
	 */
	private RecordingStates getRecordingState(RecordingsDataManager.UIRecItem recItem) {
		RecordingStates recState;

		if(recItem instanceof RecordingsDataManager.ExtendedRecTask) {
			if(RecordingsDataManager.ScheduleStatus.TASK_PENDING == recItem.getStatus()) {
				recState = RecordingStates.SCHEDULED;
			} else if(RecordingsDataManager.ScheduleStatus.TASK_RECORDING == recItem.getStatus()) {
				recState = RecordingStates.RECORDING;
			} else if (RecordingsDataManager.ScheduleStatus.TASK_DISABLED == recItem.getStatus()) {
				recState = RecordingStates.DISABLED;
			} else if (RecordingsDataManager.ScheduleStatus.INVALID == recItem.getStatus()) {
				recState = RecordingStates.WARNING;
			} else {
				if(!recItem.isEnabled()) {
					recState = RecordingStates.DISABLED;
				} else {
					//apply warning icon by default for this state
					recState = RecordingStates.WARNING;
				}
			}
		} else if(recItem instanceof RecordingsDataManager.ExtendedRecAsset) {
			if(RecordingsDataManager.ScheduleStatus.ASSET_WRITABLE == recItem.getStatus()) {
				recState = RecordingStates.DONE;
			} else if(RecordingsDataManager.ScheduleStatus.ASSET_FULL == recItem.getStatus()) {
				recState = RecordingStates.DONE;
			} else if(RecordingsDataManager.ScheduleStatus.ASSET_FAILED == recItem.getStatus()) {
				recState = RecordingStates.WARNING;
			} else  if(RecordingsDataManager.ScheduleStatus.ASSET_INGESTED == recItem.getStatus()) {
				recState = RecordingStates.DONE;
			} else if(RecordingsDataManager.ScheduleStatus.ASSET_DONE_FAILED == recItem.getStatus()) {
				recState = RecordingStates.WARNING;
			} else if(RecordingsDataManager.ScheduleStatus.INVALID == recItem.getStatus()) {
				recState = RecordingStates.WARNING;
			} else {
				if(!recItem.isEnabled()) {
					recState = RecordingStates.DISABLED;
				} else {
					//apply warning icon by default for this state
					recState = RecordingStates.WARNING;
				}
			}
		} else {
			recState = RecordingStates.DEFAULT;
		}

		return recState;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Groups past the end of children report 0 instead of throwing, which makes them
		// stand-alone rows.
		return groupPosition >= children.size() ? 0 : children.get(groupPosition).size();
	}

	@Override
	public RecordingsDataManager.UIRecItem getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public RecordingsDataManager.UIRecItem getChild(int groupPosition, int childPosition) {
		// Returns null rather than throwing for groups past the end of the children list.
		return groupPosition >= children.size() ? null : children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0, in line with hasStableIds returning false, so ids cannot
		// identify rows.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
