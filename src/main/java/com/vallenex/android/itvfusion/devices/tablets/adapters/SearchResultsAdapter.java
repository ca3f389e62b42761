/*
 * Renders cells of a search result list that mixes TV schedule programs with VOD assets and
 * bundles, binding each into the layout whose id is passed to the constructor. The constructor
 * fixes the date and time formats once, choosing a 24-hour or 12-hour time pattern from the device
 * setting at that moment. Program cells show a channel logo or channel name, the title and a start
 * time from getFormattedTime, using data from EpgDataManager. Asset and bundle cells show a poster
 * loaded through VodDataManager and fall back to title text when the entry has no thumbnail.
 * Entries of other types only have their poster cleared and are tagged.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchResultsAdapter extends ArrayAdapter<ItvCommonObject> {
    private static final String TAG = SearchResultsAdapter.class.getSimpleName();
    private final DateFormat dateFormatter, timeFormatter;
    /**
     * Localized text placed between the date part and the time part of a program's start time.
     */
    private final String at;
    private final FrameLayout.LayoutParams channelThumbParams, scheduleThumbParams;
    /**
     * Layout inflated for each new cell; it must contain the assets_* ids looked up in getView.
     */
    private int resId;

    public SearchResultsAdapter(Context context, int textViewResourceId, List<ItvCommonObject> objects) {
        super(context, textViewResourceId, objects);
        this.resId = textViewResourceId;
        channelThumbParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.channel_logo_search_height));
        channelThumbParams.topMargin = 30;
        scheduleThumbParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        at = context.getResources().getString(R.string.search_tv_schedule_time);
        // Both patterns carry their own leading or trailing spaces, so getFormattedTime can join
        // the parts without adding separators.
        dateFormatter = new SimpleDateFormat(" MMM d ", Locale.getDefault());
        // The setting is read only here, so a later change to the 24-hour setting affects only
        // adapters created afterwards.
        if (android.text.format.DateFormat.is24HourFormat(getContext())) {
            timeFormatter = new SimpleDateFormat(" HH:mm", Locale.getDefault());
        } else {
            timeFormatter = new SimpleDateFormat(" h:mm a", Locale.getDefault());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final ItvCommonObject entry = getItem(position);

        // The two-line title limit is set only when a cell is inflated; recycled cells keep it.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(resId, null);
            TextView tv = (TextView) view.findViewById(R.id.assets_subcat_title);
            tv.setMaxLines(2);
        }

        try {
            TextView title = (TextView) view.findViewById(R.id.assets_subcat_title);
            ImageView thumbnail = (ImageView)view.findViewById(R.id.assets_item_poster);
            // Clears any image left from a recycled cell before the branch for this entry's type
            // sets a new one.
            thumbnail.setImageBitmap(null);

            switch (entry.getType()) {
                case TV_SCHEDULE: {
                    // Program cells are filled only when EpgDataManager exists.
                    if (EpgDataManager.isInstantiated()) {
                        ItvCommonObject channel = EpgDataManager.getInstance().getChannelWithId(((ItvProgramObject) entry).getChannelId());

                        TextView channelTitle = ((TextView) view.findViewById(R.id.assets_channel_title));
                        final View tint = view.findViewById(R.id.assets_item_tint);
                        // The tint marks a program that is running now but cannot be played, and
                        // it is never shown on restricted entries.
                        boolean overlay = !entry.isTechnicallyPlayable() && ((ItvProgramObject) entry).isCurrentlyRunning();
                        int visibility = View.GONE;

                        if (overlay && !(entry.isRestricted())) {
                            visibility = View.VISIBLE;
                        }

                        tint.setVisibility(visibility);

                        if (channel != null) {
                            // A channel with a thumbnail gets its logo sized to the poster width
                            // and the search logo height, with the channel name hidden; otherwise
                            // the name is shown as text.
                            if (channel.getThumbnail() != null) {
                                EpgDataManager.getInstance().putThumbnail(channel,((int)getContext().getResources().getDimension(R.dimen.poster_width)),((int)getContext().getResources().getDimension(R.dimen.channel_logo_search_height)), thumbnail);
                                channelTitle.setVisibility(View.GONE);
                            } else {
                                channelTitle.setText(channel.getTitle());
                                channelTitle.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // With no matching channel, the tint, the channel name and the poster
                            // are cleared.
                            view.findViewById(R.id.assets_item_tint).setVisibility(View.GONE);
                            channelTitle.setText("");
                            thumbnail.setImageBitmap(null);
                        }

                        view.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);

                        String titleStr = entry.getTitle();
                        // A null title is shown as the restricted text.
                        if (titleStr == null) {
                            titleStr = getContext().getString(R.string.restricted);
                        }

                        title.setText(titleStr);

                        // The start time is read as epoch milliseconds. For example, 14:05 on 3
                        // March in an English locale with 24-hour time gives " Mar 3 " + at + "
                        // 14:05".
                        String str = getFormattedTime(new Date(((ItvProgramObject) entry).getStartDateTime()));
                        ((TextView) view.findViewById(R.id.assets_subcat_starttime)).setText(str);
                    }
                    break;
                }

                case BUNDLE:
                case ASSET: {
                    final View tint = view.findViewById(R.id.assets_item_tint);
                    // Assets and bundles get the tint whenever they cannot be played, unless they
                    // are restricted.
                    boolean overlay = !entry.isTechnicallyPlayable();
                    int visibility = View.GONE;

                    if (overlay && !(entry.isRestricted())) {
                        visibility = View.VISIBLE;
                    }

                    tint.setVisibility(visibility);

                    if (VodDataManager.isInstantiated()) {
                        VodDataManager.getInstance().putThumbnail(entry,((int) getContext().getResources().getDimension(R.dimen.poster_width)),((int) getContext().getResources().getDimension(R.dimen.poster_height)),(ImageView) view.findViewById(R.id.assets_item_poster));
                    }

                    // The title text is shown only when the entry has no thumbnail, so it stands
                    // in for the poster.
                    if (entry.getThumbnail() == null) {
                        view.findViewById(R.id.assets_subcat_title).setVisibility(View.VISIBLE);
                        String titleStr = entry.getTitle();
                        if (titleStr == null) {
                            titleStr = getContext().getString(R.string.restricted);
                        }
                        title.setText(titleStr);
                    } else {
                        view.findViewById(R.id.assets_subcat_title).setVisibility(View.GONE);
                    }
                    break;
                }

                default:
                    break;
            }

            // setTag runs last inside the try, so a cell whose binding throws keeps whatever tag
            // it already had.
            view.setTag(entry);
        } catch (IndexOutOfBoundsException e) {
            ItvLog.w(TAG, e.toString());
        } catch (Resources.NotFoundException e) {
            ItvLog.w(TAG, e.toString());
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        return view;
    }

    /**
     * Concatenates the date part, the at text and the time part; the spacing comes from the
     * patterns themselves.
     */
    private String getFormattedTime(Date date) {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormatter.format(date)).append(at).append(timeFormatter.format(date));
        return sb.toString();
    }
}
