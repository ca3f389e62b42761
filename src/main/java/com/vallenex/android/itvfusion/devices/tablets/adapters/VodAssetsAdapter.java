/*
 * Binds VOD items of any ItvCommonObject subtype to poster cells inflated from the layout passed
 * to the constructor. getView marks entries that cannot be played with a tint and asks
 * VodDataManager, when it exists, to load the poster. It shows the title text only for entries
 * without a thumbnail. Each cell is tagged with its entry and, under R.id.index, its position.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class VodAssetsAdapter<T extends ItvCommonObject> extends ArrayAdapter<T> {
    private static final String TAG = VodAssetsAdapter.class.getSimpleName();
    /**
     * Attached to each cell in getView only when it is not null.
     */
    private View.OnKeyListener listener;
    private int resId;

    public VodAssetsAdapter(Context context, int textViewResourceId, List<T> objects) {
        super(context, textViewResourceId, objects);
        this.resId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(resId, null);
            TextView tv = ((TextView) view.findViewById(R.id.assets_subcat_title));
            // The two-line title limit is applied only at inflation; recycled cells keep it.
            tv.setMaxLines(2);
        }

        final ImageView thumbnailView = ((ImageView) view.findViewById(R.id.assets_item_poster));
        // The poster view is hidden at the start of every bind, so a recycled cell does not keep
        // showing the previous entry's poster.
        thumbnailView.setVisibility(View.INVISIBLE);

        ItvCommonObject entry = getItem(position);
        final View tint = view.findViewById(R.id.assets_item_tint);
        boolean overlay = !entry.isTechnicallyPlayable();
        int visibility = View.GONE;

        // The tint appears only for entries that are not technically playable and not restricted.
        if (overlay && !(entry.isRestricted())) {
            visibility = View.VISIBLE;
        }

        tint.setVisibility(visibility);

        TextView title = ((TextView) view.findViewById(R.id.assets_subcat_title));
        // Poster loading is skipped while VodDataManager does not exist. Failures during loading
        // are logged, and binding continues with the title.
        if (VodDataManager.isInstantiated()) {
            try {
                VodDataManager.getInstance().putThumbnail(entry, (int) getContext().getResources().getDimension(R.dimen.poster_width), (int) getContext().getResources().getDimension(R.dimen.poster_height), (ImageView) view.findViewById(R.id.assets_item_poster));
            } catch (Resources.NotFoundException e) {
                ItvLog.w(TAG, e.toString());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        // Title text stands in for the poster only when the entry has no thumbnail; a null title
        // shows the restricted text.
        if (entry.getThumbnail() == null) {
            view.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);
            String titleText = entry.getTitle();
            if (titleText != null) {
                title.setText(titleText);
            } else {
                title.setText(R.string.restricted);
            }
        } else {
            view.findViewById(R.id.assets_subcat_title).setVisibility(View.GONE);
        }

        entry.isNotAllowedForPlayback();

        view.setTag(entry);
        // The position is stored under R.id.index next to the entry tag, so handlers on the cell
        // can read both.
        view.setTag(R.id.index, position);

        if (listener != null) {
            view.setOnKeyListener(listener);
        }

        return view;
    }
}
