/*
 * Hosts the recordings screen on phones. onCreateView reuses a saved view when there is one.
 * Otherwise it inflates the layout, applies the branding color, wires the fullscreen toggle and
 * marks the view as fresh, and on every call it updates the toggle icon to the current size.
 * onStart creates a RecordingsContent from the data manager's root object and the bundle stored by
 * restoreState, and presents it only for a fresh view. Replacing content through
 * onDefaultContentChanged records the previous content's root on a back stack unless the stack is
 * locked.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vallenex.android.datamanagers.BrandingDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

import java.util.Stack;

public class RecordingsFragment extends ItvFragment {

	private static final String TAG	= RecordingsFragment.class.getSimpleName();
	
	/**
	 * Previous content roots, pushed as content is replaced; created anew on each fresh inflation.
	 */
	private Stack<ItvCommonObject> backNavigationStack;
	/**
	 * When true, content changes do not push onto the back stack; it starts false.
	 */
	private boolean backNavigationStackLocked;
	/**
	 * Marks that onCreateView inflated a new layout, which onStart requires before building and
	 * presenting content.
	 */
	private boolean freshView;
	
	/**
	 * Current content, created lazily in onStart or assigned by onDefaultContentChanged.
	 */
	private AbsContent<RecordingsDataManager, ItvCommonObject, Void> content;
	/**
	 * State from restoreState, used when content is created and returned by saveSettings while
	 * content is null.
	 */
	private Bundle savedContentState;

	// Listener for size changes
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// We use this to avoid creating the view if it exists already
		FragmentLayout recordingsFragment = getSavedView();
		// Cleared on every call so that a reused view is not treated as new in onStart.
		freshView = false;
		
		if(recordingsFragment == null){
			recordingsFragment = (FragmentLayout) inflater.inflate(R.layout.recordings, null);
			//Set main ContentFragment background to the one from Branding
			try {
				// A background of -1 means branding supplies no color.
				if( BrandingDataManager.getInstance() != null && BrandingDataManager.getInstance().getBackground() != -1 ){
 					recordingsFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());	
 				}
				
				recordingsFragment.findViewById(R.id.recordings_size_controller).setOnClickListener(sizeChangeClickListener);
				
				freshView = true;
				
				// initialize backnavigation stack
				backNavigationStack = new Stack<ItvCommonObject>();
				backNavigationStackLocked = false;
				
			} catch(java.lang.InstantiationException e){
				ItvLog.e(TAG, e.toString());
			}
		}
		
		//Apply size changes
		try {
			// This is applied to new and reused views alike, so the icon reflects the size after
			// switchSize.
			if( isFullscreen() ){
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

		// Populate actionbar
		if (freshView) {
			try {
				getMainActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
				
				// Content is built only once and only if the data manager already exists;
				// otherwise content stays null when presented.
				if(content == null && RecordingsDataManager.isInstantiated()) {
					content = new RecordingsContent()
						.initialize(
							getMainActivity(), 
							RecordingsDataManager.getInstance(), 
							savedContentState, 
							RecordingsDataManager.getInstance().getRootObject()
						);
				}
				presentContent(content, true);
			} catch(java.lang.InstantiationException e){
				ItvLog.e(TAG, e.toString());
			} catch (FragmentDetachedException e) {
				ItvLog.e(TAG, e.toString());
			}
		}
	}
	
	@Override
	public Bundle saveSettings() {
		// Falls back to the last restored state if content was never set.
		if (content == null) {
			return savedContentState;
		}
		return content.saveState();
	}

	@Override
	public void restoreState(Bundle savedState) {
		// Stored only; it is applied the next time onStart creates content.
		savedContentState = savedState;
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

	@SuppressWarnings("unchecked")
	@Override
	public void onDefaultContentChanged(AbsContent<?, ?, ?> content) {
		// No root is recorded when there was no previous content; replacing content X with Y
		// pushes X's root.
		if(!backNavigationStackLocked && this.content != null){
			ItvLog.i(TAG, "Adding to backstack " + this.content.getContentRoot().getTitle());
			backNavigationStack.add(this.content.getContentRoot());
		}
		this.content = (AbsContent<RecordingsDataManager, ItvCommonObject, Void>) content;
	}

	@Override
	public AbsContent<?, ?, ?> getContent() {
		return this.content;
	}

	/**
	 * Returns this fragment and does nothing with the argument.
	 */
	public ItvFragment setDefaultContentRoot(AbsContent<?, ?, ?> content) {
		return this;
	}

}
