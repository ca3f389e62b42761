/*
 * Binds recommended assets to poster tiles inflated from the layout id given at construction. For
 * each tile it sets a clipped star overlay when the item is rated, shows a text title only when
 * the item has no thumbnail, and passes the poster ImageView to VodDataManager for the thumbnail.
 * Each tile is tagged with its item and position. When the four-argument constructor supplied a
 * key listener, that listener is attached to every tile.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvRatedObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.util.List;

public class RecommendationsAssetsAdapter extends ArrayAdapter<ItvRatedObject> {
	
	private static final String TAG = RecommendationsAssetsAdapter.class.getSimpleName();
	private int resId;
    /**
     * Stays null with the three-argument constructor, and then no key listener is attached to
     * tiles.
     */
    private View.OnKeyListener listener;

	public RecommendationsAssetsAdapter(Context context, int textViewResourceId, List<ItvRatedObject> objects) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
	}
    
    public RecommendationsAssetsAdapter(Context context, int textViewResourceId, List<ItvRatedObject> objects, View.OnKeyListener listener) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
        this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Max lines is set only when a view is freshly inflated; recycled views keep the setting
		// they already have.
		if (convertView == null) {
			convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resId, null);
			ItvLog.d(TAG, "Received null view, inflating from resource");
			((TextView)convertView.findViewById(R.id.reco_assets_title)).setMaxLines(2);
		}
		
		// The poster starts hidden on each bind, so a recycled tile does not show the previous
		// item's image.
		convertView.findViewById(R.id.reco_assets_item_poster).setVisibility(View.INVISIBLE);
		
		/*
		 * Set rating stars.
		 */
		if (getItem(position).isRated()) {
			convertView.findViewById(R.id.reco_assets_item_stars).setVisibility(View.VISIBLE);
			// Layer 1 of the star LayerDrawable must be a ClipDrawable, and its level controls how
			// much of the star strip is visible.
			ClipDrawable starDrawable = ((ClipDrawable) ((LayerDrawable)((ImageView)convertView.findViewById(R.id.reco_assets_item_stars)).getDrawable()).getDrawable(1));
			starDrawable.setLevel(getCalculatedRating(getItem(position)));
		} else {
			convertView.findViewById(R.id.reco_assets_item_stars).setVisibility(View.INVISIBLE);
		}
		
		convertView.findViewById(R.id.reco_assets_item_poster).setVisibility(View.INVISIBLE);
		TextView vTitle = (TextView)convertView.findViewById(R.id.reco_assets_title);
		// The title text stands in for a missing thumbnail. A null title falls back to the
		// restricted string.
		if (getItem(position).getThumbnail() == null) {
			vTitle.setVisibility(View.VISIBLE);
			String title = getItem(position).getTitle();
			if (title != null) {
				vTitle.setText(title);
			} else {
				vTitle.setText(R.string.restricted);
			}
		} else {
			vTitle.setVisibility(View.INVISIBLE);
		}
		
		ItvLog.d(TAG, "" + getItem(position).getTitle());
		// Poster loading is skipped when the manager is not instantiated. Lookup failures are
		// logged, so the tile still renders with its title and stars.
		if (VodDataManager.isInstantiated()) {		
			try {
				VodDataManager.getInstance().putThumbnail(getItem(position), 
						(int)getContext().getResources().getDimension(R.dimen.poster_width),
						(int)getContext().getResources().getDimension(R.dimen.poster_height),
						(ImageView) convertView.findViewById(R.id.reco_assets_item_poster));
			} catch (Resources.NotFoundException e) {
				ItvLog.w(TAG, e.toString());
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		convertView.setTag(getItem(position));
		// The position is stored under R.id.index next to the item tag, so key handling can tell
		// which tile a view belongs to.
		convertView.setTag(R.id.index, Integer.valueOf(position));
		
        
        // The listener is only ever added, never removed, so a recycled view keeps any listener it
        // already had.
        if(listener != null)
            convertView.setOnKeyListener(listener);
		return convertView;
	}
	
	/**
	 * Calculates rating to levels in order star level to correspond to asset rating. The rating levels
	 * should be between 0 and 10000, whereas there could be 1 - 5 stars.
	 * @param asset {@link ItvRatedObject}
	 */
	private int getCalculatedRating(ItvRatedObject asset) {
		// The rating is doubled and rounded up, then scaled by 1000 to fit ClipDrawable's 0–10000
		// level range. For example, 3.4 becomes 6.8, then 7, then level 7000, and 5 gives the full
		// 10000.
		double tempRating = asset.getRating() * 2;
		int rating = (int) Math.ceil(tempRating);
		return rating * 1000;
	}

}
