/*
 * Shows every recording in an expandable list. getContentView loads the recordings for the current
 * time from RecordingsDataManager, splits them into child lists per group, and binds both to a
 * RecordingsAdapter. A single click listener expands or collapses a group when a tree row is
 * clicked. When a management button is clicked, it starts a background task that either removes an
 * enabled item or enables a disabled one as a recording. Each task shows a progress dialog, calls
 * the data manager off the UI thread, then reloads the recordings and runs sortAfterListReorder,
 * which sorts a copy by the sort type read in initialize and gives it to the adapter.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecordingsAdapter;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Calendar;

public class RecordingsContent extends AbsContent<RecordingsDataManager, ItvCommonObject, Void> {
	private static final String TAG = RecordingsContent.class.getSimpleName();

	/**
	 * Top-level recordings as last loaded; sorting works on a clone, so this list keeps its load
	 * order.
	 */
	private ArrayList<RecordingsDataManager.UIRecItem> 				groups;
	/**
	 * Child lists per group, rebuilt from the sorted copy on every sort so they line up with the
	 * adapter's groups.
	 */
	private ArrayList<ArrayList<RecordingsDataManager.UIRecItem>> 	children;
	private ExpandableListView										expandbleList;
	private RecordingsAdapter 										adapter;
	/**
	 * Read from the content root in initialize; it picks the comparison in sortAfterListReorder.
	 */
	private RecordingsDataManager.ItvRecordingsRoot.SortCategories	sortType;

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int id = v.getId();

			if( id == R.id.recordings_item_tree ) {

				// A tree row's tag carries its group position as an Integer.
				int pos = (Integer) v.getTag();
				if(expandbleList.isGroupExpanded(pos))
					expandbleList.collapseGroup(pos);
				else
				 	expandbleList.expandGroup(pos);

			} else if( id == R.id.recordings_item_management_btn ) {

				// A management button's tag carries the recording item itself.
				RecordingsDataManager.UIRecItem item = (RecordingsDataManager.UIRecItem) v.getTag();

				// Enabled items are removed; any other item is cast to RecTask to be enabled, so a
				// disabled item that is not a RecTask throws ClassCastException.
				if(item.isEnabled()) {
					ItemRemovalTask removeTask = new ItemRemovalTask();
					// The context is set before execute because onPreExecute builds the progress
					// dialog with it.
					removeTask.setCtx(getContext());
					removeTask.execute(item);
				}
				else {
					ItemAddTask addTask = new ItemAddTask((RecordingsDataManager.RecTask)item);
					addTask.setCtx(getContext());
					addTask.execute();
				}
			}
		}
	};
	
	/**
	 * Task for adding items to platform
	 *
	 */
	private class ItemAddTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		private RecordingsDataManager.RecTask mTask;
		private Context mContext;
		/**
		 * Filled on the background thread and read in onPostExecute on the UI thread, where the
		 * error dialog can be shown.
		 */
		private RemoteSchedulerException recordingException;

		public ItemAddTask(RecordingsDataManager.RecTask task) {
			mTask = task;
		}

		public void setCtx(Context ctx) {
			mContext = ctx;
		}

		@Override
		protected void onPreExecute() {

			// Cleared before the run so that only an error from this run is reported.
			recordingException = null;

			dialog = new ProgressDialog(mContext);
			dialog.setTitle(R.string.purchase_dialog_message);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// An InstantiationException is only logged and leaves recordingException null, so
				// no error dialog appears for it.
				RecordingsDataManager.getInstance().enableRecording(mTask);

			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			} catch (RemoteSchedulerException e) {
				ItvLog.w(TAG, e.toString());
				recordingException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			
			if (recordingException != null) {
				showRSError(recordingException);
			}

			try {
				// The list is reloaded whether or not enabling succeeded, so it shows the data
				// manager's current state either way.
				groups = RecordingsDataManager.getInstance().getAllRecordings(Calendar.getInstance().getTimeInMillis());
				sortAfterListReorder();
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.toString());
			}			
		}
		
		private void showRSError(RemoteSchedulerException e) {
			
			AlertDialog.Builder db = new AlertDialog.Builder(mContext);
			RemoteSchedulerException.Service service = e.getService();
			// Only the default branch exists, so every service gets the same generic message.
			switch(service) {
			default:
				break;
			}
			
			db.setTitle(R.string.error);
			db.setMessage(R.string.recording_unhandled_error);
			db.setPositiveButton(android.R.string.ok, null);
			// Tapping outside the dialog dismisses it.
			db.show().setCanceledOnTouchOutside(true);				
		}
	}

	/**
	 * Removal of recordings/bookings from asset
	 * 
	 *
	 */
	private class ItemRemovalTask extends AsyncTask<RecordingsDataManager.UIRecItem, Void, Void> {

		private ProgressDialog dialog;
		private Context ctx;
		
		public void setCtx(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ctx);
			dialog.setTitle(R.string.purchase_dialog_message);
			dialog.show();
		}

		@Override
		protected Void doInBackground(RecordingsDataManager.UIRecItem... params) {
			
			try {
				// Only the first item passed to execute is removed; failures are logged but,
				// unlike the add task, no dialog is shown.
				RecordingsDataManager.getInstance().removeItem(params[0]);
			} catch (RemoteSchedulerException e) {
				ItvLog.e(TAG, e.getMessage());
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				groups = RecordingsDataManager.getInstance().getAllRecordings(Calendar.getInstance().getTimeInMillis());
				sortAfterListReorder();
			} catch (InstantiationException e) {
				ItvLog.e(TAG, e.getMessage());
			}
			// Here the dialog stays up until the list has been refreshed.
			dialog.dismiss();
		}
	}
	
	/**
	 * Sorting after adding/deleting an item
	 * 
	 */
	@SuppressWarnings("unchecked")
	private void sortAfterListReorder() {
		// ArrayList.clone copies only the list, so the sorted copy shares its items with groups
		// while groups keeps its order.
		ArrayList<RecordingsDataManager.UIRecItem> gclone = (ArrayList<RecordingsDataManager.UIRecItem>) groups.clone();

		// sortType must have been set by initialize, since switching on a null enum throws
		// NullPointerException.
		switch(sortType) {
		case TITLE:
			// Every sort type is applied in ascending order.
			RecordingsDataManager.sortScheduleGroupsByTitle(gclone, "asc");
			break;
		case DATE:
			RecordingsDataManager.sortScheduleGroupsByDate(gclone, "asc");
			break;
		case CHANNEL:
			RecordingsDataManager.sortScheduleGroupsByChannel(gclone, "asc");
			break;
		case DEVICE:
			RecordingsDataManager.sortScheduleGroupsByDevice(gclone, "asc");
			break;
		// Any other sort type leaves the load order unchanged.
		default:
			break;
		}

		// Children are derived from the sorted copy, so group N in the adapter matches child list
		// N.
		children = RecordingsDataManager.expandRecordings(gclone);
		adapter.changeListsAndNotifyDataSet(gclone, children);
	}

	public RecordingsContent initialize(Context context, RecordingsDataManager dManagerRef, Bundle savedState, ItvCommonObject contentRoot) {
		super.initialize(context, dManagerRef, savedState, contentRoot, null);
		// The content root must be an ItvRecordingsRoot, or this cast throws ClassCastException.
		sortType	=	((RecordingsDataManager.ItvRecordingsRoot)contentRoot).getSortType();
		return this;
	}

	@Override
	public View getContentView(ItvCommonObject root) throws InstantiationException {
		
		// A cached view is returned as it is, without reloading recordings.
		if ( getSavedContentView() != null ) {
			return getSavedContentView();
		}
		
		super.getContentView(root);
		//Create platform specific tree component
		expandbleList = (ExpandableListView) getInflater().inflate(R.layout.recordings_content, null);
		expandbleList.setDividerHeight(2);
		expandbleList.setGroupIndicator(null);
		expandbleList.setChildIndicator(null);
		//Adapter does not control this but rather each item
		expandbleList.setClickable(false);
		long currDate = Calendar.getInstance().getTimeInMillis();
		// The adapter first gets the unsorted lists, and sortAfterListReorder then replaces them
		// with sorted ones.
		groups = RecordingsDataManager.getInstance().getAllRecordings(currDate);
		children = RecordingsDataManager.expandRecordings(groups);
		adapter = new RecordingsAdapter(getContext(), groups, children, listener);
		expandbleList.setAdapter(adapter);

        sortAfterListReorder();

		return expandbleList;
	}

	@Override
	public Bundle saveState() {
		// A new empty bundle is registered through setSavedState; none of the list or sort state
		// is written into it.
		Bundle b = new Bundle();
		setSavedState(b);
		return b;
	}

	@Override
	public View getTitleView(Void root) throws InstantiationException {
		super.getTitleView(root);
		// The root is ignored and an empty View serves as the title.
		return new View(getContext());
	}	
}
