/*
 * Hosts the main screen. The constructor takes the root list from the edge manager when it exists,
 * and onCreateView applies the branding background. Each onStart builds a new MainContent over
 * that root list and presents it. saveSettings forwards to that content's saveState, which stops
 * its promo rotation.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.PromoDataManager;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

/**
 * <h1>MainFragment</h1>
 *
 * This class extends {@link com.vallenex.android.itvfusion.devices.phones.fragments.ItvFragment}. It is the fragment of the main screen and
 * presents a {@link com.vallenex.android.itvfusion.devices.phones.fragments.MainContent} when started.<br>
 */
public class MainFragment extends ItvFragment {

    private static final String TAG = MainFragment.class.getSimpleName();
    private AbsContent<PromoDataManager, ItvList<ItvRootObject>, Void> content;

    public MainFragment() {
        if (ItvEdgeManager.isInstantiated()) {

            try {
                // If getInstance throws here, the root list is left unset and only a warning is
                // logged.
                setRootList(ItvEdgeManager.getInstance().getRootList());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            setRootList(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        RelativeLayout mainFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, null);

        try {
            // A value of -1 leaves the layout's own background in place.
            if (BrandingDataManager.getInstance().getBackground() != -1) {
                mainFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        return mainFragment;
    }

    @Override
    public void onStart() {

        super.onStart();

        try {
            // The up arrow in the action bar is turned off on this screen.
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

            // A new MainContent is built on every start, with the promo data manager, an empty
            // bundle, the root list and no target; presentContent is then called with true.
            content = new MainContent().initialize(getMainActivity(), PromoDataManager.getInstance(), new Bundle(), getRootList(), null);

            try {
                presentContent(content, true);
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public Bundle saveSettings() {
        // Stops the promo rotation of the content built in the latest onStart and returns its
        // empty bundle.
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {

    }


    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MAIN;
    }

    @Override
    public Class<?> getDefaultContent() {
        return MainContent.class;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return null;
    }
}
