/*
 * Hosts the recordings categories screen on phones. onCreateView inflates the layout only when no
 * saved view exists; on that first inflation it applies the branding background, wires the size
 * button and marks the view as fresh. onStart then builds a RecordingsCategoriesContent from the
 * recordings data manager's root object and presents it, but only for a fresh view. A bundle given
 * to restoreState is kept and passed into that content when it is created, while saveSettings
 * reads state back from the current content. onDefaultContentChanged pushes the old content's root
 * onto a back stack before swapping in the new content.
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

public class RecordingsCategoriesFragment extends ItvFragment {

	private static final String TAG	= RecordingsCategoriesFragment.class.getSimpleName();
	
	/**
	 * Holds the roots of contents replaced through onDefaultContentChanged, newest last; a new
	 * empty stack is created each time a fresh layout is inflated.
	 */
	private Stack<ItvCommonObject> backNavigationStack;
	/**
	 * While true, onDefaultContentChanged swaps content without recording the previous root; it is
	 * set false when the stack is created.
	 */
	private boolean backNavigationStackLocked;
	/**
	 * True only when the current onCreateView inflated a new layout; onStart checks it so a reused
	 * saved view is not populated again.
	 */
	private boolean freshView;
	
	/**
	 * Current content; null until onStart creates it or onDefaultContentChanged assigns one.
	 */
	private AbsContent<RecordingsDataManager, ItvCommonObject, Void> content;
	/**
	 * Bundle received through restoreState and handed to the content when onStart creates it; may
	 * be null.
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
		// Reset on every call so that reusing a saved view leaves the flag false.
		freshView = false;
		
		if(recordingsFragment == null){
			recordingsFragment = (FragmentLayout) inflater.inflate(R.layout.recordings_categories, null);
			//Set main ContentFragment background to the one from Branding
			try {
				// A background value of -1 means branding sets no color, so the layout's own
				// background stays.
				if( BrandingDataManager.getInstance() != null && BrandingDataManager.getInstance().getBackground() != -1 ){
 					recordingsFragment.setBackgroundColor(BrandingDataManager.getInstance().getBackground());	
 				}
				
				// The listener is attached only on fresh inflation; a reused saved view already
				// carries it.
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
			// Runs for both new and reused views, so the button icon always matches the current
			// fullscreen state after a size switch.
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
				
				// The content is built at most once and only when the data manager is already
				// instantiated; otherwise content stays null when it is presented.
				if(content == null && RecordingsDataManager.isInstantiated()) {
					content = new RecordingsCategoriesContent()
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
		// Reads state from the current content, so content has to be set before this is called.
		return content.saveState();
	}

	@Override
	public void restoreState(Bundle savedState) {
		// Only stored here; it takes effect when onStart next creates the content.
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
		return RecordingsCategoriesContent.class;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDefaultContentChanged(AbsContent<?, ?, ?> content) {
		// The first assignment records nothing because this.content is still null; after that,
		// replacing content A with B pushes A's root onto the stack.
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
	 * Ignores its argument and returns this fragment unchanged.
	 */
	public ItvFragment setDefaultContentRoot(AbsContent<?, ?, ?> content) {
		return this;
	}
}
