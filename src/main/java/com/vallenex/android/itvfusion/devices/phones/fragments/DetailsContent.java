/*
 * Builds the phone details pane for a selected item. getContentView picks a VOD, bundle or live TV
 * presenter by object type. Each presenter inflates a flipper layout with loading, loaded and
 * error children and posts a thumbnail. It then runs an AsyncTask that fetches the full details,
 * trailer and bundle contents off the UI thread, and either fills the views in onPostExecute or
 * shows the error child in onCancelled. Buttons carry the object they act on in their view tag,
 * and click handlers read it back from v.getTag(). Paid or free VOD goes through purchaseAndPlay,
 * which may show a warning or a PIN dialog before a Purchase task obtains the asset and starts
 * playback on MainActivity.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvTrailerObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;
import com.vallenex.android.dataobjects.ItvVodAssetObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.CompanionScreenType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The generic arguments bind AbsContent to any data manager, an ItvCommonObject content root and a
 * Void title object, which is why getTitleView receives Void.
 */
public class DetailsContent extends AbsContent<AbsDataManager, ItvCommonObject, Void> {

    /**
     * Renders a start time as abbreviated weekday, month/day and 12-hour clock, such as "Tue 3/5
     * 8:30 PM". SimpleDateFormat is not thread-safe, but this instance is only used from
     * onPostExecute on the UI thread.
     */
    private SimpleDateFormat previewFormatter = new SimpleDateFormat("E M/d h:mm a");
    private static final String TAG = DetailsContent.class.getSimpleName();


    @Override
    public View getContentView(ItvCommonObject rootObject) throws InstantiationException {
    	// The superclass call runs first, before any presenter inflates views through
    	// getInflater().
    	super.getContentView(rootObject);
    	View view = null;
        ItvLog.d(TAG, "Presenting details for " + rootObject.getTitle());
        
    	// Any object type other than ASSET, TV_SCHEDULE or BUNDLE leaves view null, so null is
    	// returned to the caller.
    	switch(rootObject.getType()){
    	
    	case ASSET:
    		// presentVod also copes with an asset whose fetched details turn out to be a bundle,
    		// by targeting the bundle's first item.
    		view = presentVod(rootObject);
    		break;
    		
    	case TV_SCHEDULE:
    		view = presentTv(rootObject);
    		break;
    		
    	case BUNDLE:
    		view = presentBundle(rootObject);
    		break;
    	}
    	
    	return view;
    }
    
    /**
     * Returns the flipper at once, still showing its loading child; the AsyncTask below fills it
     * in later. The ViewStub must be given the vod_preview layout before inflate() is called,
     * because that layout is what the loaded child then holds.
     */
    private View presentVod(ItvCommonObject asset) throws InstantiationException{
    	//Instantiate the default flipper
    	final View preview = getInflater().inflate(R.layout.details_flipper, null);
    	//Switch in the VOD preview layout
        ((ViewStub)preview.findViewById(R.id.details_loaded)).setLayoutResource(R.layout.vod_preview);
        //Inflate it
        ((ViewStub)preview.findViewById(R.id.details_loaded)).inflate();
        
        //Try to get the poster.  If found, put it up.
        VodDataManager.getInstance().putThumbnail(asset, getContext().getResources().getDimensionPixelSize(R.dimen.poster_preview_width),
        												getContext().getResources().getDimensionPixelSize(R.dimen.poster_preview_height),
        												(ImageView)preview.findViewById(R.id.vod_preview_poster));
        
    	//Start an AsyncTask to get the full details of the asset.
    	new AsyncTask<ItvCommonObject, Void, Void>(){
    		//The details object filled in by the fetch
            ItvTrailerObject trailer = null;
    		// Written in doInBackground and read in onPostExecute; AsyncTask makes background
    		// writes visible to the UI-thread callbacks, so plain fields are enough here.
    		ItvVodAssetObject details=null;
    		//this will be added to the watch button, if the current object is a bundle
    		ItvCommonObject firstPlayable=null;

    		
    		// Runs off the UI thread: it fetches the details, then the bundle contents if the item
    		// is a bundle, then the trailer. Any fetch failure calls cancel(true), so AsyncTask
    		// delivers onCancelled instead of onPostExecute and the error child is shown.
    		@Override
    		protected Void doInBackground(ItvCommonObject... params) {
    			ItvLog.d(TAG, "Starting get request for " + params[0].getTitle());
    			//Retun nothing, we don't care about the return since the return result of this method is passed to onPostExecute
    			try {
    				// params[0] is the asset passed to execute(asset) below.
    				details = VodDataManager.getInstance().get(params[0]);
    				ItvLog.d(TAG, "Got details for " + details.getTitle());
    				
    				if(details!=null){
    					// For a bundle, the first content item becomes the watch target. For
    					// example, contents [A, B, C] make A the object tagged on the watch
    					// button.
    					if(details.getType() == ItvObjectType.BUNDLE){
    						ItvList<ItvCommonObject> contents = VodDataManager.getInstance().getBundleContents(details);
    						if (contents.isEmpty()) {
    							// Cancelling here means onPostExecute is never called, so an empty
    							// bundle shows the error child even though its details were
    							// fetched. The trailer fetch below still runs.
    							this.cancel(true);
    						} else {
    							firstPlayable = contents.get(0);
    						}
    					}
    				}
    				
    				// The trailer is only requested when the details report one; otherwise trailer
    				// stays null and the trailer button is disabled in onPostExecute.
    				if (details != null) {
                        if (details.hasTrailer()) {
                            ItvLog.d(TAG, "Getting trailer detials for " + details.getTitle());
                            trailer = VodDataManager.getInstance().getTrailer(details);
                            ItvLog.d(TAG, "Got trailer details");
                        }
                    }
    				
    			} catch (EdgeCommException e) {
    				//await the onCancelled call for execution on the UI thread
    				this.cancel(true);
    			} catch (InstantiationException e) {
    				//await the onCancelled call for execution on the UI thread
    				this.cancel(true);
    			}

    			// The result is unused; onPostExecute reads the fields set above instead.
    			return null;
    		}
    		
    		// Runs on the UI thread only if the task was not cancelled. A null details value is
    		// routed to onCancelled so that the error child is shown.
    		protected void onPostExecute(Void param){
    			//If the full details were fetched, populate the views.
    			if(details!=null){
    				//Give the views on the main thread an object to fetch from
    				((TextView)preview.findViewById(R.id.vod_preview_title)).setText(details.getTitle());
            		((TextView)preview.findViewById(R.id.vod_preview_description)).setText(details.getDescription());
            		((TextView)preview.findViewById(R.id.vod_preview_rating)).setText(getContext().getResources().getString(R.string.rated) + " " + details.getRating());
            		((TextView)preview.findViewById(R.id.vod_preview_genre)).setText(details.getGenre());
            		((TextView)preview.findViewById(R.id.vod_preview_duration)).setText(getContext().getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));
            		
            		// An empty director string hides both the label view and the value view, so no
            		// dangling "Director" tag is left on screen.
            		if(!"".equals(details.getDirector())){
            			((TextView)preview.findViewById(R.id.vod_preview_director)).setText(details.getDirector());
            		} else {
            			preview.findViewById(R.id.vod_preview_director_tag).setVisibility(View.GONE);
            			preview.findViewById(R.id.vod_preview_director).setVisibility(View.GONE);
            		}
            		
            		if(!"".equals(details.getCast())){
            			((TextView)preview.findViewById(R.id.vod_preview_cast)).setText(details.getCast());
            		} else {
            			preview.findViewById(R.id.vod_preview_cast_tag).setVisibility(View.GONE);
            			preview.findViewById(R.id.vod_preview_cast).setVisibility(View.GONE);
            		}
            		
            		// The rent branch needs all four conditions. For example, an asset that is not
            		// purchased, not free, allowed for playback and with PURCHASE_ALLOWED set gets
            		// a two-line rent label. A free or owned asset falls through to the playable
            		// branch.
            		if(!details.isPurchased() && !details.isFree() && ItvEdgeManager.PURCHASE_ALLOWED && !details.isNotAllowedForPlayback()){
            			//If we are a purchasable asset
            			if(details.getType() == ItvObjectType.BUNDLE){
            				//If we are a purchasable bundle, attach the first item to the watch
            				preview.findViewById(R.id.vod_preview_watch).setTag(firstPlayable);
            				
            			} else {
            				//If we are a purchasable asset, attach the details to the watch
            				preview.findViewById(R.id.vod_preview_watch).setTag(details);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setSingleLine(false);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setMaxLines(2);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setText(getRentText(details));
            			}
            			
            			//Give it an on click
            			preview.findViewById(R.id.vod_preview_watch).setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						// purchaseAndPlay receives whatever object was tagged above: the
        						// details, or the bundle's first item.
        						purchaseAndPlay((ItvVodAssetObject)v.getTag());
        					}
        				});
            			
            			// Without a current account no purchase can go ahead, so the button keeps
            			// its rent label but is disabled.
            			if(FollowUpData.getInstance().currentAccount == null){
        					//disable the button if we can't purchase
        					preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
        				}
            			
            		} else if (isTechnicallyPlayable(details) && (details.isPurchased() || details.isFree()) && !details.isNotAllowedForPlayback()) {
        				//If the asset is playable on this device
        				//and the asset is playable (owned or free), then make it watchable.
            			if(details.getType() == ItvObjectType.BUNDLE){
            				//If we are a playable bundle, attach the first item to the watch
            				preview.findViewById(R.id.vod_preview_watch).setTag(firstPlayable);
            			} else {
            				//Otherwise, attach the details
            				preview.findViewById(R.id.vod_preview_watch).setTag(details);
            				// A saved position above zero relabels the button Resume. That
            				// position is passed to startPlaybackOf when the button is clicked.
            				if (details.getPosition() > 0) {
            					((Button)preview.findViewById(R.id.vod_preview_watch)).setText(R.string.resume);
            				}
            			}
        				
            			// The listener re-reads the tag at click time. Owned items play straight
            			// away from their saved position, while free unowned items go through
            			// purchaseAndPlay so that the Purchase task obtains them first.
            			preview.findViewById(R.id.vod_preview_watch).setOnClickListener(new View.OnClickListener() {
        					@Override
        					public void onClick(View v) {
        						if(((ItvVodAssetObject)v.getTag()).isPurchased()){
        							((MainActivity)getContext()).startPlaybackOf(((ItvVodAssetObject)v.getTag()), false, true, ((ItvVodAssetObject)v.getTag()).getPosition());
        						} else if(((ItvVodAssetObject)v.getTag()).isFree()){
        							// A tagged object that is neither purchased nor free matches
        							// neither branch, and the click does nothing.
        							purchaseAndPlay(((ItvVodAssetObject)v.getTag()));
        						}
        					}
        				});
            			
            		}else {
        				//Otherwise the asset can't be watched here
            			preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
        			}
            		//If the object is restricted, make sure the watch button is shown.
            		if(details.isRestricted()){
            			// A restricted object forces the watch button visible, whatever its
            			// enabled state was set to above.
            			preview.findViewById(R.id.vod_preview_watch).setVisibility(Button.VISIBLE);
            		}
            		
    				// The trailer button is only wired when a trailer was fetched and this device
    				// or companion mode can play it; in every other case it is disabled.
    				if (trailer != null) {
                        if (isTechnicallyPlayable(trailer)) {
                            preview.findViewById(R.id.vod_preview_trailer).setTag(trailer);
                            preview.findViewById(R.id.vod_preview_trailer).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                	((MainActivity)getContext()).startPlaybackOf((ItvCommonObject)v.getTag(), false, true);
                            	}
                            });
                        } else {
                        	preview.findViewById(R.id.vod_preview_trailer).setEnabled(false);
                        }
                    } else {
                    	preview.findViewById(R.id.vod_preview_trailer).setEnabled(false);
                    }
    				
    				//If the object is restricted, make sure the trailer button is shown.
            		if(details.isRestricted()){
            			preview.findViewById(R.id.vod_preview_trailer).setVisibility(Button.VISIBLE);
            		}
            		//Once all the fields are filled in...
                    preview.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
                    // Loading is swapped for loaded only after every field is set, so a
                    // half-filled view is never shown.
                    preview.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
    			} else {
    				//If the details were not fetched, cancel the request
    				onCancelled(null);
    			}
    		}

    		// Hides both the loading and loaded children and reveals the error child. It is
    		// reached through AsyncTask cancellation, or called directly by onPostExecute when
    		// details is null.
    		@Override
    		protected void onCancelled(Void param) {
    			//If the details were not fetched, display an error
    			preview.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
    			// The loaded child is hidden as well, in case it was already visible.
    			preview.findViewById(R.id.details_loaded).setVisibility(View.INVISIBLE);
    			preview.findViewById(R.id.details_error).setVisibility(View.VISIBLE);
    		}
    		
    		
    	}.execute(asset);
    	
    	return preview;
    }

    /**
     * Works like presentVod, with two differences. The description is prefixed with the titles of
     * the bundle's items. The watch button is always tagged with the bundle's own details, and not
     * with its first item.
     */
    private View presentBundle(ItvCommonObject asset) throws InstantiationException{
    	//Inflate the default flipper
    	final View preview = getInflater().inflate(R.layout.details_flipper, null);
    	//Switch in the VOD preview layout
        ((ViewStub)preview.findViewById(R.id.details_loaded)).setLayoutResource(R.layout.vod_preview);
        //Inflate it
        ((ViewStub)preview.findViewById(R.id.details_loaded)).inflate();
        
        //Try to get the poster.  If found, put it up.
        VodDataManager.getInstance().putThumbnail(asset, getContext().getResources().getDimensionPixelSize(R.dimen.poster_preview_width),
        												getContext().getResources().getDimensionPixelSize(R.dimen.poster_preview_height),
        												(ImageView)preview.findViewById(R.id.vod_preview_poster));
        
    	//Start an AsyncTask to get the full details of the asset.
    	new AsyncTask<ItvCommonObject, Void, Void>(){
    		//The details object filled in by the fetch
            ItvTrailerObject trailer = null;
    		// Filled in doInBackground and read on the UI thread in onPostExecute.
    		ItvVodAssetObject details=null;
    		//the bundle's items, whose titles are listed in the description
    		ItvList<ItvCommonObject> bundleContents = null;
    		
    		// Fetches the details, then the bundle contents, then the trailer. Unlike presentVod,
    		// an empty bundle does not cancel the task; its title list is simply empty.
    		@Override
    		protected Void doInBackground(ItvCommonObject... params) {
    			ItvLog.d(TAG, "Starting get request for " + params[0].getTitle());
    			//Retun nothing, we don't care about the return since the return result of this method is passed to onPostExecute
    			try {
    				details = VodDataManager.getInstance().get(params[0]);
    				ItvLog.d(TAG, "Got details for " + details.getTitle());
    				
    				if(details!=null){
    					if(details.getType() == ItvObjectType.BUNDLE){
    						// bundleContents is only assigned for BUNDLE details and otherwise
    						// stays null.
    						bundleContents = VodDataManager.getInstance().getBundleContents(details);
    					}
    				}
    				
                    if (details != null) {
                        if (details.hasTrailer()) {
                            ItvLog.d(TAG, "Getting trailer detials for " + details.getTitle());
                            trailer = VodDataManager.getInstance().getTrailer(details);
                            ItvLog.d(TAG, "Got trailer details");
                        }
                    }
                    
    			} catch (EdgeCommException e) {
    				//await the onCancelled call for execution on the UI thread
    				this.cancel(true);
    			} catch (InstantiationException e) {
    				//await the onCancelled call for execution on the UI thread
    				this.cancel(true);
    			}

    			// The result is unused; the fields carry the data to onPostExecute.
    			return null;
    		}
    		
    		// Fills the views only when the details were fetched, and otherwise falls back to the
    		// error child.
    		protected void onPostExecute(Void param){
    			//If the full details were fetched, populate the views.
    			if(details!=null){
    				//Give the views on the main thread an object to fetch from
    				((TextView)preview.findViewById(R.id.vod_preview_title)).setText(details.getTitle());
            		((TextView)preview.findViewById(R.id.vod_preview_description)).setText(getBundleTitlesList(bundleContents)
            																				+System.getProperty("line.separator")
            																				+System.getProperty("line.separator")
            																				+details.getDescription());
            		// The tag and listener are set before the branches below, which only change
            		// the label and the enabled state.
            		preview.findViewById(R.id.vod_preview_watch).setTag(details);
            		preview.findViewById(R.id.vod_preview_watch).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						purchaseAndPlay(((ItvVodAssetObject)v.getTag()));
    					}
            		});
            		
            		// Both branches apply the same two-line rent label, so bundles and single
            		// assets look alike here.
            		if(!details.isPurchased() && !details.isFree() && ItvEdgeManager.PURCHASE_ALLOWED && !details.isNotAllowedForPlayback()){
            			//If we are a purchasable asset
            			if(details.getType() == ItvObjectType.BUNDLE){
            				//If we are a purchasable bundle
            				
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setSingleLine(false);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setMaxLines(2);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setText(getRentText(details));
            			} else {
            				//If we are a purchasable asset
            				
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setSingleLine(false);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setMaxLines(2);
            				((Button)preview.findViewById(R.id.vod_preview_watch)).setText(getRentText(details));
            			}
            			
            			// With no current account the purchase cannot go ahead, so the button is
            			// disabled.
            			if(FollowUpData.getInstance().currentAccount == null){
            				//disable the button if we can't purchase
            				preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
        				}
            		} else if (!isTechnicallyPlayable(details) || (!details.isPurchased() && !details.isFree()) || details.isNotAllowedForPlayback()) {
        				//Disable watching if the asset can't be played here or is neither owned nor free
        				preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
        			}
            		//If the object is restricted, make sure the watch button is shown.
            		if(details.isRestricted()){
            			// Restricted objects keep the watch button visible.
            			preview.findViewById(R.id.vod_preview_watch).setVisibility(Button.VISIBLE);
            		}
            		
    				// The trailer is wired only when present and playable; otherwise its button is
    				// disabled.
    				if (trailer != null) {
                        if (isTechnicallyPlayable(trailer)) {
                            preview.findViewById(R.id.vod_preview_trailer).setTag(trailer);
                            preview.findViewById(R.id.vod_preview_trailer).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                	((MainActivity)getContext()).startPlaybackOf((ItvCommonObject)v.getTag(), false, true);
                            	}
                            });
                        } else {
                        	preview.findViewById(R.id.vod_preview_trailer).setEnabled(false);
                        }
                    } else {
                    	preview.findViewById(R.id.vod_preview_trailer).setEnabled(false);
                    }
    				
    				//If the object is restricted, make sure the trailer button is shown.
            		if(details.isRestricted()){
            			// Restricted objects keep the trailer button visible.
            			preview.findViewById(R.id.vod_preview_trailer).setVisibility(Button.VISIBLE);
            		}
    				
    				//Once all the fields are filled in...
                    preview.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
                    // Shows the filled layout only after all fields are set.
                    preview.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
    			} else {
    				//If the details were not fetched, cancel the request
    				onCancelled(null);
    			}
    		}

    		// Shows the error child when the fetch was cancelled or returned nothing.
    		@Override
    		protected void onCancelled(Void param) {
    			//If the details were not fetched, display an error
    			preview.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
    			preview.findViewById(R.id.details_loaded).setVisibility(View.INVISIBLE);
    			preview.findViewById(R.id.details_error).setVisibility(View.VISIBLE);
    		}
    	}.execute(asset);
    	
    	return preview;
    }
    
    /**
     * Live TV variant: it uses the live_tv_preview layout and EpgDataManager, and adds a channel
     * call sign, a watch button that only works while the program is airing, and a record button.
     */
    private View presentTv(ItvCommonObject program) throws InstantiationException{
    	final View preview = getInflater().inflate(R.layout.details_flipper, null);
        ((ViewStub)preview.findViewById(R.id.details_loaded)).setLayoutResource(R.layout.live_tv_preview);
        ((ViewStub)preview.findViewById(R.id.details_loaded)).inflate();

        //Try to get the poster.  If found, put it up.
        EpgDataManager.getInstance().putThumbnail(program, getContext().getResources().getDimensionPixelSize(R.dimen.poster_preview_width),
        												   getContext().getResources().getDimensionPixelSize(R.dimen.poster_preview_height),
        												   (ImageView)preview.findViewById(R.id.live_tv_preview_poster));
        
    	// The fetch runs off the UI thread; the channel and recording lookups happen later in
    	// onPostExecute, on the UI thread.
    	new AsyncTask<ItvCommonObject, Void, Void>(){
    		ItvTvAssetObject details=null;
            ItvTrailerObject trailer = null;
    		
    		@Override
    		protected Void doInBackground(ItvCommonObject... params) {
    			
    			try {
    				// An exception from either fetch cancels the task, so the error child appears.
    				details = EpgDataManager.getInstance().getTvAssetObject(params[0]);
                    if (details != null) {
                        if (details.hasTrailer()) {
                            trailer = EpgDataManager.getInstance().getTrailer(details);
                        }
                    }
                    
    			} catch (EdgeCommException e) {
    				this.cancel(true);
    			} catch (InstantiationException e) {
    				this.cancel(true);
    			}
    			
    			// The result is unused; details and trailer are read from the fields.
    			return null;
    		}
    		
    		protected void onPostExecute(Void param){
    			// Null details fall back to onCancelled and the error child.
    			if(details!=null){
    				// The preview stores its program in its own tag; setRecordButtonStatus reads
    				// it back from there, so this must happen before that call.
    				preview.setTag(details);
    				// A null title is shown as the restricted string. The same null title keeps
    				// the watch button from being enabled further down.
    				if (details.getTitle() != null) {
    					((TextView)preview.findViewById(R.id.live_tv_preview_title)).setText(details.getTitle());
    				} else {
    					((TextView)preview.findViewById(R.id.live_tv_preview_title)).setText(getContext().getString(R.string.restricted));
    				}
            		((TextView)preview.findViewById(R.id.live_tv_preview_description)).setText(details.getDescription());
            		((TextView)preview.findViewById(R.id.live_tv_preview_startdatetime)).setText(previewFormatter.format(new Date(details.getStartDateTime())));
            		
            		// Looks up the channel to show its call sign. If the channel is unknown the
            		// field is left as the layout set it, and an InstantiationException is only
            		// logged.
            		try {
						if(EpgDataManager.getInstance().getChannelWithId(details.getChannelId())!=null){
							((TextView)preview.findViewById(R.id.live_tv_preview_onchannel)).setText(EpgDataManager.getInstance().getChannelWithId(details.getChannelId()).getCallSign());
						}
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
            		
            		((TextView)preview.findViewById(R.id.live_tv_preview_rating)).setText(getContext().getResources().getString(R.string.rated) + " " + details.getRating());
            		((TextView)preview.findViewById(R.id.live_tv_preview_genre)).setText(details.getGenre());
            		((TextView)preview.findViewById(R.id.live_tv_preview_duration)).setText(getContext().getResources().getString(R.string.duration) + " " + formatDuration(details.getDuration()));
            		
            		if(!"".equals(details.getDirector())){
            			((TextView)preview.findViewById(R.id.live_tv_preview_director)).setText(details.getDirector());
            		} else {
            			preview.findViewById(R.id.live_tv_preview_director_tag).setVisibility(View.GONE);
            			preview.findViewById(R.id.live_tv_preview_director).setVisibility(View.GONE);
            		}
            		
            		if(!"".equals(details.getCast())){
            			((TextView)preview.findViewById(R.id.live_tv_preview_cast)).setText(details.getCast());
            		} else {
            			preview.findViewById(R.id.live_tv_preview_cast_tag).setVisibility(View.GONE);
            			preview.findViewById(R.id.live_tv_preview_cast).setVisibility(View.GONE);
            		}

                    // Unlike the VOD views, this trailer button is made visible explicitly before
                    // it is wired.
                    if (trailer != null) {
                        if (isTechnicallyPlayable(trailer)) {
                            preview.findViewById(R.id.live_tv_preview_trailer).setVisibility(View.VISIBLE);
                            preview.findViewById(R.id.live_tv_preview_trailer).setTag(trailer);
                            preview.findViewById(R.id.live_tv_preview_trailer).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((MainActivity)getContext()).startPlaybackOf((ItvCommonObject)v.getTag(), false);
                                }
                            });
                        } else {
                            preview.findViewById(R.id.live_tv_preview_trailer).setEnabled(false);
                        }
                    } else {
                        preview.findViewById(R.id.live_tv_preview_trailer).setEnabled(false);
                    }
    				     				
    				// The channel is looked up again here to decide whether live playback is
    				// offered.
    				try {
						ItvCommonObject channel = EpgDataManager.getInstance().getChannelWithId(details.getChannelId());
    					
						//Set watch if it's on right now
						if(channel!=null){
							// All three conditions must hold. For example, a program starting at
							// 20:00 with a duration of 3600 seconds can be watched at 20:30, but
							// not at 21:00 or later, and never when its title is null.
							if(isCurrent(details) && details.getTitle()!=null && isTechnicallyPlayable(channel)){
								preview.findViewById(R.id.live_tv_preview_watch).setEnabled(true);
								preview.findViewById(R.id.live_tv_preview_watch).setTag(channel);
								preview.findViewById(R.id.live_tv_preview_watch).setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										ItvLog.i(TAG, "Watch pressed");
										// In LOCAL mode the live TV fragment is dismissed and the
										// screen is switched to half-screen before playback; other
										// modes just start playback.
										if(((MainActivity)getContext()).getCompanionScreenType() == CompanionScreenType.LOCAL){
											((MainActivity)getContext()).dismissFragment(ItvFragmentType.LIVE_TV.name(), false);
											((MainActivity)getContext()).setInstantHalfscreen();
										}
										((MainActivity)getContext()).startPlaybackOf(((ItvCommonObject)v.getTag()), false, true);
									}
								});
								// Clickable and enabled are both set so the listener actually
								// receives taps.
								preview.findViewById(R.id.live_tv_preview_watch).setClickable(true);
							}
						}
						
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
    				
    				//Set record
    				try{
    					// The scheduled state is read before the isInstantiated check on the next
    					// line.
    					RecordingsDataManager.Task recState = RecordingsDataManager.getInstance().getScheduledState(details);
    					// The record button is wired when the program can be recorded, or already
    					// has a schedule of any kind so that it can be cancelled. Otherwise the
    					// button keeps its layout defaults.
    					if(RecordingsDataManager.isInstantiated() && (RecordingsDataManager.getInstance().isRecordable(details) || recState!=RecordingsDataManager.Task.UNSCHEDULED)){
        					View recButton = preview.findViewById(R.id.live_tv_preview_record);
    						// Sets the label, icon and enabled state from the scheduled state; the
    						// returned state is not used here.
    						setRecordButtonStatus(preview);
        					recButton.setOnClickListener(new View.OnClickListener() {
        						@Override
            					public void onClick(View v) {
        							try {
    	    							// Opens the schedules screen rooted at the live TV root,
    	    							// with this program as its default content and its title
    	    							// in the action bar. A detached fragment or an
    	    							// InstantiationException is only logged.
    	    							getFragment().getMainActivity().presentNewFragment(new SchedulesFragment()
    																		.setRoot(ItvEdgeManager.getInstance().getRootLivetvObject())
    																		.setDefaultContentRoot(details)
    																		.setActionBarTitle(details.getTitle()));
										
	    							} catch (FragmentDetachedException e) {
	    								ItvLog.w(TAG, e.toString());
	    							} catch (InstantiationException e) {
	    								ItvLog.w(TAG, e.toString());
									}
        							
        						}
        					});
    					}
    				} catch (InstantiationException e){
    					ItvLog.w(TAG, e.toString());
    				}
					
					
                    // The loaded child replaces the loading one only after every field above has
                    // been filled.
                    preview.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
    			} else {
    				onCancelled(null);
    			}
    		}

    		// Swaps the loading state for the error child.
    		@Override
    		protected void onCancelled(Void param) {
    			preview.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
    			preview.findViewById(R.id.details_loaded).setVisibility(View.INVISIBLE);
    			preview.findViewById(R.id.details_error).setVisibility(View.VISIBLE);
    		}

    	}.execute(program);
    	
    	
    	return preview;
    }
    
    /**
     * COMPANION mode always counts as playable, UNAVAILABLE never does, and any other mode defers
     * to the object's own isTechnicallyPlayable.
     */
    private boolean isTechnicallyPlayable(ItvCommonObject obj){
    	CompanionScreenType cst = ((MainActivity)getContext()).getCompanionScreenType();
    	
    	// For example, an object that reports false is still playable in COMPANION mode, while an
    	// object that reports true is not playable in UNAVAILABLE mode.
    	return (cst==CompanionScreenType.COMPANION || obj.isTechnicallyPlayable()) && (cst!=CompanionScreenType.UNAVAILABLE);
    }
    
    /**
     * Derives the record button's label, icon and enabled state from the program stored in the
     * preview's tag, and returns its scheduled state. It returns null when RecordingsDataManager
     * is not instantiated, in which case the button is disabled, or when no program is tagged.
     */
    private RecordingsDataManager.Task setRecordButtonStatus(View preview) throws InstantiationException{
    	Button recButton = ((Button)preview.findViewById(R.id.live_tv_preview_record));
		
    	if (RecordingsDataManager.isInstantiated()){
    		//If we have an item to set the state for
    		final ItvTvAssetObject details = (ItvTvAssetObject)preview.getTag();
    		if(details!=null){
    			String recString = null;
    			final RecordingsDataManager.Task scheduledState = RecordingsDataManager.getInstance().getScheduledState(details);
				int drawable;
				// UNSCHEDULED offers Record. Every scheduled state offers cancel_recording, with
				// an icon chosen by kind: series states use the series marker, conflicting uses
				// the warning marker, and single states use the plain marker.
				switch(scheduledState){

					case UNSCHEDULED:
						recString = getContext().getString(R.string.record);
						drawable = R.drawable.rec_marker;
						recButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
						break;
					case SERIES_RECORDING:
						recString = getContext().getString(R.string.cancel_recording);
						drawable = R.drawable.rec_ser_marker;
						recButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
						break;
					case CONFLICTING_RECORDING:
						recString = getContext().getString(R.string.cancel_recording);
						drawable = R.drawable.rec_warning_marker;
						recButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
						break;
					case SERIES_RECORDING_DISABLED:
						recString = getContext().getString(R.string.cancel_recording);
						drawable = R.drawable.rec_ser_marker;
						recButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
						break;
					case SINGLE_RECORDING:
						recString = getContext().getString(R.string.cancel_recording);
						drawable = R.drawable.rec_marker;
						recButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
						break;
					case SINGLE_RECORDING_DISABLED:
						recString = getContext().getString(R.string.cancel_recording);
						drawable = R.drawable.rec_marker;
						recButton.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
						break;
					default:
						// Any other state leaves recString null, so the button keeps its current
						// label and icon.
						break;
    			}

				if(recString!=null){
					recButton.setText(recString);
				} 

				recButton.setTag(details);
				// The button is enabled only while the program's end time is not yet past. For
				// example, a program ending at 21:00 leaves it disabled at 21:01.
				recButton.setEnabled((details.getEndTime()>=System.currentTimeMillis()?true:false));
				return scheduledState;
    		}
		} else {
			// Without an instantiated recordings manager nothing can be scheduled, so the button
			// is disabled.
			recButton.setEnabled(false);
		}
    	// Reached when the manager is missing or the preview has no program tag.
    	return null;
    }
    
    /**
     * The start time is inclusive and the end time exclusive; the duration is in seconds and is
     * scaled to milliseconds. For example, a 1800-second program that starts at 10:00 is current
     * from 10:00 up to, but not including, 10:30.
     */
    private boolean isCurrent(ItvTvAssetObject program){
    	return program.getStartDateTime() <= System.currentTimeMillis() && program.getStartDateTime()+(program.getDuration()*1000) > System.currentTimeMillis();
    }
    
    /**
     * Joins the item titles with ", ". For example, items A and B give "A, B, ", which is trimmed
     * to "A, B". An empty list gives "".
     */
    private String getBundleTitlesList(ItvList<ItvCommonObject> bundleContents){
    	
    	String result = "";
    	for(ItvCommonObject asset : bundleContents){
    		result+=asset.getTitle()+", ";
    	}
    	
    	if(!result.equals("")){
    		// Cuts the trailing ", " left by the loop; the guard keeps an empty result from being
    		// cut.
    		result=result.substring(0, result.length()-2);
    	}
    	
    	return result;
    }

    /**
     * Decides how to obtain and play a VOD item. Items that can be played here either run a
     * Purchase task directly or go through the PIN dialog. Items that can't be played here first
     * show a warning dialog, whose OK button continues with the purchase.
     */
    private void purchaseAndPlay(final ItvVodAssetObject details){

        ItvLog.d(TAG, "purchaseAndPlay called for " + details.getTitle());
        if(isTechnicallyPlayable(details)){
	    	// A free, unowned item is obtained through Purchase without asking for a PIN.
	    	if(details.isFree() && !details.isPurchased()){
	    	   new Purchase().execute(details);
	    	} else if(!details.isPurchased()){
	    		// A PIN is only asked for paid items, and only when the account requires one.
	    		if(FollowUpData.getInstance().requiresPin && !details.isFree()){
	    			showPinPurchaseDialog(details);
	    		} else {
	    			new Purchase().execute(details);
	    		}
	    	} else if (details.isFree()){
	    		new Purchase().execute(details);
	    	}
	    } else {
	    	// Warns that the video can't be played here; OK continues with the purchase and Cancel
	    	// only closes the dialog.
	    	final AlertDialog notHLS = new AlertDialog.Builder(getContext()).create();
	    	notHLS.setTitle("");
	    	notHLS.setMessage(getContext().getResources().getString(R.string.video_not_hls));
	    	notHLS.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This path checks requiresPin without testing isFree, so a free item also
					// asks for a PIN here.
					if(FollowUpData.getInstance().requiresPin){
		    			showPinPurchaseDialog(details);
		    		} else {
		    			new Purchase().execute(details);
		    		}
					notHLS.dismiss();
				}
			});
	    	notHLS.setButton(AlertDialog.BUTTON_NEGATIVE, getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
	    	notHLS.show();
	    }
    }
    
    /**
     * Obtains a VOD item in the background and starts its playback on success. The result is the
     * playable asset: the item itself, or the first item of a bundle. A null result means nothing
     * should play.
     */
    private class Purchase extends AsyncTask<ItvVodAssetObject, Void, ItvVodAssetObject>{

    	/**
    	 * Created in onPreExecute and dismissed in onPostExecute, both of which run on the UI
    	 * thread.
    	 */
    	ProgressDialog pd;
    	/**
    	 * Set only when the purchase call itself fails; onPostExecute reads it to choose the
    	 * message.
    	 */
    	EdgeCommException error = null;

    	@Override
    	public void onPreExecute(){
    		// An indeterminate spinner that the user can dismiss.
    		pd=ProgressDialog.show(getContext(), null, getContext().getText(R.string.purchase_dialog_message), true, true);
    	}

    	@Override
    	protected ItvVodAssetObject doInBackground(ItvVodAssetObject... params) {
    		// A null item yields no asset, so onPostExecute only dismisses the spinner.
    		if(params[0]==null){
    			return null;
    		} else if (params[0].isPurchased()){
    			// An owned bundle resolves to the full details of its first item. An empty bundle,
    			// or a fetch failure, falls through to null.
    			if(params[0].getType()==ItvObjectType.BUNDLE){
    				try {
						ItvList<ItvCommonObject> contents = VodDataManager.getInstance().getBundleContents(params[0]);
						if (!contents.isEmpty()) {
							return VodDataManager.getInstance().get(contents.get(0));
						}
					} catch (EdgeCommException e) {
						ItvLog.w(TAG, e.toString());
					} catch (InstantiationException e) {
						ItvLog.w(TAG, e.toString());
					}
    			} else {
    				// An owned single asset needs no purchase call and is returned as is.
    				return params[0];
    			}
    		} else {
    			try {
					// Buys the item. If the result is a bundle, it is replaced by the full details
					// of the bundle's first item, or by null when the bundle is empty.
					ItvVodAssetObject pVal = VodDataManager.getInstance().purchase(getContext(), params[0]);
    				//return the purchased asset, or if the purchased asset was a bundle, get the first item in that bundle
					if(pVal!=null&&pVal.getType()==ItvObjectType.BUNDLE){
						ItvList<ItvCommonObject> contents = VodDataManager.getInstance().getBundleContents(pVal);
						return contents.isEmpty() ? null : VodDataManager.getInstance().get(contents.get(0));
					} else {
						return pVal;
					}
				} catch (EdgeCommException e) {
					// Kept so that onPostExecute can report a purchase-limit failure.
					error = e;
				} catch (InstantiationException e) {
					ItvLog.w(TAG, e.toString());
				}
    		}

    		// Any failure path ends here with no asset.
    		return null;
    	}

    	@Override
    	protected void onPostExecute(ItvVodAssetObject asset){
    		// The spinner is dismissed before any outcome is handled.
    		pd.dismiss();

    		// Any non-null result is reported as a VOD purchase and played, including items that
    		// were already owned.
    		if(asset!=null){
                ((MainActivity)getContext()).getAnalyticsListener().onVodPurchase();
    			((MainActivity)getContext()).startPlaybackOf(asset, false, true);
    		} else if (error!=null && error.getError()!=null && error.getError().getReturnCode()==EdgeCommError.PURCHASE_LIMIT_EXCEEDED){
    			Toast.makeText(getContext(), R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
    		}
    	}
    }

    /**
     * Asks for the account PIN before running a Purchase. The dialog stays open until the PIN
     * matches or the user cancels.
     */
    private void showPinPurchaseDialog(final ItvVodAssetObject asset){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    	
    	builder.setTitle(R.string.confirm_purchase);
    	
    	final EditText edit = new EditText(getContext());
    	edit.setHint(R.string.pin_hint);
    	
    	builder.setView(edit);
    	
    	// Null listeners are placed here because the positive button is given its own listener in
    	// onShow, so that a wrong PIN does not close the dialog.
    	builder.setPositiveButton(R.string.ok, null);
    	builder.setNegativeButton(R.string.cancel, null);
    	
    	final AlertDialog dialog = builder.create();
    	
    	// When the field gains focus, the soft keyboard is forced visible so the PIN can be typed
    	// straight away.
    	edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
				
			}
		});
    	
    	// The dialog's buttons only exist once it is shown, so the positive button is wired here.
    	dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(asset);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String enteredPin = edit.getEditableText().toString();
						// Compares the typed text with the current account's PIN, so
						// currentAccount must be set when this runs.
						boolean pinIsRight = enteredPin.equals(FollowUpData.getInstance().currentAccount.getPIN());
						if(pinIsRight){
							new Purchase().execute(((ItvVodAssetObject)v.getTag()));
							dialog.dismiss();
						} else {
							// On a wrong PIN the field is cleared and shows the wrong_pin hint,
							// and the dialog stays open for another try.
							edit.setHint(R.string.wrong_pin);
							edit.setText("");
						}
					}
				});
			}
		});
    	
    	dialog.show();
    }
    
    /**
     * Nothing is saved; an empty Bundle is returned every time.
     */
    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    /**
     * The details pane has no title content, so an empty View is returned after the superclass
     * call.
     */
    @Override
    public View getTitleView(Void rootObject) throws InstantiationException {
        super.getTitleView(rootObject);
        return new View(getContext());
    }
    
    /**
     * Converts seconds to an hours-and-minutes label, dropping leftover seconds. For example, 5400
     * gives 1 hour and 30 minutes, 3600 gives "1 hour " with a trailing space, and anything under
     * 60 gives "".
     */
    private String formatDuration(int durationSec){
		String ret = "";
		int hours = durationSec / 3600;
		int minutes = (durationSec / 60) % 60;
		
		//If we have hours, format
		if(hours==1){
			ret+=hours+" "+getContext().getResources().getString(R.string.hour)+" ";
		} else if (hours > 1){
			ret+=hours+" "+getContext().getResources().getString(R.string.hours)+" ";
		}
		
		if(minutes==1){
			ret+=minutes+" "+getContext().getResources().getString(R.string.minute);
		} else if (minutes > 1){
			ret+=minutes+" "+getContext().getResources().getString(R.string.minutes);
		}
		
		return ret;
	}
    
    /**
     * Returns "" for zero or negative day counts. For example, 1 gives the singular day string and
     * 3 gives the plural days string.
     */
    private String formatRentDuration(int durationDays){
		String ret = "";
		//If we have days, format
		if(durationDays==1){
			ret+=durationDays+" "+getContext().getResources().getString(R.string.day);
		} else if (durationDays > 1){
			ret+=durationDays+" "+getContext().getResources().getString(R.string.days);
		}
		
		return ret;
	}
    
    /**
     * Free items show the free string; other items show the price, a slash and the rental length.
     * For example, a price string of "4.99" and a rent time of 2 give "4.99 / 2 days".
     */
    private String getRentText(ItvVodAssetObject details){
    	return details.isFree()?
    							getContext().getString(R.string.free):
    							(details.getPriceString()+" / "+formatRentDuration(details.getRentTime()));
    }

    /**
     * Re-presents this content through its fragment, so the buttons are rebuilt with the new
     * playable state. A missing instance or a detached fragment is ignored.
     */
    @Override
    public void notifyPlayableUpdated() {
        ItvLog.d(TAG, "Representing content");
        try {
            this.getFragment().presentContent(this);
        }
        catch (InstantiationException | FragmentDetachedException e) {
            // ignore
        }
    }
}
