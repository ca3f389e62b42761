/*
 * Renders recording schedules as a two-level tree: master or forced-to-single tasks are header
 * rows, and the tasks that follow a master are its child events. For a child row, the tree
 * connector depends on the next item, so list order must keep each master's children directly
 * after it. Rows are disabled, and the row's add/remove button is the only click target. Each
 * button is tagged with its task and wired to the listener set through setOnClickListener.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.itvfusion.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecSchedulesAdapter extends ArrayAdapter<RecordingsDataManager.ExtendedRecTask> {
	/**
	 * Null until setOnClickListener is called; it is then attached to the add/remove button of
	 * every row bound afterwards.
	 */
	private View.OnClickListener mListener;
	
	public RecSchedulesAdapter(Context context, int textViewResourceId,
			List<RecordingsDataManager.ExtendedRecTask> objects) {
		super(context, textViewResourceId, objects);
	}
        
    public void setOnClickListener(View.OnClickListener listener){
        mListener = listener;
    }

	/**
	 * Returning false for every position makes rows neither selectable nor clickable, so taps
	 * reach only the button inside the row.
	 */
	@Override
	public boolean isEnabled(int position) {
        return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(R.layout.rec_schedule_item, null);
		}
		
		RecordingsDataManager.ExtendedRecTask extRecTask = getItem(position);
		ImageView addButton = (ImageView)view.findViewById(R.id.rec_schedule_item_button);
		
		// A forced-to-single task is checked first, so it gets the single-task layout even if it
		// is also a master task.
		if (extRecTask.isForcedToSingle()) {
			String title = extRecTask.getTitle();
			// Both a null and an empty title fall back to the no_title string.
			if (title == null || title.equals("")) {
				((TextView)view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
			} else {
				((TextView)view.findViewById(R.id.rec_schedule_item_name)).setText(title);
			}
			String device = extRecTask.getDeviceName();
			long start = extRecTask.getStartDateTime();
			// Duration is in seconds, and the 1000L keeps the product in long arithmetic. For
			// example, a start of 1,000,000 ms and a duration of 3600 give a stop 3,600,000 ms
			// later.
			long stop = extRecTask.getStartDateTime() + extRecTask.getDuration() * 1000L;
			String timeStr = java.text.SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start)) + " - "
					+ java.text.SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(stop)); 
			// With a known device the line reads "on <device>, <start> - <stop>"; with an unknown
			// device only the fallback string is shown, without times.
			if (device != null) {
				device = getContext().getString(R.string.rec_schedule_on) + " " + device + ", " + timeStr;
			} else {
				device = getContext().getString(R.string.rec_schedule_on_unknown);
			}
			((TextView)view.findViewById(R.id.rec_schedule_item_time)).setText(device);
			// An enabled task offers removal and shows the active record icon; a disabled one
			// offers adding back and shows the dimmed icon.
			if (extRecTask.isEnabled()) {
				addButton.setImageResource(R.drawable.remove_item);
				((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
			} else {
				addButton.setImageResource(R.drawable.add_item);
				((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
			}
			view.setBackgroundResource(R.drawable.rec_schedule_master_bg);
		} else if (extRecTask.isMasterTask()) {
			// Series masters get a distinct tree icon from single-recording masters.
			if (extRecTask.isSeriesTask()) {
				((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);
			} else {
				((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
			}
			
			if (extRecTask.isForcedToSingle() && !extRecTask.isEnabled()) {
				addButton.setImageResource(R.drawable.add_item);
			} else {
				addButton.setImageResource(R.drawable.remove_item);
			}
			
			String title = extRecTask.getTitle();
			if (title == null || title.equals("")) {
				((TextView)view.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
			} else {
				((TextView)view.findViewById(R.id.rec_schedule_item_name)).setText(title);
			}
			
			
			// Master rows show only the device, not a time range; the times appear on the child
			// rows below.
			String device = extRecTask.getDeviceName();
			if (device != null) {
				device = getContext().getString(R.string.rec_schedule_on) + " " + device;
			} else {
				device = getContext().getString(R.string.rec_schedule_on_unknown);
			}
			((TextView)view.findViewById(R.id.rec_schedule_item_time)).setText(device);
			view.setBackgroundResource(R.drawable.rec_schedule_master_bg);
		} else {
			// A child is the last of its group when it is the final list item or the next item is
			// a master; the short-circuit stops getItem(position + 1) from reading past the end.
			if (position == getCount() - 1 || getItem(position + 1).isMasterTask() ) {
				if (extRecTask.isEnabled()) {
					((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
				} else {
					((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist_disabled);
				}
			} else {
				if (extRecTask.isEnabled()) {
					((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem);
				} else {
					((ImageView)view.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_disabled);
				}
			}
			// Child rows use the subitem variants of the add and remove icons.
			if (extRecTask.isEnabled()) {
				addButton.setImageResource(R.drawable.remove_subitem);
			} else {
				addButton.setImageResource(R.drawable.add_subitem);
			}

			((TextView)view.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(extRecTask));
			((TextView)view.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(extRecTask));
			// The background is cleared explicitly because a recycled view may still carry a
			// master or current-task background.
			if (extRecTask.isCurrentTask()) {
				view.setBackgroundResource(R.drawable.rec_schedule_current_bg);
			} else {
				view.setBackgroundDrawable(null);
			}
		}
		// The tag lets the shared click listener find the task behind the button that was pressed.
		addButton.setTag(extRecTask);
        addButton.setOnClickListener(mListener);
		
		return view;
	}
	
	/**
	 * Gives the event day as the prefix string plus the start date in the locale's medium date
	 * format.
	 */
	private String getEventDate(RecordingsDataManager.RecTask recTask) {
		long start = recTask.getStartDateTime();
		return getContext().getString(R.string.rec_schedule_event_on) + " "
				+ java.text.SimpleDateFormat.getDateInstance(java.text.SimpleDateFormat.MEDIUM).format(new Date(start));
	}
	
	/**
	 * Gives the start and stop times in the locale's short time format, computing the stop from
	 * the duration in seconds as in the single-task rows.
	 */
	private String getEventDuration(RecordingsDataManager.RecTask recTask) {
		long start = recTask.getStartDateTime();
		int duration = recTask.getDuration();
		long stop = start + duration * 1000L;
		return getContext().getString(R.string.rec_schedule_duration) + " " 
				+ java.text.SimpleDateFormat.getTimeInstance(java.text.SimpleDateFormat.SHORT).format(new Date(start))
			+ " - " + java.text.SimpleDateFormat.getTimeInstance(java.text.SimpleDateFormat.SHORT).format(new Date(stop)); 
	}
}
