/*
 * Renders each screen device as a list row showing its icon and name, with the highlighted icon
 * for whichever device was last passed to setCurrentPushDevice. Calling that setter stores the
 * device and asks the list to redraw, so every visible row is re-bound through getView against the
 * new choice.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> {
	private static final String TAG = ItvScreenAdapter.class.getSimpleName();
	
	private int resId;
	/**
	 * Null means no device is highlighted; it is compared with equals against each row's item in
	 * getView.
	 */
	private ItvScreenDevice currentPushDevice;

	public ItvScreenAdapter(Context context, int textViewResourceId,
			List<ItvScreenDevice> objects) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
	}
	
	/**
	 * Passing null clears the highlight; notifyDataSetChanged makes the list rebind the visible
	 * rows so the icons change at once.
	 */
	public void setCurrentPushDevice(ItvScreenDevice current) {
		this.currentPushDevice = current;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItvScreenDevice itvDevice = getItem(position);
		ItvLog.d(TAG, "Getting view for " + itvDevice.getName());
		// A recycled row is reused as is; both the icon and the name are set on every call, so no
		// stale content survives reuse.
		if (convertView == null) {
			convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
		}
		if (currentPushDevice != null && itvDevice.equals(currentPushDevice)) {
			((ImageView)convertView.findViewById(R.id.itv_screen_icon)).setImageResource(itvDevice.getHighlightedIconRes());
		} else {
			((ImageView)convertView.findViewById(R.id.itv_screen_icon)).setImageResource(itvDevice.getIconRes());
		}
		((TextView)convertView.findViewById(R.id.itv_screen_name)).setText(itvDevice.getName());
		// The row carries its device as a tag, so a click handler can recover the item from the
		// view.
		convertView.setTag(itvDevice);
		return convertView;
	}
	
}
