/*
 * Builds the recording panel for one TV asset as a ViewFlipper: child 1 picks a DVR and a single
 * or series recording, child 2 lists existing schedules, and child 0 is switched to before each
 * background request. getContentView chooses child 1 or 2 from the asset's scheduled state in
 * RecordingsDataManager. The flipper's tags are the shared state: its default tag holds the asset,
 * and the rec_dest and rec_type tags hold the user's DVR and recording-type choices. Click
 * handlers fill those tags and start the Record or UnRecord AsyncTask. On the UI thread, each task
 * then re-presents this content on success or shows an error dialog.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.vallenex.android.datamanagers.AbsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager;
import com.vallenex.android.datamanagers.RecordingsDataManager.Dvr;
import com.vallenex.android.datamanagers.RecordingsDataManager.ExtendedRecTask;
import com.vallenex.android.datamanagers.RecordingsDataManager.RecTask;
import com.vallenex.android.datamanagers.RecordingsDataManager.Task;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.RecSchedulesAdapter;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.util.ArrayList;

public class SchedulesContent extends AbsContent<AbsDataManager, ItvCommonObject, Void>
{

	private static final String	TAG	= SchedulesContent.class.getSimpleName();

	public SchedulesContent()
	{
		super();
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.AbsContent#getContentView(com.vallenex.android.dataobjects.ItvCommonObject)
	 */
	@Override
	public View getContentView(ItvCommonObject root) throws InstantiationException
	{
		super.getContentView(root);
		ViewFlipper recordLayout = null;
		Task taskScheduledState = Task.UNSCHEDULED;
		try
		{
			// If the data manager cannot be obtained, no view is built and null is returned.
			taskScheduledState = RecordingsDataManager.getInstance()
					.getScheduledState((ItvTvAssetObject) root);
		}
		catch (InstantiationException e)
		{
			ItvLog.w(TAG, e.toString());
			return recordLayout;
		}
		recordLayout = (ViewFlipper) LayoutInflater.from(getContext()).inflate(R.layout.recordings_flipper, null);
		// Storing the asset as the flipper's default tag is how every helper and AsyncTask below
		// recovers it, so it must be set before the schedule or unschedule helpers run.
		recordLayout.setTag(root);
		// Any recorded, disabled or conflicting state shows the existing schedules; only
		// UNSCHEDULED shows the scheduling controls; other states leave the flipper on its initial
		// child.
		switch (taskScheduledState)
		{
		case SERIES_RECORDING_DISABLED:
		case SINGLE_RECORDING_DISABLED:
		case SERIES_RECORDING:
		case SINGLE_RECORDING:
		case CONFLICTING_RECORDING:
			try
			{
				unscheduleForRecording(recordLayout);
			}
			catch (InstantiationException e)
			{
				ItvLog.w(TAG, e.toString());
			}
			break;
		case UNSCHEDULED:
			try
			{
				scheduleForRecording(recordLayout);
			}
			catch (InstantiationException e)
			{
				ItvLog.w(TAG, e.toString());
			}
			break;
		default:
			break;
		}
		if (RecordingsDataManager.getInstance().hasWHDVR())
			((TextView) recordLayout.findViewById(R.id.live_tv_preview_select_dvr_text))
					.setText(R.string.whdvr_present);
		return recordLayout;
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.AbsContent#saveState()
	 */
	@Override
	public Bundle saveState()
	{
		return new Bundle();
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.AbsContent#getTitleView(java.lang.Object)
	 */
	@Override
	public View getTitleView(Void root) throws InstantiationException
	{
		super.getTitleView(root);
		return new View(getContext());
	}

	/**
	 * Attached to schedule rows through the adapter; each clicked row carries its ExtendedRecTask
	 * as a tag, so an enabled task is removed with UnRecord and a disabled one is re-enabled with
	 * Record.
	 */
	private class ButtonOnClickListener implements OnClickListener
	{

		private View	mPreview;

		private ButtonOnClickListener(View preview)
		{
			mPreview = preview;
		}

		@Override
		public void onClick(View v)
		{
			ExtendedRecTask task = (ExtendedRecTask) v.getTag();
			((ViewFlipper) mPreview).setDisplayedChild(0);
			if (task.isEnabled())
				new UnRecord(task).execute(mPreview);
			else
				new Record(task).execute(mPreview);
		}
	}

	/**
	 * Wires the single and series buttons, fills the DVR choice and shows child 1. getSeriesId
	 * must be non-null, because equals is called on it; an empty id disables the series button.
	 */
	private void scheduleForRecording(final View preview) throws InstantiationException
	{
		ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
		Button singleRec = (Button) preview.findViewById(R.id.recordings_single_rec);
		Button seriesRec = (Button) preview.findViewById(R.id.recordings_series_rec);
		if (!details.getSeriesId().equals(""))
			seriesRec.setOnClickListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					preview.setTag(R.id.rec_type, Task.SERIES_RECORDING);
					executeSchedule(preview);
				}
			});
		else
			seriesRec.setEnabled(false);

		singleRec.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				preview.setTag(R.id.rec_type, Task.SINGLE_RECORDING);
				executeSchedule(preview);
			}
		});

		final LinearLayout dvrList = (LinearLayout) preview.findViewById(R.id.recordings_dvr_list);
		// Cleared so the list holds only the DVR items added below.
		dvrList.removeAllViews();
		ArrayList<Dvr> temp = null;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Without the WHDVR, one selectable item is added per DVR for the program; with it, a
		// single preselected item goes into the overlay instead and the regular list's parent is
		// hidden.
		if (!RecordingsDataManager.getInstance().hasWHDVR())
		{
			temp = RecordingsDataManager.getInstance().getAllDVRsForProgram(details);
			for (Dvr dvr : temp)
			{
				final LinearLayout tempLayout = (LinearLayout) inflater.inflate(R.layout.dvr_item, null);
				tempLayout.setTag(dvr);
				// Only running DVRs get a click handler. Stopped ones are disabled along with
				// their children, so setRecordTypeButtonStates, which needs a child that is both
				// enabled and activated, can never count them.
				if (dvr.isRunning())
					tempLayout.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Clicking the active item does nothing; otherwise every sibling is
							// deactivated first so at most one DVR stays activated, and its Dvr
							// becomes the rec_dest tag.
							if (!v.isActivated())
							{
								LinearLayout list = (LinearLayout) v.getParent();
								list.setActivated(false);
								for (int i = 0, listLength = list.getChildCount(); i < listLength; i++)
									list.getChildAt(i).setActivated(false);
								v.setActivated(true);
								preview.setTag(R.id.rec_dest, v.getTag());
								setRecordTypeButtonStates(preview, dvrList);
							}
						}
					});
				else
				{
					tempLayout.setEnabled(false);
					for (int i = 0, listLength1 = tempLayout.getChildCount(); i < listLength1; i++)
						tempLayout.getChildAt(i).setEnabled(false);
				}
				if (dvr.isNDVR())
					((ImageView) tempLayout.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_ndvr);
				else
					((ImageView) tempLayout.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_dvr);
				((TextView) tempLayout.findViewById(R.id.dvr_item_name)).setText(dvr.getName());
				// Each item is 100 dp wide, converted to pixels, and fills the list's height.
				dvrList.addView(tempLayout, new LayoutParams(LayoutUtils.dpToPixels(100),
						LayoutParams.MATCH_PARENT));
			}
			// Run once after building, when no item is activated yet, so both buttons start
			// disabled until a DVR is picked.
			setRecordTypeButtonStates(preview, dvrList);
		}
		else
		{
			final View tempLayout = inflater.inflate(R.layout.dvr_item, null);
			((ImageView) tempLayout.findViewById(R.id.dvr_item_icon)).setImageResource(R.drawable.icon_whdvr);

			((TextView) tempLayout.findViewById(R.id.dvr_item_name)).setText("WHDVR");
			RelativeLayout list = (RelativeLayout) preview.findViewById(R.id.recordings_whdvr_overlay);
			list.addView(tempLayout);

			list.setVisibility(View.VISIBLE);
			((View) dvrList.getParent()).setVisibility(View.GONE);
			// Setting both the tag and the activated state makes rec_dest ready at once, so the
			// single button is enabled immediately and the series button only when a series id
			// exists.
			tempLayout.setTag(Dvr.WHDVR);
			tempLayout.setActivated(true);
			preview.setTag(R.id.rec_dest, Dvr.WHDVR);
			setRecordTypeButtonStates(preview, list);
		}
		((ViewFlipper) preview).setDisplayedChild(1);
	}

	/**
	 * Enables the single button whenever any child of the list is both enabled and activated, and
	 * the series button only if the asset also has a non-empty series id. Example: three DVRs with
	 * the second activated and series id "" gives single enabled and series disabled.
	 */
	private void setRecordTypeButtonStates(View preview, ViewGroup list)
	{
		ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
		boolean dvrSelected = false;
		boolean isTrue = true, isSeries = !details.getSeriesId().equals("");
		for (int i = 0, listLength = list.getChildCount(); i < listLength; i++)
			if (list.getChildAt(i).isEnabled() && list.getChildAt(i).isActivated())
			{
				dvrSelected = true;
				break;
			}

		preview.findViewById(R.id.recordings_single_rec).setEnabled(dvrSelected && isTrue);
		preview.findViewById(R.id.recordings_series_rec).setEnabled(dvrSelected && isSeries);

	}

	/**
	 * Runs in one of two modes chosen by the constructor: with a Dvr and a series flag it
	 * schedules the tagged asset on that DVR; with a RecTask it re-enables that existing task.
	 */
	private class Record extends AsyncTask<View, Void, View>
	{

		private Dvr												mDvr;
		private boolean											mSeriesRec;
		private RecTask											mTask;
		private boolean											mEnableTask;
		private RemoteSchedulerException	recordingException;

		public Record(Dvr dvr, boolean seriesRec)
		{
			mDvr = dvr;
			mSeriesRec = seriesRec;
			mEnableTask = false;
		}

		public Record(RecTask task)
		{
			mTask = task;
			mEnableTask = true;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			// Cleared on the UI thread before the background work, so onPostExecute sees only this
			// run's error.
			recordingException = null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected View doInBackground(View... params)
		{
			try
			{
				// In schedule mode with no asset tag, nothing is sent, yet the post step still
				// treats the run as a success.
				if (mEnableTask)
					RecordingsDataManager.getInstance().enableRecording(mTask);
				else if (params[0].getTag() != null)
					RecordingsDataManager.getInstance().scheduleForRecording(mDvr,
							(ItvTvAssetObject) params[0].getTag(), mSeriesRec);
			}
			catch (InstantiationException e)
			{
				ItvLog.w(TAG, e.toString());
			}
			catch (RemoteSchedulerException e)
			{
				ItvLog.w(TAG, e.toString());
				recordingException = e;
			}
			return params[0];
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(View result)
		{
			if (recordingException == null)
				notifyPlayableUpdated();
			else
				showRSError(recordingException);
		}

	}

	/**
	 * Removes an existing task. The second argument to unscheduleForRecording is true only when
	 * the task is a master task that is not forced to single.
	 */
	private class UnRecord extends AsyncTask<View, Void, View>
	{

		private ExtendedRecTask						mTask;
		private ItvTvAssetObject					details;
		private RemoteSchedulerException	recordingException;

		public UnRecord(ExtendedRecTask task)
		{
			mTask = task;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute()
		{
			recordingException = null;
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected View doInBackground(View... params)
		{
			try
			{
				// The request is sent only while the flipper still carries an asset tag.
				details = (ItvTvAssetObject) params[0].getTag();
				if (details != null)
				{
					RecordingsDataManager.getInstance().unscheduleForRecording(
							mTask,
							mTask.isMasterTask()
									&& !mTask.isForcedToSingle());
				}
			}
			catch (RemoteSchedulerException e)
			{
				recordingException = e;
				ItvLog.w(TAG, e.toString());
			}
			catch (InstantiationException e)
			{
				ItvLog.w(TAG, e.toString());
			}
			return params[0];
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(View result)
		{
			if (recordingException == null)
				notifyPlayableUpdated();
			else
				showRSError(recordingException);
		}

	}

	/**
	 * Does nothing until both tags are set. Example: with the WHDVR preselected, a click on the
	 * single button sets rec_type to SINGLE_RECORDING and starts Record(WHDVR, false).
	 */
	private void executeSchedule(View preview)
	{
		Dvr mDvr = (Dvr) preview.getTag(R.id.rec_dest);
		Task mRecType = (Task) preview.getTag(R.id.rec_type);
		if (mDvr != null && mRecType != null)
		{
			((ViewFlipper) preview).setDisplayedChild(0);
			new Record(mDvr, mRecType.equals(Task.SERIES_RECORDING)).execute(preview);
		}
	}

	private void unscheduleForRecording(View preview) throws InstantiationException
	{
		ItvTvAssetObject details = (ItvTvAssetObject) preview.getTag();
		// markScheduled runs before isScheduled is read, and that value picks the series-wide or
		// the single-task list.
		RecordingsDataManager.getInstance().markScheduled(details);
		ArrayList<ExtendedRecTask> tasks;
		Task markedAs = details.isScheduled();
		if (markedAs == Task.SERIES_RECORDING ||
				markedAs == Task.SERIES_RECORDING_DISABLED)
			tasks = RecordingsDataManager.getInstance().getAllSchedulesForSeries(details);
		else
			tasks = RecordingsDataManager.getInstance().getAllSchedulesForSingle(details);
		RecSchedulesAdapter adapter = new RecSchedulesAdapter(getContext(), R.layout.rec_schedule_item, tasks);
		// Row clicks are bound to this flipper, so a row's action moves this same panel to child
		// 0.
		adapter.setOnClickListener(new ButtonOnClickListener(preview));
		((ListView) preview.findViewById(R.id.recordings_schedules_list)).setAdapter(adapter);
		((ViewFlipper) preview).setDisplayedChild(2);
	}

	private void showRSError(RemoteSchedulerException e)
	{
		// Every failing service currently gets the same generic error dialog
		switch (e.getService())
		{
		case CREATE_SCHEDULE:
		case LIST_CHANNELS:
		case LIST_DVR:
		case LIST_TASKS:
		case LOGIN:
		case REMOVE_SCHEDULE:
		default:
			showUnhandledError();
			break;
		}
	}

	private void showUnhandledError()
	{
		// The dialog has only a title and a message, with no buttons or callbacks.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.error).setMessage(R.string.recording_unhandled_error);
		builder.show();
	}

	/*
	 * (non-Javadoc)
	 * @see com.vallenex.android.itvfusion.devices.phones.fragments.AbsContent#notifyPlayableUpdated()
	 */
	@Override
	public void notifyPlayableUpdated()
	{
		ItvLog.d(TAG, "Representing content");
		try
		{
			// Asks the owning fragment to present this same content again; a detached fragment or
			// a missing instance is only logged.
			getFragment().presentContent(this);
		}
		catch (InstantiationException e)
		{
			ItvLog.w(TAG, e.toString());
		}
		catch (FragmentDetachedException e) {
			ItvLog.w(TAG, e.toString());
		}
	}

}
