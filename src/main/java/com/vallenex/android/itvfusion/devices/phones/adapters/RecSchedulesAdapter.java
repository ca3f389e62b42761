/*
 * Renders recording schedules as a tree laid out in a flat list. Stand-alone and master tasks get
 * a header row with title and device, while the sub-tasks after a master show a connector, their
 * date and their time range. Whole rows are disabled, so only each row's add/remove button reacts,
 * passing the tapped task to the listener as the button's tag. The list order alone defines the
 * tree.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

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
	 * Handler for each row's add/remove button. If setOnClickListener has not been called, buttons
	 * get a null listener, and rows bound before the call keep their old one until they are
	 * rebound.
	 */
	private View.OnClickListener mListener;
	
	public RecSchedulesAdapter(Context context, int textViewResourceId,
			List<RecordingsDataManager.ExtendedRecTask> objects) {
		super(context, textViewResourceId, objects);
	}

	public void setOnClickListener(View.OnClickListener listener)
	{
		mListener = listener;
	}
	
	@Override
	public boolean isEnabled(int position) 
	{
		// Returning false for every position stops the list from treating whole rows as clickable,
		// which leaves only the button.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		View row = convertView;

		if (row == null)
		{
			row = LayoutInflater.from(getContext()).inflate(R.layout.rec_schedule_item, null);
		}

		RecordingsDataManager.ExtendedRecTask recItem = getItem(position);
		
		ImageView buttonView = (ImageView) row.findViewById(R.id.rec_schedule_item_button);
		
		if (recItem.isForcedToSingle()) 
		{
			// Single stand alone task

			String name = recItem.getTitle();
			if (name != null && !name.equals(""))
				((TextView)row.findViewById(R.id.rec_schedule_item_name)).setText(name);
			else
				((TextView)row.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
			
			String deviceName = recItem.getDeviceName();
			long start =  recItem.getStartDateTime();
			// Duration is in seconds, and multiplying by 1000L gives milliseconds in long
			// arithmetic. For example, start 0 with duration 5400 gives an end of 5,400,000 ms, 90
			// minutes later.
			long end = recItem.getStartDateTime() + (recItem.getDuration()*1000L);
			String time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start)) + " - " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));
			// Without a device name, the time range is dropped as well and only the unknown-device
			// text is shown.
			if (deviceName != null)
				deviceName = getContext().getString(R.string.rec_schedule_on) + " " + deviceName + ", " + time;
			else
				deviceName = getContext().getString(R.string.rec_schedule_on_unknown);
				
			((TextView)row.findViewById(R.id.rec_schedule_item_time)).setText(deviceName);
			
			if (recItem.isEnabled())
			{
				buttonView.setImageResource(R.drawable.remove_item);
				((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);
			}
			else
			{
				buttonView.setImageResource(R.drawable.add_item);
				((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_disabled);
			}
			
			row.setBackgroundResource(R.drawable.rec_schedule_master_bg);
		}
		else if (recItem.isMasterTask()) 
		{
			// Master task
			
			if (recItem.isSeriesTask())
			{
				((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_ser);	
			}
			else
			{
				((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec);	
			}
			
			if (recItem.isForcedToSingle() && !recItem.isEnabled())
			{
				buttonView.setImageResource(R.drawable.add_item);
			}
			else
			{
				buttonView.setImageResource(R.drawable.remove_item);	
			}
			
			String name = recItem.getTitle();
			if (name != null && !name.equals(""))
				((TextView)row.findViewById(R.id.rec_schedule_item_name)).setText(name);
			else
				((TextView)row.findViewById(R.id.rec_schedule_item_name)).setText(R.string.no_title);
			
			String deviceName = recItem.getDeviceName();
			if (deviceName != null)
				deviceName = getContext().getString(R.string.rec_schedule_on) + " " + deviceName;
			else
				deviceName = getContext().getString(R.string.rec_schedule_on_unknown);
			
			((TextView)row.findViewById(R.id.rec_schedule_item_time)).setText(deviceName);
			
			row.setBackgroundResource(R.drawable.rec_schedule_master_bg);
		}
		else // Sub task
		{					
			// Populate indicators
			if (position == getCount()-1 || getItem(position+1).isMasterTask())
			{
				// This branch runs when the sub-task ends the list or the next item is a master
				// task. For example, with [master, sub, sub, master], position 2 gets the end
				// connector and position 1 the middle one.
				if (recItem.isEnabled())
					((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist);
				else
					((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_endlist_disabled);
			}
			else
			{
				if (recItem.isEnabled())
					((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem);
				else
					((ImageView)row.findViewById(R.id.rec_schedule_item_tree)).setImageResource(R.drawable.rec_subitem_disabled);
			}
			
			// Populate icons
			if (recItem.isEnabled())
				buttonView.setImageResource(R.drawable.remove_subitem);
			else 
				buttonView.setImageResource(R.drawable.add_subitem);
				
			((TextView)row.findViewById(R.id.rec_schedule_item_name)).setText(getEventDate(recItem));

			((TextView)row.findViewById(R.id.rec_schedule_item_time)).setText(getEventDuration(recItem));

			// The indicator of current task
			if (recItem.isCurrentTask())
			{
				row.setBackgroundResource(R.drawable.rec_schedule_current_bg);
			}
			else
			{
				// Clears any background a recycled row carries from a master row or the current
				// task.
				row.setBackgroundDrawable(null);
			}
		}

		// The tag is how the listener learns which task was tapped. It is set on every bind
		// because rows are recycled.
		buttonView.setTag(recItem);
		buttonView.setOnClickListener(mListener);
		
		return row;
	}

	
	/**
	 * Shows only the start date, in the locale's medium style, after the event-on label.
	 */
	private String getEventDate(RecordingsDataManager.RecTask task) {
		long start =  task.getStartDateTime();
		return getContext().getString(R.string.rec_schedule_event_on) + " " + SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(new Date(start));
	}
	
	/**
	 * The end is start plus duration seconds converted to milliseconds. Both ends are formatted as
	 * short times only, so the date part is not shown.
	 */
	private String getEventDuration(RecordingsDataManager.RecTask task) {
		long start =  task.getStartDateTime();
		int offset = task.getDuration();
		long end = start + (offset*1000L);
		return getContext().getString(R.string.rec_schedule_duration) + " " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(start)) + " - " + SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(end));
	}
}
