/*
 * Hosts the phone search screen: it inflates or reuses the VOD layout and, on start, presents a
 * SearchPhoneContent built from SearchDataManager's current query and the fragment's default
 * content root. onCreateView sets freshView only when it inflates a new layout, and onStart
 * presents content only in that case. A state bundle given to restoreState is kept and handed to
 * the content when the content is first created, and saveSettings passes on the content's own
 * saved state.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.SearchDataManager;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class SearchPhoneFragment extends ItvFragment {
    private static final String TAG = SearchPhoneFragment.class.getSimpleName();

    private AbsContent<?, ?, ?> content;
    private Bundle savedContentState;
    private boolean freshView;

    public SearchPhoneFragment() {
        // When the edge manager exists, its VOD root becomes the fragment's root; otherwise the
        // root list is set to null.
        if (ItvEdgeManager.isInstantiated()) {
            try {
                setRootObject(ItvEdgeManager.getInstance().getRootVodObject());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            setRootList(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null saved view is returned as is, which skips inflation, branding and listener
        // setup and leaves freshView false.
        FragmentLayout vodFragment = getSavedView();
        freshView = false;
        if (vodFragment == null) {
            vodFragment = (FragmentLayout) inflater.inflate(R.layout.vod, null);
            try {
                // A background value of -1 leaves the layout's own background in place.
                if (BrandingDataManager.getInstance().getBackground() != -1) {
                    vodFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
                }
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            vodFragment.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
            freshView = true;
        }
        return vodFragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
            if (freshView) {
                // Content is created only once and reused on later fresh views, unless
                // onDefaultContentChanged replaces it.
                if (content == null) {
                    // savedContentState takes effect only if restoreState delivered it before this
                    // first creation.
                    content = new SearchPhoneContent().initialize(getMainActivity(), SearchDataManager.getInstance(), savedContentState,
                            (ItvList) getDefaultContentRoot(), SearchDataManager.getInstance().getQuery());
                }
                presentContent(content, true);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

    }

    @Override
    public Bundle saveSettings() {
        // Passes on the current content's state; SearchPhoneContent returns an empty bundle.
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Only stored here; it is used when onStart next creates the content.
        savedContentState = savedState;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    public Class<?> getDefaultContent() {
        return SearchPhoneContent.class;
    }

    @Override
    public void onDefaultContentChanged(AbsContent<?, ?, ?> newContent) {
        content = newContent;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return content;
    }

    /**
     * Toggles the fragment's size; if the fragment is detached, the exception is logged and the
     * click is ignored.
     */
    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };
}
