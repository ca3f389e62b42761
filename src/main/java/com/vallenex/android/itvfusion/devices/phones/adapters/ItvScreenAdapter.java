/*
 * Binds a list of ItvScreenDevice objects to rows that show an icon, a name and a pull button, and
 * turns a tap on that button into a pull command sent through the StbManager singleton. Both the
 * row and the button carry the device as their tag. onClick reads the device back from the button,
 * so the tag must be set every time a row is bound.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.stb.ItvScreenDevice;

import java.util.List;

public class ItvScreenAdapter extends ArrayAdapter<ItvScreenDevice> implements View.OnClickListener
{

	int resId;

	public ItvScreenAdapter(Context context, int textViewResourceId, List<ItvScreenDevice> objects) 
	{
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		View row = convertView;

		if (row == null)
		{
			row = LayoutInflater.from(getContext()).inflate(resId, null);
		}

		ItvScreenDevice screen = getItem(position);

		// Icon
		ImageView imageView = (ImageView) row.findViewById(R.id.itv_screen_icon);
		imageView.setImageResource(screen.getIconRes());
		
		// Name
		TextView nameView = (TextView) row.findViewById(R.id.itv_screen_name);
		nameView.setText(screen.getName());
		
		// Btns
		View pullBnt = row.findViewById(R.id.itv_screen_pull);
		if (screen.hasCapability(ItvScreenDevice.ItvScreenCapability.PULL))
		{
			pullBnt.setVisibility(View.VISIBLE);
			// The adapter itself is the listener, so taps from every row arrive at onClick below.
			pullBnt.setOnClickListener(this);
		}
		else
		{
			// INVISIBLE keeps the button's space in the layout. The listener is cleared because a
			// recycled row may still hold it from a device that supports pull.
			pullBnt.setVisibility(View.INVISIBLE);
			pullBnt.setOnClickListener(null);
		}
		
		row.findViewById(R.id.itv_screen_pull).setTag(screen);

		row.setTag(screen);

		return row;
	}

	@Override
	public void onClick(View v) 
	{
		ItvScreenDevice stb = (ItvScreenDevice)v.getTag();
		StbManager.getInstance().sendPullCommand(stb);
	}

}
