/*
 * Binds the rows of a phone VOD browsing list for any ItvCommonObject subtype, inflating the
 * layout id given at construction. The constructors compute the poster and category icon layout
 * params once. getView first resets the parts of a recycled row that earlier binds may have
 * changed: background, poster visibility and size, and stars. It then uses one of three
 * presentations: a root category or recommendation row with optional branding colour and icon, the
 * recommendations root row, or an ordinary asset row with description, tint and thumbnail. Row
 * height is wrap-content for these root rows and for categories without a thumbnail, and a fixed
 * list height otherwise.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.RecommendationsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvRatedObject;
import com.vallenex.android.itvfusion.R;

import java.util.List;

public class VodListAdapter<T extends ItvCommonObject> extends ArrayAdapter<T> {

	/**
	 * The id is stored because getView inflates it directly instead of relying on ArrayAdapter's
	 * own view creation.
	 */
	private int layoutResId;
	private RelativeLayout.LayoutParams mPosterParams;
	private RelativeLayout.LayoutParams mCategoryIconParams;

	public VodListAdapter(Context context, int resourceId, T[] objects) {
		super(context, resourceId, objects);
		layoutResId = resourceId;
		createPosterLayoutParams(context);
	}

	public VodListAdapter(Context context, int resourceId, List<T> objects) {
		super(context, resourceId, objects);
		layoutResId = resourceId;
		createPosterLayoutParams(context);
	}

	private void createPosterLayoutParams(Context context) {
		// getDimension returns a float that the cast truncates, whereas the putThumbnail call
		// below uses getDimensionPixelSize, which rounds, so the two sizes can differ by one pixel
		// (90.6 gives 90 here and 91 there).
		int posterWidth = (int) context.getResources().getDimension(R.dimen.poster_list_width);
		int posterHeight = (int) context.getResources().getDimension(R.dimen.poster_list_height);
		int iconSize = (int) context.getResources().getDimension(R.dimen.category_icon_size);
		mPosterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
		mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mCategoryIconParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
		mCategoryIconParams.addRule(RelativeLayout.CENTER_VERTICAL);
	}

	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = convertView;
		if (retView == null) {
			retView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);
		}

		T asset = getItem(position);
		// A category without a thumbnail wraps its content, and anything else gets the fixed
		// asset_list_height; the root branches below override this to wrap content again.
		if (asset.getType() == ItvObjectType.CATEGORY && asset.getThumbnail() == null) {
			//category list
			retView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		} else {
			//asset list row
			retView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelOffset(R.dimen.asset_list_height)));
		}
		String assetTitle = asset.getTitle();
		// A null title is shown as the restricted string.
		if (assetTitle == null) {
			assetTitle = getContext().getString(R.string.restricted);
		}
		((TextView) retView.findViewById(R.id.vod_phone_asset_title)).setText(assetTitle);
		// setBackground exists only from API 16, and clearing the background removes any branding
		// colour left from a previous bind of this recycled view.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			retView.setBackgroundDrawable(null);
		} else {
			retView.setBackground(null);
		}
		// These resets run on every bind because the view may be reused: the poster is hidden, the
		// stars are removed and the poster size is restored.
		retView.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.INVISIBLE);
		retView.findViewById(R.id.vod_phone_asset_stars).setVisibility(View.GONE);
		retView.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mPosterParams);
		try {
			// Each root check goes to the manager that matches the item's type, so a CATEGORY is
			// checked by VodDataManager and a RECOMMENDATION by RecommendationsDataManager.
			if ((asset.getType() == ItvObjectType.CATEGORY && VodDataManager.getInstance().isRootCategory(asset)) || 
					(asset.getType() == ItvObjectType.RECOMMENDATION && RecommendationsDataManager.getInstance().isRootCategory(asset))) {
				retView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				retView.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);

				// Branding is applied only when the manager is instantiated; without a branding
				// entry the poster stays invisible, as reset above.
				if (BrandingDataManager.isInstantiated()) {
					BrandingDataManager.VodCategoryBranding branding = BrandingDataManager.getInstance().getBrandingForCategory(asset);
					if (branding != null) {
						if (branding.hasBackgroundColor()) {
							retView.setBackgroundColor(branding.getBackgroundColor());
						}
						if (branding.hasIcon()) {
							((ImageView) retView.findViewById(R.id.vod_phone_asset_poster)).setImageBitmap(branding.getIcon());
							retView.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
						} else {
							retView.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.INVISIBLE);
						}
					}
				}
				retView.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
			} else if (RecommendationsDataManager.isInstantiated() && asset == RecommendationsDataManager.getInstance().getVodRecommendationsRoot()) {
				retView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				retView.findViewById(R.id.vod_phone_asset_poster).setLayoutParams(mCategoryIconParams);
				retView.findViewById(R.id.vod_phone_asset_poster).setVisibility(View.VISIBLE);
				retView.findViewById(R.id.vod_phone_asset_description).setVisibility(View.GONE);
			} else {
				retView.findViewById(R.id.vod_phone_asset_description).setVisibility(View.VISIBLE);
				((TextView) retView.findViewById(R.id.vod_phone_asset_description)).setText(asset.getDescription());
				// The tint is visible only when the item is neither technically playable nor
				// restricted.
				retView.findViewById(R.id.vod_phone_asset_tint).setVisibility(asset.isTechnicallyPlayable() ? View.GONE : (asset.isRestricted() ? View.GONE : View.VISIBLE));
				VodDataManager.getInstance().putThumbnail(asset, getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_width), getContext().getResources().getDimensionPixelSize(R.dimen.poster_list_height), (ImageView) retView.findViewById(R.id.vod_phone_asset_poster));
				
				asset.isNotAllowedForPlayback();
			}
			// The tag is set only when nothing in the try block throws InstantiationException.
			retView.setTag(asset);
		} catch (InstantiationException e) {
		}
		return retView;
	}

	/**
	 * Doubles the rating, rounds up and scales by 1000; for example, 3.2 gives 6.4, then 7, then
	 * 7000, and 4.0 gives 8000.
	 */
	private int getCalculatedRating(ItvRatedObject asset) {
		double rating = asset.getRating();
		int calculatedRating = (int) Math.ceil(rating * 2);
		return (calculatedRating * 1000);
	}

}
