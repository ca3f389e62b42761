/*
 * Builds and shows popup preview dialogs for TV schedule items, VOD assets and VOD bundles,
 * filling each from data fetched on a background AsyncTask and wiring its buttons to playback,
 * purchase and DVR recording. present picks presentTv, presentVod or presentBundle from the item
 * type; each inflates the shared preview layout, swaps its ViewStub for a type-specific body,
 * shows the dialog, then loads details and any trailer off the UI thread before showing either the
 * content or the error view. Purchases run through purchaseAndPlay, an optional PIN dialog and the
 * Purchase task, which ends by starting playback on the hosting MainActivity. For TV programs the
 * preview view itself is shared state: its plain tag holds the program and its keyed tags hold the
 * chosen DVR and record type, which the scheduling methods, Record, UnRecord and
 * ButtonOnClickListener read and update.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.vallenex.android.constants.ItvObjectType;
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
import com.vallenex.android.itvfusion.devices.shared.CompanionScreenType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.RecSchedulesAdapter;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Holds no per-dialog state in fields; each preview keeps its own state in local finals, task
 * fields and view tags, so several previews can be open without sharing data.
 */
public class PreviewHandler {
	
	/**
	 * Log tag used by every warning and debug line written here.
	 */
	private static final String TAG 							= PreviewHandler.class.getSimpleName();
	
	/**
	 * Themed wrapper used to build every dialog and inflate every view; its base context is cast
	 * to MainActivity in several places, so the Context given to the constructor has to be that
	 * activity.
	 */
	private ContextThemeWrapper mContext;
	
	/**
	 * Wrapping the caller's context with the popup style makes every dialog and inflated layout
	 * built here pick up that theme.
	 */
	public PreviewHandler(Context context) {
		mContext = new ContextThemeWrapper(context, R.style.Minerva_Popup);
	}
	
	/**
	 * Dispatches on the item's type; any type other than the three handled opens nothing and
	 * returns quietly.
	 */
	public void present(final ItvCommonObject item) throws InstantiationException {
        if(mContext != null) {
        	switch (item.getType()) {
        		case TV_SCHEDULE:
					presentTv(item);
					break;
				case ASSET:
					presentVod(item);
					break;
				case BUNDLE:
					presentBundle(item);
					break;
				default:
					break;
        	}
        }
	}
	
    /**
     * Shows the preview for a single VOD asset, or a bundle reached through this path, with watch,
     * resume, rent and trailer buttons set from the fetched details.
     */
    private void presentVod(final ItvCommonObject item) throws InstantiationException {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Inflated with no parent, so the root has no layout params until they are set after the
        // dialog is shown.
        final View preview = LayoutInflater.from(mContext).inflate(R.layout.preview, null);
        ((ViewStub) preview.findViewById(R.id.preview_content)).setLayoutResource(R.layout.vod_preview);
        
        // The dialog is shown before the stub is inflated and before any data arrives, so the user
        // first sees the layout's progress indicator while the background task runs.
        final AlertDialog previewDialog = builder.create();
        previewDialog.setView(preview, 0, 0, 0, 0);
        previewDialog.setCanceledOnTouchOutside(true);
        previewDialog.show();
        
        // Gives the parentless root fixed preview dimensions so the dialog's content frame sizes
        // it to them rather than wrapping the content.
        preview.setLayoutParams(new FrameLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.preview_width), (int) mContext.getResources().getDimension(R.dimen.preview_height)));
        ((ViewStub) preview.findViewById(R.id.preview_content)).inflate();
        
        // get VIDEO thumbnail
        VodDataManager.getInstance().putThumbnail(item, (int) mContext.getResources().getDimension(R.dimen.poster_preview_width), (int) mContext.getResources().getDimension(R.dimen.poster_preview_height), ((ImageView) preview.findViewById(R.id.vod_preview_poster)));
        
        // The three fields below are written in doInBackground and read in onPostExecute, which
        // AsyncTask runs after the background work, so the UI thread sees the finished values.
        new AsyncTask<ItvCommonObject, Void, Void>() {
        	
        	ItvTrailerObject trailer = null;
        	ItvVodAssetObject details = null;
        	ItvCommonObject firstPlayable = null;
        	
    		@Override
			protected Void doInBackground(ItvCommonObject... params) {
				try {
                	// A null result is not treated as an exception; onPostExecute checks for it
                	// and shows the error view.
                	details = VodDataManager.getInstance().get(params[0]);
                	
                	// get 1st playable video for bundle
                	if (details != null && details.getType() == ItvObjectType.BUNDLE) {
                		ItvList<ItvCommonObject> contents = VodDataManager.getInstance().getBundleContents(details);
                		// An empty bundle cancels the task, so onCancelled shows the error instead
                		// of onPostExecute; the trailer lookup below still runs but its result is
                		// never shown.
                		if (contents.isEmpty()) {
                			cancel(true);
                		} else {
                			// The first bundle entry becomes the watch button's target later,
                			// because the bundle itself is not what gets played.
                			firstPlayable = contents.get(0);
                		}
                	}
                	
                	// The trailer is fetched only when the details say one exists, saving a round
                	// trip otherwise.
                	if (details != null && details.hasTrailer()) {
                		trailer = VodDataManager.getInstance().getTrailer(details);
                	}
                } catch (EdgeCommException e) {
            		// Any communication or manager failure cancels the task, which routes to
            		// onCancelled and the error view.
            		ItvLog.w(TAG, e.toString());
            		cancel(true);
                } catch (InstantiationException e) {
                	ItvLog.w(TAG, e.toString());
                	cancel(true);
                }
                
                return null;
			}
        	
        	@Override
        	protected void onPostExecute(Void result) {        		
            	// Reached when the lookup returned null without throwing; the content view is left
            	// untouched and only the error view is shown.
            	if (details == null) {
            		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
            	} else {
            		// A null title shows the restricted string instead of an empty heading.
            		if (details.getTitle() != null) {
                    	((TextView) preview.findViewById(R.id.vod_preview_title)).setText(details.getTitle());
                	} else {
                		((TextView) preview.findViewById(R.id.vod_preview_title)).setText(R.string.restricted);
                	}
                    ((TextView) preview.findViewById(R.id.vod_preview_description)).setText(details.getDescription());
                    ((TextView) preview.findViewById(R.id.vod_preview_rating)).setText(details.getRating());
                    ((TextView) preview.findViewById(R.id.vod_preview_genre)).setText(details.getGenre());
                    ((TextView) preview.findViewById(R.id.vod_preview_duration)).setText(formatDuration(details.getDuration()));
                    // Only an exact empty string hides the director row; any other value is shown
                    // after the localized label.
                    if (!"".equals(details.getDirector())) { 
                    	((TextView) preview.findViewById(R.id.vod_preview_director)).setText(mContext.getResources().getString(R.string.director) + " " + details.getDirector());
                    } else {
                        preview.findViewById(R.id.vod_preview_director).setVisibility(View.GONE);
                    }
                    // Same rule as the director row: only an exact empty string hides the cast
                    // line.
                    if (!"".equals(details.getCast())) { 
                    	((TextView) preview.findViewById(R.id.vod_preview_cast)).setText(mContext.getResources().getString(R.string.cast) + " " + details.getCast());
                    } else {
                        preview.findViewById(R.id.vod_preview_cast).setVisibility(View.GONE);
                    }
                    // Outer branch covers items the user does not need to rent now: owned, free,
                    // purchasing switched off, or blocked for playback; everything else gets the
                    // rent button. For example, purchasing off and an unpaid asset takes this
                    // branch, fails the inner check and leaves watch disabled.
                    if (details.isPurchased() || details.isFree() || !ItvEdgeManager.PURCHASE_ALLOWED || details.isNotAllowedForPlayback()) {
                        // Watch becomes active only when the device can play it, the user owns it
                        // or it is free, and playback is not blocked; every other case in this
                        // branch disables the button.
                        if (isTechnicallyPlayable(details) && (details.isPurchased() || details.isFree()) && !details.isNotAllowedForPlayback()) {
                        	// For bundles the first content item is the tag; an empty bundle
                        	// cancelled the task earlier, so firstPlayable is set whenever this
                        	// runs.
                        	if (details.getType() == ItvObjectType.BUNDLE) {
	                    		preview.findViewById(R.id.vod_preview_watch).setTag(firstPlayable);
	                    	} else {
	                    		preview.findViewById(R.id.vod_preview_watch).setTag(details);
	                    		// A stored position above zero means playback was started before,
	                    		// so the label switches to resume.
	                    		if (details.getPosition() > 0) {
	                        		((Button) preview.findViewById(R.id.vod_preview_watch)).setText(R.string.resume);
	                        	}
	                    	}
                            // The click reads the target from the button's tag, so the listener
                            // works for both a single asset and a bundle's first item.
                            preview.findViewById(R.id.vod_preview_watch).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                        			// Owned assets start at their saved position; free but unowned
                        			// ones go through purchaseAndPlay, which for free assets skips
                        			// the PIN and runs Purchase directly.
                        			if (((ItvVodAssetObject) v.getTag()).isPurchased()) {
                        				((MainActivity) mContext.getBaseContext()).startPlaybackOf((ItvVodAssetObject) v.getTag(), false, true, ((ItvVodAssetObject) v.getTag()).getPosition());
                        			} else if (((ItvVodAssetObject) v.getTag()).isFree()) {
                        				purchaseAndPlay((ItvVodAssetObject) v.getTag());
                        			}
                                    // The preview closes after the click whichever path ran.
                                    previewDialog.dismiss();
                                }
                            });
                        } else {
                        	preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
                        }
                    } else {
                    	// Rental path: bundles still target their first item, while single assets
                    	// also show the price and rental length on the button.
                    	if (details.getType() == ItvObjectType.BUNDLE) {
                    		preview.findViewById(R.id.vod_preview_watch).setTag(firstPlayable);
                    	} else {
                    		preview.findViewById(R.id.vod_preview_watch).setTag(details);
                    		((Button) preview.findViewById(R.id.vod_preview_watch)).setText(getRentText(details));
                    	}
                        // Every click in the rental path goes through purchaseAndPlay, which
                        // handles the device warning and PIN before buying.
                        preview.findViewById(R.id.vod_preview_watch).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                purchaseAndPlay((ItvVodAssetObject)v.getTag());
                                previewDialog.dismiss();
                            }
                        });
                        // Without a signed-in account nothing can be bought, so the rent button is
                        // disabled.
                        if (FollowUpData.getInstance().currentAccount == null) {
                            preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
                        }
                    }
                    // Restricted items hide the watch button but keep its space, so the layout
                    // does not shift.
                    if (details.isRestricted()) {
                    	preview.findViewById(R.id.vod_preview_watch).setVisibility(View.INVISIBLE);
                    }
                    
                    // The trailer button is live only when a trailer was fetched and the device
                    // can play it; otherwise it stays visible but disabled.
                    if ((trailer != null) && (isTechnicallyPlayable(trailer))) {
                    	preview.findViewById(R.id.vod_preview_trailer).setTag(trailer);
                    	preview.findViewById(R.id.vod_preview_trailer).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ((MainActivity) mContext.getBaseContext()).startPlaybackOf((ItvCommonObject) v.getTag(), false, true);
                                previewDialog.dismiss();
                            }
                        });
                    } else {
                    	preview.findViewById(R.id.vod_preview_trailer).setEnabled(false);
                    }
                    // Restricted items hide the trailer button as well, independent of whether a
                    // trailer exists.
                    if (details.isRestricted()) {
                    	preview.findViewById(R.id.vod_preview_trailer).setVisibility(View.INVISIBLE);
                    }
                    
                    // Swapping progress for content is the last step, so the user never sees a
                    // half-filled layout.
                    preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
            	}
        	}
        	
        	// Runs instead of onPostExecute whenever doInBackground cancelled, showing the error
        	// view.
        	@Override
        	protected void onCancelled(Void result) {
        		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                preview.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
        	}
        	
        }.execute(item);
    }
	
	/**
	 * Shows the bundle preview: the description lists the bundle's item titles, and the watch
	 * button always goes through purchaseAndPlay with the bundle itself as target.
	 */
	private void presentBundle(final ItvCommonObject item) throws InstantiationException {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        final View preview = LayoutInflater.from(mContext).inflate(R.layout.preview, null);
        ((ViewStub) preview.findViewById(R.id.preview_content)).setLayoutResource(R.layout.vod_bundle_preview);
        
        // Same show-first order as presentVod: the progress indicator is visible until the
        // background task finishes.
        final AlertDialog previewDialog = builder.create();
        previewDialog.setView(preview, 0, 0, 0, 0);
        previewDialog.setCanceledOnTouchOutside(true);
        previewDialog.show();
        
        preview.setLayoutParams(new FrameLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.preview_width), (int) mContext.getResources().getDimension(R.dimen.preview_height)));
        ((ViewStub) preview.findViewById(R.id.preview_content)).inflate();
        
        // get VIDEO thumbnail
        VodDataManager.getInstance().putThumbnail(item, (int) mContext.getResources().getDimension(R.dimen.poster_preview_width), (int) mContext.getResources().getDimension(R.dimen.poster_preview_height), ((ImageView) preview.findViewById(R.id.vod_preview_poster)));
        
        // Fields below are filled in doInBackground and read by onPostExecute on the UI thread.
        new AsyncTask<ItvCommonObject, Void, Void>() {
        	
        	ItvTrailerObject trailer = null;
        	ItvVodAssetObject details = null;
        	ItvList<ItvCommonObject> bundleContents = null;
            ItvCommonObject firstPlayable = null;
        	
    		@Override
			protected Void doInBackground(ItvCommonObject... params) {
				try {
                	// A null result leads to the error view in onPostExecute rather than a
                	// cancellation.
                	details = VodDataManager.getInstance().get(params[0]);
                	
                	if (details != null && details.getType() == ItvObjectType.BUNDLE) {
                		// The contents are kept so onPostExecute can build the comma-separated
                		// title list for the description.
                		bundleContents = VodDataManager.getInstance().getBundleContents(details);
                        // Unlike presentVod, an empty bundle does not cancel here; the preview
                        // still opens with an empty title list.
                        if (!bundleContents.isEmpty()) {
                            firstPlayable = bundleContents.get(0);
                        }
                	}
                	
                	// Trailer fetched only when the details advertise one.
                	if (details != null && details.hasTrailer()) {
                		trailer = VodDataManager.getInstance().getTrailer(details);
                	}
                } catch (EdgeCommException e) {
                	// Failures cancel the task so onCancelled shows the error view.
                	ItvLog.w(TAG, e.toString());
                	cancel(true);
                } catch (InstantiationException e) {
                	ItvLog.w(TAG, e.toString());
                	cancel(true);
                }
                
                return null;
			}
        	
        	@Override
        	protected void onPostExecute(Void result) {
        		// Null details without an exception show the error view and leave the content
        		// hidden.
        		if (details == null) {
            		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
            	} else {
            		((TextView) preview.findViewById(R.id.vod_preview_title)).setText(details.getTitle());
                    ((TextView) preview.findViewById(R.id.vod_preview_description)).setText(getBundleTitlesList(bundleContents) + System.getProperty("line.separator") + System.getProperty("line.separator") + details.getDescription());
                    
                    // The tag is the bundle itself; when it is owned, Purchase skips buying and
                    // resolves the first item to play.
                    preview.findViewById(R.id.vod_preview_watch).setTag(details);
                    // The click runs purchaseAndPlay even for owned bundles, because Purchase is
                    // also where a bundle is turned into a playable item.
                    preview.findViewById(R.id.vod_preview_watch).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            purchaseAndPlay((ItvVodAssetObject)v.getTag());
                            previewDialog.dismiss();
                        }
                    });
                    
                    // Owned, free or purchase-disabled bundles keep the layout's label; every
                    // other bundle shows the price and rental length, and is disabled without a
                    // signed-in account.
                    if (details.isPurchased() || details.isFree() || !ItvEdgeManager.PURCHASE_ALLOWED) {
                        if (isTechnicallyPlayable(details) && !details.isPurchased()) {
                        	details.isFree();
                        }
                    } else {
                        ((Button) preview.findViewById(R.id.vod_preview_watch)).setText(getRentText(details));
                        if (FollowUpData.getInstance().currentAccount == null) {
                            preview.findViewById(R.id.vod_preview_watch).setEnabled(false);
                        }
                    }
                    // Restricted bundles, and bundles blocked for playback, hide the watch button
                    // while keeping its space.
                    if (details.isRestricted() || details.isNotAllowedForPlayback()) {
                    	preview.findViewById(R.id.vod_preview_watch).setVisibility(View.INVISIBLE);
                    }
                    
                    // Trailer button active only for a fetched trailer the device can play;
                    // otherwise disabled.
                    if ((trailer != null) && (isTechnicallyPlayable(trailer))) {
                    	preview.findViewById(R.id.vod_preview_trailer).setTag(trailer);
                    	preview.findViewById(R.id.vod_preview_trailer).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ((MainActivity) mContext.getBaseContext()).startPlaybackOf((ItvCommonObject) v.getTag(), false, true);
                                previewDialog.dismiss();
                            }
                        });
                    } else {
                    	preview.findViewById(R.id.vod_preview_trailer).setEnabled(false);
                    }
                    // Restricted bundles hide the trailer button too.
                    if (details.isRestricted()) {
                    	preview.findViewById(R.id.vod_preview_trailer).setVisibility(View.INVISIBLE);
                    }
                    
                    // Content replaces the progress indicator only after every field and listener
                    // is set.
                    preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
            	}
        	}
        	
        	@Override
        	protected void onCancelled(Void result) {
        		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                preview.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
        	}
        	
        }.execute(item);
    }
	
	/**
	 * Shows the preview for a scheduled TV program, with watch-now for the airing channel, a
	 * trailer button and the record toggle with its scheduling pages.
	 */
	private void presentTv(final ItvCommonObject item) throws InstantiationException {        
        if(mContext != null) {
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        	final View preview = LayoutInflater.from(mContext).inflate(R.layout.preview, null);
        	((ViewStub) preview.findViewById(R.id.preview_content)).setLayoutResource(R.layout.live_tv_preview);
        	
        	// The dialog shows its progress indicator while the program details load in the
        	// background.
        	final AlertDialog previewDialog = builder.create();
        	previewDialog.setView(preview, 0, 0, 0, 0);
        	previewDialog.setCanceledOnTouchOutside(true);
        	previewDialog.show();
        	
        	preview.setLayoutParams(new FrameLayout.LayoutParams((int) mContext.getResources().getDimension(R.dimen.preview_width), (int) mContext.getResources().getDimension(R.dimen.preview_height)));
        	((ViewStub) preview.findViewById(R.id.preview_content)).inflate();
        	
        	// get TV thumbnail
        	EpgDataManager.getInstance().putThumbnail(item, (int) mContext.getResources().getDimension(R.dimen.poster_preview_width), (int) mContext.getResources().getDimension(R.dimen.poster_preview_height), ((ImageView) preview.findViewById(R.id.live_tv_preview_poster)));
        	
        	// The task fields below are set in doInBackground and read in onPostExecute.
        	new AsyncTask<ItvCommonObject, Void, Void>() {
            	
        		ItvTvAssetObject details = null;
        		ItvTrailerObject trailer = null;
            	
        		@Override
        		protected Void doInBackground(ItvCommonObject... params) {                 	
                    try {
                    	// A null result leads to the error branch in onPostExecute.
                    	details = EpgDataManager.getInstance().getTvAssetObject(params[0]);
                    	if ((details != null) && (details.hasTrailer())) {               		
                    		trailer = EpgDataManager.getInstance().getTrailer(details);
                    	}
                    } catch (EdgeCommException e) {
                    	// Failures cancel the task so onCancelled shows the error view instead of
                    	// onPostExecute.
                    	cancel(true);
                    	ItvLog.w(TAG, e.toString());
                    } catch (InstantiationException e) {
                    	cancel(true);
                    	ItvLog.w(TAG, e.toString());
                    }
                    
                    return null;
        		}
            	
            	protected void onPostExecute(Void result) {
            		// The error view is also shown when the EPG manager is not instantiated,
            		// because the channel lookup below depends on it.
            		if ((details == null) || (!EpgDataManager.isInstantiated())) {
                		// Edge communication error
                		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                        // Content is hidden as well as the progress, so only the error view
                        // remains.
                        preview.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                        preview.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
                	} else {
                		try {
	                		// The preview's plain tag holds the program from here on;
	                		// scheduleForRecording, unscheduleForRecording, setRecordButtonStatus
	                		// and the Record tasks all read it, so it has to be set before any of
	                		// them run.
	                		preview.setTag(details);
							
	                		// A null title shows the restricted string.
	                		if (details.getTitle() != null) {
	                        	((TextView) preview.findViewById(R.id.live_tv_preview_title)).setText(details.getTitle());
	                    	} else {
	                    		((TextView) preview.findViewById(R.id.live_tv_preview_title)).setText(mContext.getString(R.string.restricted));
	                    	}
	                        ((TextView) preview.findViewById(R.id.live_tv_preview_description)).setText(details.getDescription());
	                        // Uses the device's 12 or 24-hour preference for the start time.
	                        final DateFormat df = android.text.format.DateFormat.getTimeFormat(mContext);
	                        ((TextView) preview.findViewById(R.id.live_tv_preview_startdatetime)).setText(df.format(new Date(details.getStartDateTime())));
	                        // The channel is looked up by id; when none is found the call sign
	                        // stays blank and the watch button keeps its state from the layout.
	                        ItvCommonObject channel = EpgDataManager.getInstance().getChannelWithId(details.getChannelId());
	                        if (channel != null) {
	                        	((TextView) preview.findViewById(R.id.live_tv_preview_onchannel)).setText(channel.getCallSign());
	                        }
	                        ((TextView) preview.findViewById(R.id.live_tv_preview_rating)).setText(details.getRating());
	                        ((TextView) preview.findViewById(R.id.live_tv_preview_genre)).setText(details.getGenre());
	                        ((TextView) preview.findViewById(R.id.live_tv_preview_duration)).setText(formatDuration(details.getDuration()));
	                        // Only an exact empty string hides the director row.
	                        if (!"".equals(details.getDirector())) { 
	                        	((TextView) preview.findViewById(R.id.live_tv_preview_director)).setText(mContext.getResources().getString(R.string.director) + " " + details.getDirector());
	                        } else {
	                            preview.findViewById(R.id.live_tv_preview_director).setVisibility(View.GONE);
	                        }
	                        // Only an exact empty string hides the cast row.
	                        if (!"".equals(details.getCast())) { 
	                        	((TextView) preview.findViewById(R.id.live_tv_preview_cast)).setText(mContext.getResources().getString(R.string.cast) + " " + details.getCast());
	                        } else {
	                            preview.findViewById(R.id.live_tv_preview_cast).setVisibility(View.GONE);
	                        }
	                        // Trailer button wired only for a fetched trailer this device can
	                        // play; otherwise it is removed from the layout entirely.
	                        if ((trailer != null) && (isTechnicallyPlayable(trailer))) {
	                        	preview.findViewById(R.id.live_tv_preview_trailer).setTag(trailer);
	                        	preview.findViewById(R.id.live_tv_preview_trailer).setOnClickListener(new View.OnClickListener() {
	                                public void onClick(View v) {
	                                    ((MainActivity) mContext.getBaseContext()).startPlaybackOf((ItvCommonObject) v.getTag(), false);
	                                    previewDialog.dismiss();
	                                }
	                            });
	                        } else {
	                        	preview.findViewById(R.id.live_tv_preview_trailer).setVisibility(View.GONE);
	                        }
	
	                        // Watch-now needs a known channel, a program airing at this moment, a
	                        // non-null title and a playable channel; when any condition fails the
	                        // button keeps its layout state.
	                        if ((channel != null) && (isCurrent(details)) && (details.getTitle() != null) && (isTechnicallyPlayable(channel))) {
	                            preview.findViewById(R.id.live_tv_preview_watch).setEnabled(true);
	                            // The tag is the channel, not the program, so watching tunes to
	                            // the live channel.
	                            preview.findViewById(R.id.live_tv_preview_watch).setTag(channel);
	                            preview.findViewById(R.id.live_tv_preview_watch).setOnClickListener(new View.OnClickListener() {
	                                public void onClick(View v) {
	                                    ((MainActivity) mContext.getBaseContext()).startPlaybackOf((ItvCommonObject)v.getTag(), false, true);
	                                    previewDialog.dismiss();
	                                }
	                            });
	                        }
	                        
	                        // check for WHDVR support and enable recording if the program can be recorded or is already scheduled
	                        try {
	                        	// With a WHDVR present, the DVR selection heading switches to the
	                        	// WHDVR text.
	                        	if (RecordingsDataManager.getInstance().hasWHDVR()) {
	                        		((TextView) preview.findViewById(R.id.live_tv_preview_select_dvr_text)).setText(R.string.whdvr_present);
	                        	}
	                        	
	                        	// The current schedule state decides both whether the record
	                        	// button appears and whether it reads as record or cancel.
	                        	RecordingsDataManager.Task recState = RecordingsDataManager.getInstance().getScheduledState(details);
	                        	// The record button appears when the program can be recorded or
	                        	// already has a schedule of any kind, so existing recordings can
	                        	// be cancelled even when new ones would not be allowed.
	                        	if (RecordingsDataManager.isInstantiated() && (RecordingsDataManager.getInstance().isRecordable(details) || recState != RecordingsDataManager.Task.UNSCHEDULED)) {
	    	                    	// Any state other than unscheduled means a recording exists,
	    	                    	// so the label starts as cancel.
	    	                    	if (recState != RecordingsDataManager.Task.UNSCHEDULED) {
	    	                    		((Button) preview.findViewById(R.id.live_tv_preview_record)).setText(R.string.cancel_recording);
	    	                    	}
	                                preview.findViewById(R.id.live_tv_preview_record).setVisibility(View.VISIBLE);
	                                // The tag lets the toggle listener read the program back at
	                                // click time.
	                                preview.findViewById(R.id.live_tv_preview_record).setTag(details);
	                                ((ToggleButton) preview.findViewById(R.id.live_tv_preview_record)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											// Checking the toggle opens the schedule page for
											// unscheduled programs or the list of existing
											// schedules for scheduled ones; unchecking returns the
											// flipper to the summary page.
											if (isChecked) {
												try {
													// State is re-read at click time rather than using
													// the value captured when the preview opened, so
													// scheduling done since then is taken into account.
													RecordingsDataManager.Task recState = RecordingsDataManager.getInstance().getScheduledState((ItvTvAssetObject) buttonView.getTag());
													if (recState != RecordingsDataManager.Task.UNSCHEDULED) {
														unscheduleForRecording(preview);
													} else {
														scheduleForRecording(preview);
													}
												} catch (InstantiationException e) {
													ItvLog.w(TAG, e.toString());
												}
											} else {
												((ViewFlipper) preview.findViewById(R.id.live_tv_preview_flipper)).setDisplayedChild(0);
											}
							            	
											// The button label and colours are refreshed after
											// every toggle, and a failed refresh leaves the button
											// as it was.
											try {
												setRecordButtonStatus(preview);
											} catch (InstantiationException ex) {
											}
										}
	                                });
	    	                    	// Sets the initial label, icon, background and enabled state
	    	                    	// to match the schedule state.
	    	                    	setRecordButtonStatus(preview);
	    	                	}
	                        } catch (InstantiationException e) {
	                            // A recordings manager failure only skips the record controls; the
	                            // rest of the preview still shows.
	                            ItvLog.w(TAG, e.toString());
	                        }
	                        
	                        // Content replaces the progress indicator once everything above is
	                        // filled.
	                        preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
	                        preview.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
                		} catch (InstantiationException e) {
                			cancel(true);
                			ItvLog.w(TAG, e.toString());
                		}
                	}
            	}
            	
            	@Override
            	protected void onCancelled(Void result) {
            		// Shows only the error view when doInBackground cancelled.
            		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
                    preview.findViewById(R.id.preview_error).setVisibility(View.VISIBLE);
            	}
        	}.execute(item);
        }
    }
    
    /**
     * UNAVAILABLE always yields false; COMPANION yields true whatever the item says; any other
     * screen type defers to the item's own flag. For example, a non-playable item on a COMPANION
     * screen counts as playable.
     */
    private boolean isTechnicallyPlayable(ItvCommonObject item) {
        CompanionScreenType compScreen = ((MainActivity) mContext.getBaseContext()).getCompanionScreenType();
        return (compScreen == CompanionScreenType.COMPANION || item.isTechnicallyPlayable()) && compScreen != CompanionScreenType.UNAVAILABLE;
    }
    
    /**
     * The error dialog cannot be dismissed by back or an outside tap; the user has to press OK.
     */
    private void displayError(int errorMessage) {
        if (mContext != null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setMessage(errorMessage);
            dialogBuilder.setTitle(R.string.error);
            dialogBuilder.setPositiveButton(R.string.ok, null);
            dialogBuilder.setCancelable(false);
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        }
    }
    
    /**
     * Duration is in seconds, so it is scaled to milliseconds before the comparison. For example,
     * a start at 10:00 with duration 1800 counts as current from 10:00 up to but not including
     * 10:30.
     */
    private boolean isCurrent(ItvTvAssetObject details) {
        return details.getStartDateTime() <= System.currentTimeMillis() && details.getStartDateTime() + details.getDuration() * 1000 > System.currentTimeMillis();
    }
    
	/**
	 * Joins the item titles with ", " and strips the trailing separator. For example, items A and
	 * B give "A, B"; an empty list gives an empty string.
	 */
	private String getBundleTitlesList(ItvList<ItvCommonObject> list) {
		String titlesList = "";
		
		for (ItvCommonObject item : list) {
			titlesList = titlesList + item.getTitle() + ", ";
		}
		// The trim only runs when at least one title was appended, so an empty list does not fail
		// on substring.
		if (!titlesList.equals("")) {
			titlesList = titlesList.substring(0,titlesList.length()-2);
		}
		
		return titlesList;
	}
    
    /**
     * Decides whether to warn, ask for a PIN, or buy and play straight away.
     */
    private void purchaseAndPlay(final ItvVodAssetObject asset) {
    	ItvLog.d(TAG, "purchaseAndPlay called for "+asset.getTitle());
        // A paid item that this device cannot play gets a warning first; OK continues with the
        // purchase, Cancel drops it.
        if (!isTechnicallyPlayable(asset) && !asset.isFree() && !asset.isPurchased()) {
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setMessage(R.string.video_not_hls);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Inside the warning path the asset is known to be unfree, so only the
                    // account's PIN requirement is checked here.
                    if (FollowUpData.getInstance().requiresPin) {
                        showPinPurchaseDialog(asset);
                    } else {
                        new Purchase().execute(asset);
                    }
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.show();
        } else {
            // Free assets never ask for a PIN; paid ones ask only when the account requires it.
            if (FollowUpData.getInstance().requiresPin && !asset.isFree()) {
                showPinPurchaseDialog(asset);
            } else {
                new Purchase().execute(asset);
            }
        }
    }
    
    
    /**
     * Asks for the account PIN before buying; only a match starts the Purchase task.
     */
    private void showPinPurchaseDialog(final ItvVodAssetObject asset) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.confirm_purchase);
        final EditText edit = new EditText(mContext);
        edit.setHint(R.string.pin_hint);
        builder.setView(edit);
        // The positive button gets a null listener here and is rewired in onShow, which stops a
        // wrong PIN from closing the dialog automatically.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The asset rides on the button's tag so the click handler reads it back at click
                // time.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTag(asset);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String enteredPin = edit.getEditableText().toString();
                        // The entry is compared with the signed-in account's PIN as an exact
                        // string.
                        boolean pinIsRight = enteredPin.equals(FollowUpData.getInstance().currentAccount.getPIN());
                        if (pinIsRight) {
                            new Purchase().execute((ItvVodAssetObject)view.getTag());
                            dialog.dismiss();
                        } else {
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
     * Sets up page 1 of the flipper: single and series toggles plus a list of DVRs to pick a
     * destination from. A recording is sent only once both a destination and a type are chosen.
     */
    private void scheduleForRecording(final View preview) throws InstantiationException {
    	final ItvTvAssetObject details = (ItvTvAssetObject)preview.getTag();
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		final ToggleButton singleButton = (ToggleButton) preview.findViewById(R.id.live_tv_preview_single_rec); 
		final ToggleButton seriesButton = (ToggleButton) preview.findViewById(R.id.live_tv_preview_series_rec);
		
		// Series recording needs a series id; an empty id disables the series toggle.
		if (!details.getSeriesId().equals("")) {
			seriesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The two toggles exclude each other: checking one unchecks the other, and
					// unchecking clears the stored type so executeSchedule does nothing.
					singleButton.setChecked(false);
					if (((ToggleButton) v).isChecked()) {
						preview.setTag(R.id.rec_type, RecordingsDataManager.Task.SERIES_RECORDING);
					} else {
						preview.setTag(R.id.rec_type, null);
					}
	            	
					// Scheduling is attempted on every change; executeSchedule waits until both
					// the type and destination tags are set.
					executeSchedule(preview);
				}
			});
		} else {
			seriesButton.setEnabled(false);
		}
		
		singleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mirrors the series handler so only one record type is selected at a time.
				seriesButton.setChecked(false);
				if (((ToggleButton) v).isChecked()) {
					preview.setTag(R.id.rec_type, RecordingsDataManager.Task.SINGLE_RECORDING);
				} else {
					preview.setTag(R.id.rec_type, null);
				}
            	
				executeSchedule(preview);
			}
		});
		
		final LinearLayout dvrList = (LinearLayout) preview.findViewById(R.id.live_tv_preview_dvr_list);
		// Cleared first so opening the schedule page again does not add duplicate DVR entries.
		dvrList.removeAllViews();
		
		// Without a WHDVR each DVR that can record this program gets its own selectable entry.
		if (!RecordingsDataManager.getInstance().hasWHDVR()) {
			ArrayList<RecordingsDataManager.Dvr> dvrs = RecordingsDataManager.getInstance().getAllDVRsForProgram(details);
			for (RecordingsDataManager.Dvr dvr : dvrs) {
				final LinearLayout dvrView = (LinearLayout) inflater.inflate(R.layout.dvr_item, null);
				
				dvrView.setTag(dvr);
				// Only running DVRs accept taps; stopped ones and all their child views are
				// disabled and stay unselectable.
				if (dvr.isRunning()) {
					dvrView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Clicking the selected entry again does nothing; otherwise every
							// entry is deactivated and the tapped one activated, giving single
							// selection.
							if (!v.isActivated()) {
								LinearLayout holder = (LinearLayout) v.getParent();
								
								holder.setActivated(false);
								int dvrCount = holder.getChildCount();
								for (int i = 0; i < dvrCount; i++) {
									holder.getChildAt(i).setActivated(false);
								}
								v.setActivated(true);
								
								// Stores the chosen DVR on the preview for executeSchedule.
								preview.setTag(R.id.rec_dest, v.getTag());
								
								// Re-evaluates the type toggles now that a destination exists.
								setRecordTypeButtonStates(preview, dvrList);
							}
						}
					});
				} else {
					dvrView.setEnabled(false);
					for(int i=0; i<dvrView.getChildCount(); i++) {
						dvrView.getChildAt(i).setEnabled(false);
					}
				}
				
				if (dvr.isNDVR()) {
					((ImageView) dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
				} else {
					((ImageView) dvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
				}
				((TextView) dvrView.findViewById(R.id.dvr_item_name)).setText(dvr.getName());
				
				if (RecordingsDataManager.getInstance().hasWHDVR()) {
					preview.findViewById(R.id.live_tv_preview_whdvr_overlay).setVisibility(View.VISIBLE);
				}
				
				// Each entry is 100 dp wide and fills the list's height.
				dvrList.addView(dvrView, new ViewGroup.LayoutParams(LayoutUtils.dpToPixels(100), ViewGroup.LayoutParams.MATCH_PARENT));
			}
			
			// With no entry selected yet both type toggles start disabled.
			setRecordTypeButtonStates(preview, dvrList);
		} else {
			// With a WHDVR there is one fixed destination: its entry is placed in the overlay, the
			// normal list is hidden, and the destination is preselected.
			View whdvrView = inflater.inflate(R.layout.dvr_item, null);
			((ImageView) whdvrView.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);
			((TextView) whdvrView.findViewById(R.id.dvr_item_name)).setText("WHDVR");
			RelativeLayout whdvrOverlay = (RelativeLayout) preview.findViewById(R.id.live_tv_preview_whdvr_overlay);
			whdvrOverlay.addView(whdvrView);
			whdvrOverlay.setVisibility(View.VISIBLE);
			((View) dvrList.getParent()).setVisibility(View.GONE);
			
			whdvrView.setTag(RecordingsDataManager.Dvr.WHDVR);
			whdvrView.setActivated(true);
        	// Setting the destination up front means one tap on a type toggle is enough to
        	// schedule.
        	preview.setTag(R.id.rec_dest, RecordingsDataManager.Dvr.WHDVR);
        	setRecordTypeButtonStates(preview, whdvrOverlay);
		}
		
		((ViewFlipper) preview.findViewById(R.id.live_tv_preview_flipper)).setDisplayedChild(1);
    }
    
    /**
     * Enables the type toggles only once an enabled, activated child exists in the given group;
     * series additionally needs a non-empty series id.
     */
    private void setRecordTypeButtonStates(View preview, ViewGroup dvrList) {
    	final ItvTvAssetObject details = (ItvTvAssetObject)preview.getTag(); 
    	boolean seriesEnabled = details.getSeriesId().equals("") ? false : true;
		boolean dvrSelected = false;
		boolean singleEnabled = true;
		int dvrCount = dvrList.getChildCount();
		
		// Stops at the first enabled and activated child, since that means a destination is
		// chosen.
		for (int i = 0; i < dvrCount; i++) {
			if (dvrList.getChildAt(i).isEnabled() && dvrList.getChildAt(i).isActivated()) {
				dvrSelected = true;
				break;
			}
		}
		preview.findViewById(R.id.live_tv_preview_single_rec).setEnabled(dvrSelected && singleEnabled);
		preview.findViewById(R.id.live_tv_preview_series_rec).setEnabled(dvrSelected && seriesEnabled);
    }
    
    /**
     * Sends the recording only when both the destination and the type tags are present, swapping
     * content for the progress indicator while Record runs.
     */
    private void executeSchedule(View preview) {
    	RecordingsDataManager.Dvr dvr = (RecordingsDataManager.Dvr) preview.getTag(R.id.rec_dest);
		RecordingsDataManager.Task task = (RecordingsDataManager.Task) preview.getTag(R.id.rec_type);
		
		if (dvr != null && task != null) {
			preview.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
            preview.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
            preview.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            			
			// The stored type is turned into the series flag Record expects: series means true,
			// single means false.
			new Record(dvr, task.equals(RecordingsDataManager.Task.SERIES_RECORDING)).execute(preview);
		}
    }
    
    /**
     * Shows page 2: the list of existing schedules for the program, each row with a button that
     * cancels or re-enables its task.
     */
    private void unscheduleForRecording(final View preview) throws InstantiationException {
    	ItvTvAssetObject details = (ItvTvAssetObject)preview.getTag();
    	ArrayList<RecordingsDataManager.ExtendedRecTask> tasks = null;
        // Marks the program's scheduled state first so the isScheduled value read next reflects
        // the recordings manager.
        RecordingsDataManager.getInstance().markScheduled(details);
        
        RecordingsDataManager.Task recordingType = details.isScheduled();
        // Series states, enabled or disabled, list every schedule for the series; every other
        // state lists the single schedules.
        if (recordingType == RecordingsDataManager.Task.SERIES_RECORDING || 
        		recordingType == RecordingsDataManager.Task.SERIES_RECORDING_DISABLED) {
    		tasks = RecordingsDataManager.getInstance().getAllSchedulesForSeries(details);
    	} else {
    		tasks = RecordingsDataManager.getInstance().getAllSchedulesForSingle(details); 
    	}
    	RecSchedulesAdapter recAdapter = new RecSchedulesAdapter(mContext, R.layout.rec_schedule_item, tasks);
        // Row clicks go to ButtonOnClickListener, which runs UnRecord or Record against this
        // preview.
        recAdapter.setOnClickListener(new ButtonOnClickListener(preview));
		((ListView) preview.findViewById(R.id.live_tv_preview_schedules_list)).setAdapter(recAdapter);
		((ViewFlipper) preview.findViewById(R.id.live_tv_preview_flipper)).setDisplayedChild(2);
    }
    
    private void resoleWarning(final View preview) throws InstantiationException {
    }
    
    /**
     * Updates the record toggle's label, icon and background from the program's schedule state and
     * returns that state, or null when the manager is not instantiated or the preview has no
     * program.
     */
    private RecordingsDataManager.Task setRecordButtonStatus(View preview) throws InstantiationException {
    	ToggleButton recButton = (ToggleButton) preview.findViewById(R.id.live_tv_preview_record);
    	// Right padding is saved because setting a background drawable can replace the view's
    	// padding; it is reapplied below.
    	int padding = recButton.getPaddingRight();
    	
    	if (RecordingsDataManager.isInstantiated()) {
    		ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
    		if(details != null) {
    			RecordingsDataManager.Task scheduledState = RecordingsDataManager.getInstance().getScheduledState(details);
    			
    			String recString = null;
    			int recBackground = R.drawable.btn_minerva;
    			switch (scheduledState) {
				case UNSCHEDULED:
					recButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_marker, 0, 0, 0);
					recString = mContext.getString(R.string.record);
					recBackground = R.drawable.btn_minerva;
					// The toggle is unchecked only while the summary page is shown, so a toggle
					// that opened the scheduling page stays checked.
					if (((ViewFlipper) preview.findViewById(R.id.live_tv_preview_flipper)).getDisplayedChild() == 0) {
						recButton.setChecked(false);
					}
					break;
				case SINGLE_RECORDING:
					recButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_marker, 0, 0, 0);
					recString = mContext.getString(R.string.cancel_recording);
					// Every scheduled state, including disabled and conflicting ones, uses the red
					// background and the cancel label; only the icon differs.
					recBackground = R.drawable.btn_minerva_red;
					break;
				case SERIES_RECORDING:
					recButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_ser_marker, 0, 0, 0);
					recString = mContext.getString(R.string.cancel_recording);
					recBackground = R.drawable.btn_minerva_red;
					break;
				case SINGLE_RECORDING_DISABLED:
					recButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_marker, 0, 0, 0);
					recString = mContext.getString(R.string.cancel_recording);
					recBackground = R.drawable.btn_minerva_red;
					break;
				case SERIES_RECORDING_DISABLED:
					recButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_ser_marker, 0, 0, 0);
					recString = mContext.getString(R.string.cancel_recording);
					recBackground = R.drawable.btn_minerva_red;
					break;
				case CONFLICTING_RECORDING:
					recButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.rec_warning_marker, 0, 0, 0);
					recString = mContext.getString(R.string.cancel_recording);
					recBackground = R.drawable.btn_minerva_red;
					break;
				default:
					break;
    			}
    			// A state not handled above leaves the toggle's text as it was.
    			if (recString != null) {
    				// Both on and off texts are set so checking the toggle does not change its
    				// label.
    				recButton.setTextOn(recString);
        			recButton.setTextOff(recString);
        			recButton.setText(recString);
    			}
    			recButton.setBackgroundResource(recBackground);
    			recButton.setTag(details);
    			// Restores the saved horizontal padding with zero vertical padding after the
    			// background change.
    			recButton.setPadding(padding, 0, padding, 0);
    			// enable record button only for programs that haven't finished yet
    			recButton.setEnabled(details.getEndTime() >= System.currentTimeMillis());
    			
    			// Callers use this value to choose between the schedule list and the summary page.
    			return scheduledState;
    		}
    	} else {
    		// Without a recordings manager the toggle is disabled and null is returned.
    		recButton.setEnabled(false);
    	}
    	return null;
    }
    
	/**
	 * Shows the same generic recording error for every remote scheduler failure, dismissible by an
	 * outside tap.
	 */
	private void showRSError(RemoteSchedulerException ex) {
        RemoteSchedulerException.Service service = ex.getService();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(R.string.error);

        dialogBuilder.setMessage(R.string.recording_unhandled_error);

        dialogBuilder.setPositiveButton(android.R.string.ok, null);
        dialogBuilder.show().setCanceledOnTouchOutside(true);
    }
	
	private String formatDuration(int seconds) {
		String formattedDuration = "";
		
		// Seconds are dropped. For example, 5400 gives "1 hour 30 minutes", 90000 gives
		// "25 hours", and anything under 60 gives an empty string.
		int hours = seconds/3600;
		int minutes = (seconds/60)%60;
		
		// Exactly one takes the singular word, more takes the plural, zero adds nothing. For
		// example, 3660 seconds gives "1 hour 1 minute".
		if (hours == 1) {
			formattedDuration = formattedDuration + hours + " " +  mContext.getResources().getString(R.string.hour) + " ";
		} else	if (hours > 1) {
			formattedDuration = formattedDuration + hours + " " +  mContext.getResources().getString(R.string.hours) + " ";
		}
		if (minutes == 1) {
			formattedDuration = formattedDuration + minutes + " " +  mContext.getResources().getString(R.string.minute);
		} else if (minutes > 1) {
			formattedDuration = formattedDuration + minutes + " " +  mContext.getResources().getString(R.string.minutes);
		}
		
		return formattedDuration;
	}
	
	/**
	 * Rental length in days with singular or plural wording; zero or fewer days gives an empty
	 * string.
	 */
	private String formatRentDuration(int days) {
		String formattedDuration = "";
		
		if (days == 1) {
			formattedDuration = formattedDuration + days + " " +  mContext.getResources().getString(R.string.day);
		} else if (days > 1) {
			formattedDuration = formattedDuration + days + " " +  mContext.getResources().getString(R.string.days);
		}
		
		return formattedDuration;
	}
	
    /**
     * Free assets show the free text; others combine price and length. For example, a price string
     * with a rent time of 2 becomes that price followed by " / 2 days" in the current language.
     */
    private String getRentText(ItvVodAssetObject asset) {
    	String rentString = "";
    	
    	if (asset.isFree()) {
    		rentString = mContext.getString(R.string.free);
        } else {
        	rentString = asset.getPriceString() + " / " + formatRentDuration(asset.getRentTime());
        }
    	
        return rentString;
    }
        
    /**
     * Buys an asset if needed, resolves a bundle to its first item, then starts playback; a null
     * result shows the communication error.
     */
    private class Purchase extends AsyncTask<ItvVodAssetObject, Void, ItvVodAssetObject> {
    	/**
    	 * Holds the communication failure so onCancelled can tell a purchase limit from other
    	 * errors.
    	 */
    	EdgeCommException error = null;
    	
        @Override
        protected ItvVodAssetObject doInBackground(ItvVodAssetObject... params) {
            // A null asset returns null, which onPostExecute reports as a communication error.
            if (params[0] == null) {
                return null;
            } else if (params[0].isPurchased()) {
            	// get first playable video for bundle
            	if (params[0].getType() == ItvObjectType.BUNDLE) {
            		ItvVodAssetObject details = null;
            		try {
						ItvList<ItvCommonObject> contents = VodDataManager.getInstance().getBundleContents(params[0]);
						// An empty bundle leaves details null and ends in the error dialog.
						if (!contents.isEmpty()) {
							details = VodDataManager.getInstance().get(contents.get(0));
						}
					} catch (EdgeCommException e) {
						details = null;
						ItvLog.w(TAG, e.toString());
                    } catch (InstantiationException e) {
                    	details = null;
                    	ItvLog.w(TAG, e.toString());
					}
            		return details;
            	} else {
            		return params[0];
            	}
            }
            else {
                ItvVodAssetObject details = null; 
                try {
                    // The purchase call returns the bought asset's details; a bundle is then
                    // resolved to its first item.
                    details = VodDataManager.getInstance().purchase(mContext, params[0]);
                    // get first playable video for bundle
                	if (details != null && details.getType() == ItvObjectType.BUNDLE) {
                		ItvList<ItvCommonObject> contents = VodDataManager.getInstance().getBundleContents(details);
                		// An empty bundle after purchase returns null and shows the error dialog.
                		details = contents.isEmpty() ? null : VodDataManager.getInstance().get(contents.get(0));
                	}
                } catch (EdgeCommException e) {
                	ItvLog.w(TAG, e.toString());
                	// Only communication failures cancel, so only they reach onCancelled; the
                	// saved error lets that method pick the message.
                	error = e;
                    cancel(true);
                    details = null;
                } catch (InstantiationException e) {
                	ItvLog.w(TAG, e.toString());
                	// A manager failure does not cancel; the null result goes to onPostExecute and
                	// shows the generic error.
                	details = null;
                }
                
                return details;
            }
        }
        
        @Override
        protected void onPostExecute(ItvVodAssetObject result) {
        	// Logged before the null check, so failed purchases are logged too.
        	ItvLog.d(TAG, "Purchased asset "+result);
            if (result == null) {
                displayError(R.string.comm_error);
            } else {
            	((MainActivity) mContext.getBaseContext()).analytics.onVodPurchase();
            	((MainActivity) mContext.getBaseContext()).startPlaybackOf(result, false, true);
            }
        }
        
        @Override
        protected void onCancelled(ItvVodAssetObject result) {
            // PURCHASE_LIMIT_EXCEEDED gets the limit_exceeded toast. Every other cancellation shows the
            // generic communication error.
            if (error != null 
            		&& error.getError() != null
            		&& error.getError().getReturnCode() == EdgeCommError.PURCHASE_LIMIT_EXCEEDED) {
            	// A short toast instead of a dialog, since this is an expected limit rather than a
            	// fault.
            	Toast.makeText(mContext, R.string.limit_exceeded, Toast.LENGTH_SHORT).show();
            } else {
            	displayError(R.string.comm_error);
            }
        }
    }
    
    /**
     * Cancels one existing recording task, then refreshes the button and either reloads the
     * schedule list or returns to the summary page.
     */
    private class UnRecord extends AsyncTask<View, Void, View> {
        private ItvTvAssetObject details;
        private RemoteSchedulerException recordingException;
        private RecordingsDataManager.ExtendedRecTask mTask;
        private ProgressDialog pd;

        public UnRecord(RecordingsDataManager.ExtendedRecTask task) {
        	mTask = task;
        }

        @Override
        protected void onPreExecute() {
        	// Cleared before each run so a failure from an earlier execution is not reported
        	// again.
        	recordingException = null;
        }

        @Override
        protected View doInBackground(View... params) {
            try {
            	// Uses the program tag on the preview; a null tag skips the cancel and is treated
            	// as success.
            	details = (ItvTvAssetObject) params[0].getTag();
            	if (details != null) {
	                // The whole series is cancelled only for a master task not forced to single;
	                // any other task is cancelled on its own.
	                RecordingsDataManager.getInstance().unscheduleForRecording(mTask, mTask.isMasterTask() && !mTask.isForcedToSingle());
            	}
            } catch (RemoteSchedulerException ex) {
            	recordingException = ex;
                ItvLog.w(TAG, ex.toString());
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            
            // The view is returned so onPostExecute can update that same preview.
            return params[0];
        }

        @Override
        protected void onPostExecute(View preview) {
        	// On success the current fragment is told to redraw; a detached fragment is ignored.
        	if (recordingException == null) {
	        	try {
	        		((MainActivity) mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
                } catch (FragmentDetachedException e) {
                }
	            
	            try {
	            	// The refreshed state decides the page: still scheduled reloads the remaining
	            	// schedules, otherwise the flipper goes back to the summary.
	            	RecordingsDataManager.Task recState = setRecordButtonStatus(preview);
	            	if (recState != RecordingsDataManager.Task.UNSCHEDULED) {
                		unscheduleForRecording(preview);
                	} else {
                		((ViewFlipper) preview.findViewById(R.id.live_tv_preview_flipper)).setDisplayedChild(0);
                	}
	            	
	            	// Refreshed again after the page change so the toggle's checked state follows
	            	// the page now shown.
	            	setRecordButtonStatus(preview);
	            } catch (InstantiationException ex) {
	                ItvLog.w(TAG, ex.toString());
	            }
	        } else {
	            // A remote scheduler failure shows the generic recording error and skips the
	            // refresh.
	            showRSError(recordingException);
	        }
    		// Content is restored and the progress hidden whatever the outcome, undoing what
    		// executeSchedule or the row click showed.
    		preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
            preview.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
            preview.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Either creates a new recording on a chosen DVR, single or series, or re-enables an existing
     * disabled task, depending on the constructor used.
     */
    private class Record extends AsyncTask<View, Void, View> {
        private RecordingsDataManager.Dvr mDvr;
        private RecordingsDataManager.RecTask mTask;
        private boolean mSeriesRec;
        private boolean mEnableTask;
        private RemoteSchedulerException recordingException;

        /**
         * New-recording mode: needs the destination DVR and whether the whole series is recorded.
         */
        public Record(RecordingsDataManager.Dvr dvr, boolean seriesRec) {
            mDvr = dvr;
            mSeriesRec = seriesRec;
            mEnableTask = false;
        }

        /**
         * Re-enable mode: the given task is switched back on; the DVR and series flag are unused.
         */
        public Record(RecordingsDataManager.RecTask task) {
        	mTask = task;
        	mEnableTask = true;
        }

        @Override
        protected void onPreExecute() {
        	// Cleared before each run so only this run's failure is reported.
        	recordingException = null;
        }

        @Override
        protected View doInBackground(View... params) {
            try {
            	if (mEnableTask) {
            		RecordingsDataManager.getInstance().enableRecording(mTask);
            	} else if (params[0].getTag() != null) {
	                RecordingsDataManager.getInstance().scheduleForRecording(mDvr, (ItvTvAssetObject) params[0].getTag(), mSeriesRec);
            	}
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (RemoteSchedulerException ex) {
            	ItvLog.w(TAG, ex.toString());
            	recordingException = ex;
            }
            
            // Returns the preview so onPostExecute updates the same dialog.
            return params[0];
        }

        @Override
        protected void onPostExecute(View preview) {
        	// Success redraws the current fragment; a detached fragment is ignored.
        	if (recordingException == null) {
        		try {
	        		((MainActivity) mContext.getBaseContext()).getCurrentFragment().notifyLayoutChanged(false);
	        	} catch (FragmentDetachedException e) {
	        	}
	            try {
	            	// A scheduled result opens the schedule list, otherwise the summary page
	            	// returns; the toggle is refreshed after either.
	            	RecordingsDataManager.Task recState = setRecordButtonStatus(preview);
	            	if (recState != RecordingsDataManager.Task.UNSCHEDULED) {
	            		unscheduleForRecording(preview);
	            	} else {
	            		((ViewFlipper) preview.findViewById(R.id.live_tv_preview_flipper)).setDisplayedChild(0);
	            	}
	            	setRecordButtonStatus(preview);
	            } catch (InstantiationException ex) {
	                ItvLog.w(TAG, ex.toString());
	            }
        	} else {
        		// A remote scheduler failure shows the generic recording error.
        		showRSError(recordingException);
        	}
        	// Progress is hidden and content restored in every case.
        	preview.findViewById(R.id.preview_progress).setVisibility(View.INVISIBLE);
            preview.findViewById(R.id.preview_content).setVisibility(View.VISIBLE);
            preview.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Click handler for the rows of the schedule list: each row's tag is its recording task, and
     * the preview is remembered so the started task can update it.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
		private View mPreview; 
    	
    	private ButtonOnClickListener(View preview) {
    		mPreview = preview;
    	}
    	
    	@Override
        public void onClick(View v) {
    		RecordingsDataManager.ExtendedRecTask task = (RecordingsDataManager.ExtendedRecTask) v.getTag();
			// Progress replaces the content until the started task's onPostExecute restores it.
			mPreview.findViewById(R.id.preview_progress).setVisibility(View.VISIBLE);
            mPreview.findViewById(R.id.preview_content).setVisibility(View.INVISIBLE);
            mPreview.findViewById(R.id.preview_error).setVisibility(View.INVISIBLE);
            
			// An enabled task is cancelled with UnRecord; a disabled one is switched back on with
			// Record.
			if (task.isEnabled()) {
        		new UnRecord(task).execute(mPreview);
        	} else {
        		new Record(task).execute(mPreview);
        	}
        }
    }
    
}
