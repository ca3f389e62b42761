/*
 * Hosts the live TV (EPG) content inside the tablet layout. onCreateView inflates the view,
 * applies the branding background and wires the size button, whose icon reflects the current
 * fullscreen state. onStart builds the content once, starting at the last played channel from
 * preferences and the EPG start time, using any bundle handed in through restoreState, and then
 * presents it. Playback, layout and shrink notifications are passed on to the content after
 * casting it to NewEpgContent. restoreState must run before the first onStart for its bundle to
 * reach the content.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.constants.ItvFragmentType;
import com.vallenex.android.utils.ItvLog;

public class LiveTvFragment extends ItvFragment
{
    private static final String TAG = LiveTvFragment.class.getSimpleName();

    private AbsContent<EpgDataManager, Long[], Integer> content;

    private Bundle savedContentState;
    
    /**
     * Each tap toggles between fullscreen and the smaller layout; if the fragment is detached, the
     * error is only logged.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        RelativeLayout tvFragment = (RelativeLayout) inflater.inflate(R.layout.live_tv, null);

        try {
            // A value of -1 means no branded background, so the layout's own background is kept.
            if (BrandingDataManager.getInstance().getBackground() != -1) {
                tvFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        tvFragment.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);
        
        try {
            // The icon shows the current state: btn_fullscreen_dn when already fullscreen,
            // btn_fullscreen_up otherwise.
            if (isFullscreen()) {
                ((ImageView)tvFragment.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView)tvFragment.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
        
        return tvFragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The content is created only once, so later onStart calls reuse it and savedContentState
        // is read only on the first start.
        if (content == null) {
            try {
                int currentStartChannel = getMainActivity().getPreferences(0).getInt("LAST_PLAYED_CHANNEL", 0);

                // A saved index outside the current lineup falls back to the first channel; for
                // example, a saved 12 with a 10-channel lineup becomes 0.
                if (currentStartChannel >= EpgDataManager.getInstance().getChannelLineup().length)
                {
                    currentStartChannel = 0;
                }

                long currentStartTime = EpgDataManager.getInstance().getStartTime();

                // The content root pairs the channel index with the EPG start time, both as Long.
                Long[] contentRoot = {(long)currentStartChannel, currentStartTime};

                content = getDefaultContent().newInstance().initialize(
                    getMainActivity(), EpgDataManager.getInstance(), savedContentState, contentRoot, 0);
            } catch (IllegalAccessException e) {
                ItvLog.w(TAG, e.toString());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        try {
            this.presentContent(content);
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Bundle saveSettings()
    {
        // The bundle returned here is the content's own state, which the host can later pass back
        // through restoreState.
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle savedState)
    {
        savedContentState = savedState;
    }

    @Override
    public ItvFragmentType getType()
    {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyPlaybackChanged(ItvCommonObject itvObject)
    {
        // Casting through getDefaultContent gives access to the NewEpgContent methods that
        // AbsContent lacks.
        getDefaultContent().cast(content).playbackChanged(itvObject);
    }
    
    @Override
    public void notifyLayoutChanged(boolean toFullscreen) {
        super.notifyLayoutChanged(toFullscreen);
        // The base class handles the layout change first, then the content resizes its own views
        // to match.
        getDefaultContent().cast(content).resize(toFullscreen);
    }
    

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void notifyShrinkStarted() {
        getDefaultContent().cast(content).refresh();
    }
    
    @Override
    public Class<NewEpgContent> getDefaultContent()
    {
        return NewEpgContent.class;
    }

    @Override
    public AbsContent<?, ?, ?> getContent()
    {
        return content;
    }
}
