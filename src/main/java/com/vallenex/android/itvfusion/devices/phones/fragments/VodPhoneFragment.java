/*
 * Hosts the phone VOD screen and decides when its VodPhoneContent is built and shown. The
 * constructor roots the fragment at the edge manager's VOD object when that manager exists.
 * onCreateView inflates and brands a new layout only when no saved view can be reused. onStart
 * then creates the content once and presents it, but only for a freshly built view. Saved state
 * enters through restoreState, which must run before onStart to reach initialize, and leaves
 * through saveSettings from the content.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.VodDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class VodPhoneFragment extends ItvFragment {

    private static final String TAG = VodPhoneFragment.class.getSimpleName();
    private AbsContent<VodDataManager, ItvCommonObject, Void> content;
    private Bundle savedContentState;
    /**
     * True only when onCreateView inflated a new layout; a reused saved view keeps the content it
     * already shows.
     */
    private boolean freshView;

    public VodPhoneFragment() {
        // Without an edge manager the root list is set to null instead of a root object.
        if(ItvEdgeManager.isInstantiated())
            try {
                setRootObject(ItvEdgeManager.getInstance().getRootVodObject());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        else
            setRootList(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ItvLog.d(TAG, "onCreateView");
        if(getView() != null) {
            ItvLog.d(TAG, "View saved");
        }
        FragmentLayout vodFragment = getSavedView();
        freshView = false;
        if(vodFragment == null) {
            vodFragment = (FragmentLayout)inflater.inflate(R.layout.vod, null);
            try
            {
                // A value of -1 means no branded background, so the layout keeps its own.
                if(BrandingDataManager.getInstance().getBackground() != -1)
                    vodFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
            }
            catch (java.lang.InstantiationException e)
            {
                ItvLog.w(TAG, e.toString());
            }
            // The size control toggles the fragment through switchSize; detachment is only logged.
            vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
            freshView = true;
        }
        return vodFragment;
    }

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
    public void onStart() {
        super.onStart();
        try {
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            if(freshView) {
                // Content is created once and reused on later fresh views; it gets the state from
                // restoreState and the default content root set by whoever presented this
                // fragment.
                if(content == null)
                    content = new VodPhoneContent()
                    .initialize(getMainActivity(), VodDataManager.getInstance(), savedContentState, (ItvCommonObject) getDefaultContentRoot(), null);
                presentContent(content, true);
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, e.getMessage());
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public Bundle saveSettings() {
        // Delegates to the current content; VodPhoneContent returns an empty bundle.
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Only stored; it takes effect when onStart next creates the content.
        savedContentState = savedState;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    @Override
    public Class<?> getDefaultContent() {
        return VodPhoneContent.class;
    }

    @Override
    public void onDefaultContentChanged(AbsContent<?, ?, ?> newContent) {
        // Later saves, lock changes and getContent calls go to the new content.
        content = (AbsContent<VodDataManager, ItvCommonObject, Void>) newContent;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return content;
    }

    @Override
    public void notifyParentalLockChanged()
    {
        content.notifyParentalLockChanged();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
