/*
 * Builds the rows of a phone search result list, using a schedule layout for TV schedule items and
 * an asset layout for every other type. Both constructors call initializeAdapter, which prepares
 * the date and time formatters, the label strings and the pixel sizes that getView later reads.
 * getView inflates the layout for the row's view type and fills in the title and description. It
 * then branches on the item type: VOD assets get a poster thumbnail, and TV schedule items get a
 * channel logo, call sign and start time. Finally it sets the tint overlay and the title icon, and
 * tags the row with its item.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.itvfusion.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchListAdapter extends ArrayAdapter<ItvCommonObject> {

    private DateFormat dateFormatter;
    private DateFormat timeFormatter;
    private String dateLabel;
    private String timeLabel;
    private RelativeLayout.LayoutParams mPosterParams;
    private int posterWidth, posterHeight, channelHeight;

    public SearchListAdapter(Context context, int resourceId, ItvCommonObject[] objects) {
        super(context, resourceId, objects);
        initializeAdapter(context);
    }

    public SearchListAdapter(Context context, int resourceId, List<ItvCommonObject> objects) {
        super(context, resourceId, objects);
        initializeAdapter(context);
    }

    private void initializeAdapter(Context context) {
        // The leading and trailing spaces in these patterns separate the labels from the values
        // once getFormattedTime joins them.
        dateFormatter = new SimpleDateFormat(" MMM d ", Locale.getDefault());
        // The 12 or 24 hour choice follows the device setting at construction time, so changing
        // the setting later does not affect an adapter that already exists.
        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
            timeFormatter = new SimpleDateFormat(" HH:mm", Locale.getDefault());
        } else {
            timeFormatter = new SimpleDateFormat(" h:mm a", Locale.getDefault());
        }
        dateLabel = context.getString(R.string.search_tv_schedule_date);
        timeLabel = context.getString(R.string.search_tv_schedule_time);

        posterWidth = context.getResources().getDimensionPixelSize(R.dimen.poster_list_width);
        posterHeight = context.getResources().getDimensionPixelSize(R.dimen.poster_list_height);
        channelHeight = context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height);
        // A single LayoutParams instance is shared by the poster frame of every row this adapter
        // inflates.
        mPosterParams = new RelativeLayout.LayoutParams(posterWidth, posterHeight);
        mPosterParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the ListView recycler pass back only a convertView inflated from the
        // same layout as the position's type, and getItemViewType returns only 0 or 1.
        return 2; // TV Schedule (0), anything else (1)
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType() == ItvObjectType.TV_SCHEDULE ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View retView = convertView;
        if (retView == null) {
            // The layout is picked only when inflating, because a recycled view already has the
            // layout that matches its view type.
            int layout = getItemViewType(position) == 0 ? R.layout.search_phone_schedule : R.layout.search_phone_asset;
            retView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layout, null);
            retView.findViewById(R.id.vod_poster_callsign_frame).setLayoutParams(mPosterParams);
        }

        ItvCommonObject asset = getItem(position);
        ImageView poster = (ImageView) retView.findViewById(R.id.vod_phone_asset_poster);
        // The poster is reset to invisible on every bind so a recycled row shows no stale image,
        // and the fallback-logo branch below is the only place here that shows it again.
        poster.setVisibility(View.INVISIBLE);

        TextView asset_title = (TextView) retView.findViewById(R.id.vod_phone_asset_title);
        if (!asset.isRestricted()) {
            asset_title.setText(asset.getTitle());
        } else {
            asset_title.setText(R.string.restricted);
        }
        ((TextView) retView.findViewById(R.id.vod_phone_asset_description)).setText(asset.getDescription());
        try {

            // The live TV icon stays the default for TV_SCHEDULE and unhandled types, while ASSET
            // and BUNDLE switch it to the VOD icon.
            int titleIconResId = R.drawable.ic_livetv;
            try {
                switch (asset.getType()) {
                    case ASSET:
                    case BUNDLE:
                        // The tint is visible only for items that are neither technically playable
                        // nor restricted; for example, a playable item gives GONE, an unplayable
                        // restricted one gives GONE, and an unplayable unrestricted one gives
                        // VISIBLE.
                        retView.findViewById(R.id.vod_phone_asset_tint).setVisibility(asset.isTechnicallyPlayable() ? View.GONE : (asset.isRestricted() ? View.GONE : View.VISIBLE));

                        VodDataManager.getInstance().putThumbnail(asset, posterWidth, posterHeight, poster);
                        titleIconResId = R.drawable.ic_vod;
                        break;
                    case TV_SCHEDULE:
                        // Bottom padding of two thirds of the poster height pushes the logo into
                        // the top third, and multiplying before dividing keeps the integer result
                        // exact, so 90 px gives 90*2/3 = 60.
                        poster.setPadding(0, 0, 0, posterHeight * 2 / 3);
                        // The cast relies on every TV_SCHEDULE item being an ItvProgramObject,
                        // otherwise a ClassCastException escapes getView.
                        ItvCommonObject channel = EpgDataManager.getInstance().getChannelWithId(((ItvProgramObject) asset).getChannelId());
                        if (channel != null) {
                            ((TextView) retView.findViewById(R.id.vod_phone_asset_callsign)).setText(channel.getCallSign());
                            // The channel logo is requested at channelHeight rather than
                            // posterHeight, and a channel without a thumbnail shows the live TV
                            // icon instead.
                            if (channel.getThumbnail() != null) {
                                EpgDataManager.getInstance().putThumbnail(channel, posterWidth, channelHeight, poster);
                            } else {

                                poster.setImageResource(R.drawable.ic_livetv);
                                poster.setVisibility(View.VISIBLE);
                            }
                        } else {
                            ((TextView) retView.findViewById(R.id.vod_phone_asset_callsign)).setText("");
                            // For an unknown channel, the call sign and image are cleared so a
                            // recycled row does not keep the previous channel's values.
                            poster.setImageBitmap(null);
                        }
                        ((TextView) retView.findViewById(R.id.vod_phone_asset_time)).setText(getFormattedTime(new Date(((ItvProgramObject) asset).getStartDateTime())));
						// Unlike assets, a programme shows the tint only while it is currently
						// running, and also only when it is not technically playable and not
						// restricted.
						retView.findViewById(R.id.vod_phone_asset_tint).setVisibility(asset.isTechnicallyPlayable() || !((ItvProgramObject)asset).isCurrentlyRunning() ? View.GONE : (asset.isRestricted() ? View.GONE : View.VISIBLE));

                        break;
                    default:
                        break;
                }
                ((ImageView) retView.findViewById(R.id.title_icon)).setImageResource(titleIconResId);
            } catch (Resources.NotFoundException e) {
            }
        } catch (InstantiationException e) {
        }

        // The tag is set after all binding, so it always matches the item at this position.
        retView.setTag(asset);
        return retView;
    }

    private String getFormattedTime(Date date) {
        // This produces the date label, then " MMM d ", then the time label, then the time; for
        // example, a 24 hour device yields dateLabel + " Mar 5 " + timeLabel + " 14:30".
        return dateLabel + dateFormatter.format(date) + timeLabel + timeFormatter.format(date);
    }
}
