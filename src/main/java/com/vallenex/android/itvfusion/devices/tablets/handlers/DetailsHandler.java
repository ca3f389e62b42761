/*
 * Fills a details panel for the selected item. displayDetails picks a layout by the object's type,
 * inflates it, fills title, genre, rating, duration, description, director and cast, and replaces
 * whatever the holder showed before. VOD assets and TV schedule entries get their own layouts;
 * recordings and trailers clear the panel, and other types leave it as it was. The last object
 * passed in is kept for getDisplayedDetails whether or not it was drawn.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;
import com.vallenex.android.dataobjects.ItvVodAssetObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;

public class DetailsHandler {
    private static final String TAG = DetailsHandler.class.getSimpleName();
    /**
     * Container whose children the handler replaces; each draw first removes all child views, so
     * at most one details view is shown.
     */
    private final FrameLayout detailsHolder;
    private ItvCommonObject displayedDetails;
    
    public DetailsHandler(FrameLayout detailsHolder) {
        this.detailsHolder = detailsHolder;
        displayedDetails = null;
    }
    
    public void displayDetails(ItvCommonObject details) {
        // Stored before the type check, so null and undrawn types are also what
        // getDisplayedDetails returns.
        displayedDetails = details;
        
        if (details == null) {
            detailsHolder.removeAllViews();
        } else {
            switch(details.getType()) {
            case ASSET:
                displayDetails((ItvVodAssetObject) details);
                break;
            case TV_SCHEDULE:
                displayDetails((ItvTvAssetObject) details);
                break;
            case RECORDING:
            case TRAILER:
                detailsHolder.removeAllViews();
                break;
            // Other types change nothing, so the previous details stay visible although
            // displayedDetails now refers to the new object.
            default:
            }
        }
    }
    
    private void displayDetails(ItvVodAssetObject details) {
        detailsHolder.removeAllViews();
        
        LayoutInflater inflater = (LayoutInflater)detailsHolder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = inflater.inflate(R.layout.vod_details, null);

        ((TextView)linearLayout.findViewById(R.id.vod_details_description)).
        setText(details.getDescription());

        ((TextView)linearLayout.findViewById(R.id.vod_details_title)).
        setText(details.getTitle());

        ((TextView)linearLayout.findViewById(R.id.vod_details_genre)).
        setText(details.getGenre());
        
        ((TextView)linearLayout.findViewById(R.id.vod_details_rating)).
        setText(detailsHolder.getContext().getResources().getString(R.string.rated) + " " + details.getRating());

        ((TextView)linearLayout.findViewById(R.id.vod_details_duration)).
        setText(detailsHolder.getContext().getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));

        // An empty director hides its row with GONE instead of showing a bare label; cast below
        // follows the same rule.
        if(!details.getDirector().equals("")) {
          ((TextView)linearLayout.findViewById(R.id.vod_details_director)).
            setText(detailsHolder.getContext().getResources().getString(R.string.director) + " " + details.getDirector());
        }
        else {
          (linearLayout.findViewById(R.id.vod_details_director)).setVisibility(View.GONE);
        }

        if(!details.getCast().equals("")) {
          ((TextView)linearLayout.findViewById(R.id.vod_details_cast)).
            setText(detailsHolder.getContext().getResources().getString(R.string.cast) + " " + details.getCast());
        }
        else {
          (linearLayout.findViewById(R.id.vod_details_cast)).setVisibility(View.GONE);
        }
        
        detailsHolder.addView(linearLayout);
    }
    
    private void displayDetails(ItvTvAssetObject details) {
        detailsHolder.removeAllViews();

        LayoutInflater inflater = (LayoutInflater)detailsHolder.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View linearLayout = inflater.inflate(R.layout.live_tv_details, null);

        // A null title is replaced by the restricted string; the other fields are still filled.
        if(details.getTitle() != null) {
          ((TextView)linearLayout.findViewById(R.id.live_tv_details_title)).
            setText(details.getTitle());         
        }
        else {
          ((TextView)linearLayout.findViewById(R.id.live_tv_details_title)).
            setText(detailsHolder.getContext().getString(R.string.restricted));
        }
        ((TextView)linearLayout.findViewById(R.id.live_tv_details_genre)).
          setText(details.getGenre());

        ((TextView)linearLayout.findViewById(R.id.live_tv_details_rating)).
          setText(detailsHolder.getContext().getResources().getString(R.string.rated) + " " + details.getRating());

        try {
            // The channel line is filled only when the EPG manager knows the channel; otherwise,
            // or if the manager cannot be obtained, it is left as inflated.
            if (EpgDataManager.getInstance().getChannelWithId(details.getChannelId()) != null) {
                ((TextView)linearLayout.findViewById(R.id.live_tv_details_startdatetime_onchannel)).
                    setText(details.getStartTimeString() + " " + EpgDataManager.getInstance().getChannelWithId(details.getChannelId()) .getCallSign());
            }
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
            
        ((TextView)linearLayout.findViewById(R.id.live_tv_details_duration)).
          setText(detailsHolder.getContext().getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));

        ((TextView)linearLayout.findViewById(R.id.live_tv_details_description)).
          setText(details.getDescription());
 
        // The constant-first comparison means a null director counts as non-empty and keeps its
        // row visible; cast below behaves the same.
        if(!"".equals(details.getDirector())) {
          ((TextView)linearLayout.findViewById(R.id.live_tv_details_director)).
            setText(detailsHolder.getContext().getResources().getString(R.string.director) + " " + details.getDirector());
        }
        else {
          (linearLayout.findViewById(R.id.live_tv_details_director)).setVisibility(View.GONE);
        }

        if(!"".equals(details.getCast())) {
          ((TextView)linearLayout.findViewById(R.id.live_tv_details_cast)).
            setText(detailsHolder.getContext().getResources().getString(R.string.cast) + " " + details.getCast());
        }
        else {
          (linearLayout.findViewById(R.id.live_tv_details_cast)).setVisibility(View.GONE);
        }
        
        detailsHolder.addView(linearLayout);
    }
    
    /**
     * Whole hours and minutes only; leftover seconds are dropped. Example: 5400 gives the singular
     * hour string and 30 with the plural minutes string, while 45 gives an empty string.
     */
    private String formatDuration(int durationInSeconds) {
          int hours = 0;
          int minutes = 0;

          String formattedDuration = "";

          // Hours come first and minutes from the remainder: 7260 gives 2 hours, a remainder of
          // 60, and so 1 minute.
          hours = durationInSeconds / 3600;
          durationInSeconds = durationInSeconds % 3600;
          minutes = durationInSeconds / 60;

          // Zero or negative hours add nothing; each hour part ends with a space so minutes can
          // follow, so an exact whole-hour value such as 3600 ends with that trailing space.
          if (hours != 0) {
                if (hours == 1) {
                      formattedDuration += hours
                                  + " "
                                  + detailsHolder.getContext().getResources().getString(R.string.hour)
                                  + " ";
                } else if (hours > 1) {
                      formattedDuration += hours
                                  + " "
                                  + detailsHolder.getContext().getResources().getString(R.string.hours)
                                  + " ";
                }
          }

          // Zero or negative minutes add nothing, so a duration under a minute yields an empty
          // string.
          if (minutes == 1) {
                formattedDuration += minutes
                            + " "
                            + detailsHolder.getContext().getResources().getString(R.string.minute);
          } else if (minutes > 1) {
                formattedDuration += minutes
                            + " "
                            + detailsHolder.getContext().getResources().getString(R.string.minutes);
          }

          return formattedDuration;
    }
    
    /**
     * Last object passed to displayDetails, null after clearing, and set even for types that were
     * not drawn.
     */
    public ItvCommonObject getDisplayedDetails() {
        return displayedDetails;
    }
}
