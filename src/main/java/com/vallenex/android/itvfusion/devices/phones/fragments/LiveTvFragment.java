package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

/**
 * Fragment displaying the live tv content, using {@link NewEpgContent} as its default content.
 * This class expands {@link ItvFragment}
 * <p>
 * See {@link com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment} for more details on
 * Fragment instantiation during client startup
 * </p>
 */
public class LiveTvFragment extends ItvFragment {
    
    /**
     * Log tag for this fragment.
     */
    private static final String TAG = LiveTvFragment.class.getSimpleName();
    /**
     * Content root is {channel index, start time}; title root is an Integer.
     */
    private AbsContent<EpgDataManager, Long[], Integer> content;
	/**
	 * Bundle from restoreState, given to the content when it is next created.
	 */
	private Bundle savedContentState;
    
    /**
     * The edge manager's live TV root becomes the only root object.
     */
    public LiveTvFragment() {
        if (ItvEdgeManager.isInstantiated()) {
            try {
                setRootObject(ItvEdgeManager.getInstance().getRootLivetvObject());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            // Without an edge manager there is no root.
            setRootList(null);
        }
        
    }
    
    /**
     * Returns a layout containing the video player and the button to switch its size
     * 
     * @return The View shown on the main screen
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout parameters in the root XML element are not
        // applied.
        RelativeLayout tvFragment = (RelativeLayout) inflater.inflate(R.layout.live_tv, null);
        try {
            // Checks isInstantiated first, unlike DetailsFragment, so a missing branding manager
            // is skipped instead of throwing.
            if (BrandingDataManager.isInstantiated() && BrandingDataManager.getInstance().getBackground() != -1) {
                tvFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        // The size controller is wired to switchSize through the click listener.
        tvFragment.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);
        return tvFragment;
    }
    
    /**
     * Creates the default content if needed and presents it. The starting channel
     * is the last played one stored in the preferences (or the first, if it is out of the lineup),
     * and the starting time is taken from the {@link EpgDataManager}.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onStart() {
        // Called on every start, but the content is built only once and then presented again.
        super.onStart();
        
        try {
            // Enables the home-as-up arrow on the action bar.
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            // Reuse keeps the existing content instance across stops and starts.
            if (content == null) {
                // Defaults to channel 0 when nothing was stored.
                int currentStartChannel = getMainActivity().getPreferences(Context.MODE_PRIVATE).getInt("LAST_PLAYED_CHANNEL", 0);
                
                // A stored index past the end of the lineup, for example 12 when there are 10
                // channels, falls back to channel 0.
                if (currentStartChannel >= EpgDataManager.getInstance().getChannelLineup().length) {
                    currentStartChannel = 0;
                }
                
                // Start time taken from the EPG data manager.
                long currentStartTime = EpgDataManager.getInstance().getStartTime(); 
                
                // Longs are packed as {channel, time}; the channel index is widened to long.
                Long[] contentRoot = new Long[] {(long) currentStartChannel, currentStartTime};
                
                try {
                    // Reflective creation; if it fails, content stays null and presentContent then
                    // fails.
                    content = getDefaultContent().newInstance()
                                                                 .initialize(getMainActivity(),
                                                                             EpgDataManager.getInstance(), 
                                                                             savedContentState, 
                                                                             contentRoot, 
                                                                             0);
                } catch (java.lang.InstantiationException e) {
                    // Failure is only logged.
                    ItvLog.w(TAG, e.toString());
                } catch (IllegalAccessException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
            // Presented on every start, whether the content was just built or reused.
            presentContent(content);
        } catch (java.lang.InstantiationException e) {
            // Failure is only logged.
            ItvLog.w(TAG, e.toString());
        } catch (FragmentDetachedException e) {
            
        }
        
        // Focus is requested after layout; the view may be gone by then, so it is checked again
        // inside the post.
        getView().findViewById(R.id.live_tv_size_controller).post(new Runnable() {
            
            @Override
            public void run() {
                // Checks both the view and the controller before requesting focus.
                if (getView() != null && getView().findViewById(R.id.live_tv_size_controller) != null) {
                    getView().findViewById(R.id.live_tv_size_controller).requestFocus();
                }
                
            }
        });
    }
    
    /**
     * Switches the size of the layout to that of the opposite state.
     * For example, if the previous existing state was <i>halfscreen</i>, the layout switches to <i>fullscreen</i>
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // Click handler for the size controller.
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                // A detached fragment cannot switch size; this is only logged.
                ItvLog.w(TAG, e.toString());
            }
        }
    };
    
    /**
     * Returns the saved state of the live tv content
     * ({@link NewEpgContent#saveState()})
     */
    @Override
    public Bundle saveSettings() {
        // Throws NullPointerException if content was never created.
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Takes effect only if content is still null when onStart next runs.
        savedContentState = savedInstanceState;
    }
    
    @Override
    public ItvFragmentType getType() {
        // Reports this fragment as LIVE_TV.
        return ItvFragmentType.LIVE_TV;
    }

    /**
     * These overrides cast content to NewEpgContent and call it directly, so they fail if content
     * is null.
     */
    @Override
    public void notifyPlaybackChanged(ItvCommonObject itvObject) {
        getDefaultContent().cast(content).playbackChanged(itvObject);
    }
    
    @Override
    public void setPlayableObject(ItvCommonObject itvObject) {
        getDefaultContent().cast(content).setPlayback(itvObject);
    }  
    
    @Override
    public void notifyLayoutChanged(boolean isFullscreen) {
        // Updates the button image first, then resizes the EPG content.
        super.notifyLayoutChanged(isFullscreen);
        getDefaultContent().cast(content).resize(isFullscreen);
    }

    @Override
    public void onPause() {
        // Base pause, which also saves state through saveSettings.
        super.onPause();
    }

    /**
     * Refreshes the EPG when a shrink starts.
     */
    @Override
    public void notifyShrinkStarted() {
        getDefaultContent().cast(content).refresh();
    }

    @Override
    public Class<NewEpgContent> getDefaultContent() {
        // Also used by presentContent to recognize the default content.
        return NewEpgContent.class;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        // May be null before onStart or after a failed creation.
        return content;
    }
    
}
