/*
 * Hosts the tablet Recordings tab: onCreateView builds or reuses the fragment layout, and onStart
 * creates a RecordingsContent once the recordings data manager exists, then presents it. The
 * freshView flag links the two, so content is presented only after a newly inflated layout, not
 * when a saved view is reused. Content state enters through restoreState and leaves through
 * saveSettings. Each content replacement can push the previous root onto a back navigation stack.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.tablets.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;

import java.util.Stack;

/**
 * Class that represents the Recordings tab in tablets
 */

public class RecordingsFragment extends ItvFragment {
    private static final String TAG = RecordingsFragment.class.getSimpleName();

    private AbsContent<RecordingsDataManager, ItvCommonObject, Integer> content;
    /**
     * True only when onCreateView inflated a new layout; onStart reads it so content is presented
     * once for each new layout.
     */
    private boolean freshView;
    /**
     * Roots of replaced content, created anew with each inflated layout; onDefaultContentChanged
     * needs it whenever content already exists.
     */
    private Stack<ItvCommonObject> backNavigationStack;
    private Bundle savedContentState;

    private boolean backNavigationStackLocked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout recordingsFragment = getSavedView();
        freshView = false;
        if(recordingsFragment == null) {
            recordingsFragment = (FragmentLayout)inflater.inflate(R.layout.recordings, null);
            try{
                if (BrandingDataManager.getInstance() != null
                        && BrandingDataManager.getInstance().getBackground() != -1) {
                    recordingsFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());
                }
            } catch (java.lang.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
            recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
            freshView = true;
            backNavigationStack = new Stack<ItvCommonObject>();
            backNavigationStackLocked = false;
        }

        // The size button icon is set on every call, including for a reused view, so it matches
        // the current fullscreen state each time the view is created.
        try{
            if (isFullscreen()){
                ((ImageView)recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView)recordingsFragment.findViewById(R.id.recordings_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }

        return recordingsFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (freshView) {
            try {
                if (content == null) {
                    // Content is created only once and only if the data manager exists; the state
                    // stored by restoreState is applied at creation.
                    if (RecordingsDataManager.isInstantiated()) {
                        content = new RecordingsContent().initialize(
                                getMainActivity(),
                                RecordingsDataManager.getInstance(),
                                savedContentState,
                                RecordingsDataManager.getInstance().getRootObject(),
                                0);
                    }
                }
                presentContent(content);
            } catch (java.lang.InstantiationException e) {
                ItvLog.e(TAG, e.toString());
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.toString());
            }
        }
    }

    @Override
    public Bundle saveSettings() {
        // When content was never created in onStart, the state last restored is kept as is.
        if (content == null) {
            // Returning the stored Bundle keeps restored state from being lost when no content was
            // ever built.
            return savedContentState;
        }
        return content.saveState();
    }

    @Override
    public void restoreState(Bundle previousFragState) {
        this.savedContentState = previousFragState;
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.RECORDINGS;
    }

    @Override
    public boolean notifyBackPressed() {
        ItvLog.i(TAG, "Attempting to remove Extra content");
        return super.notifyBackPressed();
    }

    @Override
    public Class<?> getDefaultContent() {
        return RecordingsContent.class;
    }

    @Override
    public void onDefaultContentChanged(AbsContent<?, ?, ?> newContentRoot) {
        // While the stack is locked, or when there is no current content, the new content simply
        // replaces the old. Otherwise the current root is pushed onto the stack first.
        if (backNavigationStackLocked || content == null) {
            content = (AbsContent<RecordingsDataManager, ItvCommonObject, Integer>) newContentRoot;
        } else {
            ItvLog.i(TAG, "Adding to backstack " +
                    content.getContentRoot().getTitle());
            backNavigationStack.add(content.getContentRoot());
            content = (AbsContent<RecordingsDataManager, ItvCommonObject, Integer>) newContentRoot;
        }
    }

    @Override
    public AbsContent<?, ?, ?> getContent() {
        return content;
    }

    private View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        // A FragmentDetachedException from switchSize is logged and the click has no further
        // effect.
        public void onClick(View v) {
            try {
                switchSize();
            }catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };


}
