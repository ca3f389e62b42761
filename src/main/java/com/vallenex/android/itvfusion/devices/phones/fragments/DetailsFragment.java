/*
 * Shows one object's details in the main fragment layout. The constructor takes the root list from
 * ItvEdgeManager when it exists; onCreateView inflates the layout and applies the branding
 * background; onStart then builds a DetailsContent from the default content root and presents it
 * with the size controller hidden. setDefaultContentRoot must be called with an ItvCommonObject
 * before onStart.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class DetailsFragment extends ItvFragment {
    
    private static final String TAG = DetailsFragment.class.getSimpleName();
    private AbsContent<AbsDataManager, ItvCommonObject, Void> content;
    
    public DetailsFragment() {
        // Without an instantiated edge manager, or if it throws, the root list stays null.
        if (ItvEdgeManager.isInstantiated()) {
            try {
                setRootList(ItvEdgeManager.getInstance().getRootList());
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
                setRootList(null);
            }
        } else {
            setRootList(null);
        }
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout detailsFragment = (RelativeLayout) inflater.inflate(R.layout.main_fragment, null);
        try {
            // A background of -1 means no branding color is applied, so the layout keeps its own.
            if (BrandingDataManager.getInstance().getBackground() != -1) {
                detailsFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
            }
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return detailsFragment;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        try {
            // A new content is built on every onStart. A null root throws NullPointerException and
            // a non-ItvCommonObject root throws ClassCastException, and neither is caught here.
            // The data manager comes from the object's type. The null title root matches the Void
            // title type.
            content = new DetailsContent()
                    .initialize(getMainActivity(), 
                                ((ItvCommonObject) getDefaultContentRoot()).getType().getDefaultDataManager(), 
                                new Bundle(), 
                                (ItvCommonObject) getDefaultContentRoot(), 
                                null);
            // DetailsContent equals getDefaultContent, so its views go in at index 0, older views
            // are removed on the next frame, and true hides the fragment controller.
            presentContent(content, true);
        } catch (java.lang.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
        
        
    }

    @Override
    public Bundle saveSettings() {
        // Returns no settings, so onPause keeps nothing for this fragment to restore.
        return null;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.DETAILS;
    }

    @Override
    public Class<?> getDefaultContent() {
        return DetailsContent.class;
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return content;
    }

}
