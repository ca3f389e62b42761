/*
 * Shows four sort choices for recordings. A tap stores the chosen sort on the recordings root and
 * opens the recordings list. initialize casts the content root to ItvRecordingsRoot, onClick
 * changes its sort type, and the sort type's string is passed to presentNewFragment. Saved state
 * is always an empty bundle and the title is a blank view.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager.ItvRecordingsRoot;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public class RecordingsCategoriesContent extends AbsContent<RecordingsDataManager,ItvCommonObject,Void> implements View.OnClickListener {

	private static final String TAG = RecordingsCategoriesContent.class.getSimpleName();
	
	private RecordingsDataManager.ItvRecordingsRoot root;
	
    public RecordingsCategoriesContent(){
        super();
    }

	public RecordingsCategoriesContent initialize(Context context,RecordingsDataManager dataManager,Bundle savedState,ItvCommonObject contentRoot) {
		super.initialize(context, dataManager, savedState, contentRoot, null);
		// contentRoot must be an ItvRecordingsRoot or the cast throws; a null root fails only
		// later, in onClick.
		root = (ItvRecordingsRoot) contentRoot;
		return this;
	}

	@Override
	public View getContentView(ItvCommonObject contentObject) throws InstantiationException {
        // Returns the saved view as is, without calling super.getContentView.
        if (getSavedContentView() != null){
            return getSavedContentView();
        }
		super.getContentView(contentObject);
		LinearLayout recordingsCategoriesContent = (LinearLayout)getInflater().inflate(R.layout.recordings_categories_content, null);

		recordingsCategoriesContent.findViewById(R.id.recordings_sort_title).setOnClickListener(this);
		recordingsCategoriesContent.findViewById(R.id.recordings_sort_date).setOnClickListener(this);
		recordingsCategoriesContent.findViewById(R.id.recordings_sort_channel).setOnClickListener(this);
		recordingsCategoriesContent.findViewById(R.id.recordings_sort_device).setOnClickListener(this);

		return recordingsCategoriesContent;
	}

	@Override
	public Bundle saveState() {
		// Always empty, so nothing is restored later.
		Bundle state = new Bundle();


        setSavedState(state);

		return state;
	}

	@Override
	public View getTitleView(Void titleRoot) throws InstantiationException {
		super.getTitleView(titleRoot);
		return new View(getContext());
	}

	@Override
	public void onClick(View view) {
		// An unknown id leaves the sort type unchanged but still opens the list.
		int viewId = view.getId();
		if (viewId == R.id.recordings_sort_title) {
			root.setSortType(ItvRecordingsRoot.SortCategories.TITLE);
		} else if (viewId == R.id.recordings_sort_date) {
			root.setSortType(ItvRecordingsRoot.SortCategories.DATE);
		} else if (viewId == R.id.recordings_sort_channel) {
			root.setSortType(ItvRecordingsRoot.SortCategories.CHANNEL);
		} else if (viewId == R.id.recordings_sort_device) {
			root.setSortType(ItvRecordingsRoot.SortCategories.DEVICE);
		}
		try {
			// The new fragment gets the recordings root object and no default content;
			// InstantiationException and FragmentDetachedException are only logged.
			getFragment().getMainActivity().presentNewFragment(new RecordingsFragment().
					setRoot(RecordingsDataManager.getInstance().getRootObject()).
					setDefaultContentRoot(null).
					setActionBarTitle(R.string.recordings),root.getSortType().toString());
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		} catch (FragmentDetachedException e) {
			ItvLog.e(TAG, e.toString());
		}
	}

}
