/*
 * Hosts MultiscreenContent inside the remote-control layout. The device list and the current
 * companion are static, so setDevices sets them for every instance and needs to be called before
 * onStart. onStart hands them to a new MultiscreenContent as its root list and target.
 * onCreateView reuses a saved view when there is one and sets the size-control icon from the
 * fullscreen state. getContent returns the content presented in the latest onStart.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

/**
 * <h1>MultiscreenFragment</h1>
 *
 * Fragment that presents a {@link com.vallenex.android.itvfusion.devices.phones.fragments.MultiscreenContent} with the available screen devices.
 */
public class MultiscreenFragment extends ItvFragment {

    private static final String TAG = MultiscreenFragment.class.getSimpleName();

    /**
     * Static, so the values outlive each fragment instance and are shared by all of them until the
     * next setDevices call.
     */
    private static ArrayList<ItvScreenDevice> mDevices;
    private static ItvScreenDevice mCompanionDevice;

    private AbsContent<?, ?, ?> presentedContent;
    public MultiscreenFragment() {
        setRoot(new ItvRootObject(ItvObjectType.GENERIC));
    }

    public MultiscreenFragment setDevices(ArrayList<ItvScreenDevice> list, ItvScreenDevice currentCompanion) {
        mDevices = list;
        mCompanionDevice = currentCompanion;
        return this;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A saved view is reused as it is, so inflation and the branding background only apply
        // when no saved view exists.
        FragmentLayout remoteControlFragment = getSavedView();

        if (remoteControlFragment == null) {
            remoteControlFragment = (FragmentLayout) inflater.inflate(R.layout.remote_fragment, null);

            try {
                // A value of -1 leaves the layout's own background in place.
                if (BrandingDataManager.getInstance() != null && BrandingDataManager.getInstance().getBackground() != -1) {
                    remoteControlFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
                }
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        // Show the size control image matching the current fullscreen state
        try {
            // The icon is chosen on every onCreateView, including for a saved view, so it matches
            // the fullscreen state at that moment. On FragmentDetachedException the current icon
            // is kept.
            if (isFullscreen()) {
                ((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) remoteControlFragment.findViewById(R.id.remote_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        return remoteControlFragment;
    }

    @Override
    public void onStart() {

        super.onStart();

        try {
            // The up arrow in the action bar is turned on for this screen.
            getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);

            // No data manager and no state bundle are passed; the static device list becomes the
            // content root and the static companion its target.
            presentedContent = new MultiscreenContent().initialize(getMainActivity(), null, null, mDevices, mCompanionDevice);

            presentContent(presentedContent, true);
        } catch (java.lang.InstantiationException e) {
            ItvLog.e(TAG, e.toString());
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MULTISCREEN;
    }

    @Override
    public Class<?> getDefaultContent() {
        return MultiscreenContent.class;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return presentedContent;
    }
}
