/*
 * Supplies the rows of a category drop-down. Each row is the TextView inflated from the resource
 * passed in, showing an ItvCommonObject's title. The row whose position matches the stored
 * selection is drawn bold white, and every other row half-transparent white. setSelection only
 * changes the stored index, so rows already on screen keep their style until the list asks for
 * them again.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vallenex.android.dataobjects.ItvCommonObject;

/**
 * Drop down category selector adapter for vod-grid view
 *
 */
public class VodCategoriesAdapter extends ArrayAdapter<ItvCommonObject> {

    /**
     * Layout inflated for each row; its root must be a TextView, because getView casts the row
     * view directly.
     */
    private int resId;
    private int selected;

    public VodCategoriesAdapter(Context context, int textViewResourceId,
                                ItvCommonObject[] objects, int selected) {
        super(context, textViewResourceId, objects);
        this.resId = textViewResourceId;
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(resId, null);
        }

        ((TextView) v).setText(getItem(position).getTitle());

        // Example: with selected = 2, row 2 gets bold white and rows 0, 1 and 3 get 0x80FFFFFF,
        // which is white at about half alpha.
        if (position == selected) {
            ((TextView) v).setTypeface(Typeface.DEFAULT_BOLD);
            ((TextView) v).setTextColor(Color.WHITE);
        } else {
            ((TextView) v).setTypeface(Typeface.DEFAULT);
            ((TextView) v).setTextColor(0x80FFFFFF);
        }
        // The tag holds the item itself, so code that has only the row view can get the object
        // back.
        v.setTag(getItem(position));
        return v;
    }

    /**
     * Updates selected item inside category selection
     *
     * @param i position of the selected item
     */
    public void setSelection(int i) {
        selected = i;
    }

}
