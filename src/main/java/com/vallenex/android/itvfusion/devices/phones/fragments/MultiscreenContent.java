/*
 * Shows the screen devices passed as root in a ListView and keeps that list in step with devices
 * added or removed through the set-top box manager's listener. A tap makes the tapped device the
 * companion and closes the fragment. List changes from the listener are queued onto the list view
 * rather than applied directly.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallenex.android.datamanagers.EpgDataManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.ItvScreenAdapter;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

/**
 * <h1>MultiscreenContent</h1>
 *
 * Lists the available screen devices and lets the user pick the companion device.
 */
public class MultiscreenContent extends AbsContent<EpgDataManager, ArrayList<ItvScreenDevice>, ItvScreenDevice> implements AdapterView.OnItemClickListener, OnItvScreenChangeListener {

    private static final String TAG = MultiscreenContent.class.getSimpleName();
    private ItvScreenAdapter mAdapter;

    @Override
    public Bundle saveState() {

        return null;
    }

    private ListView mseList;

    @Override
    public View getContentView(ArrayList<ItvScreenDevice> root) throws InstantiationException {

        super.getContentView(root);

        // The list view is created in code, and the adapter renders each device with the
        // itv_screen layout over the given root list.
        mseList = new ListView(getContext());
        mseList.setOnItemClickListener(this);
        mAdapter = new ItvScreenAdapter(getContext(), R.layout.itv_screen, root);
        mseList.setAdapter(mAdapter);

        // Registers this content as the screen change listener only when a manager instance
        // exists.
        if (StbManager.getInstance() != null) {
            StbManager.getInstance().setOnItvScreenChangeListener(this);
        }

        return mseList;
    }

    @Override
    public View getTitleView(ItvScreenDevice target) throws InstantiationException {
        super.getTitleView(target);

        return new View(getContext());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        try {
            // The device is read from the tapped row's tag, so each row view the adapter returns
            // has to carry its device; the fragment is then dismissed.
            getFragment().getMainActivity().setCompanionDevice((ItvScreenDevice) view.getTag());
            getFragment().getMainActivity().dismissFragment();
        } catch (FragmentDetachedException e) {
            // The fragment is no longer attached, nothing to do
        }


    }

    @Override
    public void itvScreenAdded(final ItvScreenDevice itvScreen) {

        if (mseList != null) {
            // View.post queues the adapter change on the UI thread. An event that arrives before
            // getContentView has built the list is dropped.
            mseList.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        ItvLog.d(TAG, "adding " + itvScreen.toString());
                        mAdapter.add(itvScreen);
                    }
                }
            });

        }
    }

    @Override
    public void itvScreenRemoved(final ItvScreenDevice itvScreen) {

        if (mseList != null) {
            // Same queued path as itvScreenAdded; the adapter removes the device object it is
            // given.
            mseList.post(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        ItvLog.d(TAG, "removing " + itvScreen.toString());
                        mAdapter.remove(itvScreen);
                    }
                }
            });

        }
    }
}
