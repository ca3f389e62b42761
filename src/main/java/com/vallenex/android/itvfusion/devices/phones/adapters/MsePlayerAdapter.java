/*
 * Binds ItvScreenDevice objects to rows that show only an icon and a name. New rows use the layout
 * passed to the constructor, and recycled rows are reused. Each row's tag holds its device, so a
 * click handler on the list can fetch it.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.stb.ItvScreenDevice;

import java.util.List;

public class MsePlayerAdapter extends ArrayAdapter<ItvScreenDevice>
{
	private int mResId;
	public MsePlayerAdapter(Context context, int textViewResourceId, List<ItvScreenDevice> objects)
	{
		super(context, textViewResourceId, objects);
		mResId = textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		View row = convertView;

		if (row == null)
		{
			// Passing a null parent means layout params from the layout's root element are not
			// applied.
			row = LayoutInflater.from(getContext()).inflate(mResId, null);
		}

		ItvScreenDevice screen = getItem(position);

		// Icon
		ImageView imageView = (ImageView) row.findViewById(R.id.itv_screen_icon);
		imageView.setImageResource(screen.getIconRes());

		// Name
		TextView nameView = (TextView) row.findViewById(R.id.itv_screen_name);
		nameView.setText(screen.getName());
		row.setTag(screen);

		return row;
	}
}
