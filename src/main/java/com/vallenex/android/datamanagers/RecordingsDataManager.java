/*
 * Keeps one cached copy of a user's recording devices, recordable channels, scheduled recording
 * tasks and recorded assets, all fetched through RemoteSchedulerManager. It turns them into a
 * recording state for each programme guide entry and into grouped, sortable lists for the UI.
 * instantiate must run first: it loads DVRs before channels, and channels before tasks and assets,
 * because each step reads what the one before it stored. A static Handler starts a background
 * RefreshTask every five minutes that reloads tasks and assets and queues the next run only on
 * success; pause, resume and release control that loop. Each change request (schedule, unschedule,
 * delete, enable) blocks the caller for up to two seconds and then reloads tasks and assets, and
 * readers iterate over shallow copies of the task list.
 */
package com.vallenex.android.datamanagers;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.EpgPage;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.dataobjects.ItvTvAssetObject;
import com.vallenex.android.devicemanagers.RemoteSchedulerManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingsDataManager extends AbsDataManager {

	private static final String TAG = RecordingsDataManager.class.getSimpleName();

	private static RecordingsDataManager mInstance;

	/**
	 * Two minutes in milliseconds; getAllRecordings drops pending tasks whose start is at least
	 * this far before the reference time.
	 */
	private static final int TIME_TOLERANCE = 120000;

	/**
	 * Shared formatter for both parsing and formatting; the constructor sets it to UTC, and the
	 * parsers replace a trailing "Z" with "+00:00" before calling parse.
	 */
	private static final SimpleDateFormat ISO8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);

	/**
	 * Five minutes in milliseconds between background refreshes of tasks and assets.
	 */
	private static final Integer REFRESH_INTERVAL = 300000;

	/**
	 * The no-argument Handler binds to the looper of the thread that first loads this class.
	 * Message 0 starts a refresh only while an instance exists, so a message that is still queued
	 * after release does nothing.
	 */
	private static Handler mRefreshScheduler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mInstance != null) {
				new RefreshTask().execute();
			}
		}
	};

	/**
	 * Returns without creating an instance when the scheduler manager or its user is missing;
	 * getInstance then keeps throwing until a later call succeeds.
	 */
	public static final void instantiate(ItvFusionApp app) throws InstantiationException {

		if (!RemoteSchedulerManager.isInstantiated()) {
			return;
		}

		if (RemoteSchedulerManager.getInstance().getRSUser() == null) {
			return;
		}

		// Drops any queued refresh so that re-instantiating does not leave two refresh chains
		// running.
		mRefreshScheduler.removeMessages(0);

		mInstance = new RecordingsDataManager(RemoteSchedulerManager.getInstance().getRSUser());
		// DVRs load first because listChannels reads the readiness flags set there, and task and
		// asset parsing look up device names among the running DVRs.
		mInstance.listDVRs();
		// Channels load before tasks because task and asset constructors resolve channel names
		// from the recordable channel list.
		mInstance.listChannels();
		mInstance.listTasks();
		mInstance.listAssets();
		// The first background refresh comes one interval after loading; each later one is queued
		// by RefreshTask itself.
		mRefreshScheduler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
		app.setRecoManager(mInstance);
	}

	public static RecordingsDataManager getInstance() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(RecordingsDataManager.class.getSimpleName() + " not instantiated");
		}
		return mInstance;
	}

	public static boolean isInstantiated() {
		return mInstance != null;
	}

	/**
	 * Cancels the queued refresh and drops the instance. A RefreshTask that is already running
	 * sees the null instance and stops.
	 */
	public static void release() {
		mRefreshScheduler.removeMessages(0);
		mInstance = null;
	}

	/**
	 * Stops the refresh chain but keeps the cached data; resume restarts it with an immediate
	 * refresh.
	 */
	public static void pause() {
		mRefreshScheduler.removeMessages(0);
	}

	public static void resume() throws InstantiationException {
		if (mInstance == null) {
			throw new InstantiationException(RecordingsDataManager.class.getSimpleName() + " not instantiated");
		}
		// Refreshes at once rather than after a full interval, so data that went stale while
		// paused is reloaded.
		mRefreshScheduler.sendEmptyMessage(0);
	}

	private RemoteSchedulerManager.RSUser mRSUser;
	/**
	 * True when any listed DVR, running or not, has the network DVR id.
	 */
	private boolean mNDVRReady;
	/**
	 * True when any listed DVR other than the network DVR has PVR enabled; this makes every
	 * channel recordable.
	 */
	private boolean mPVRBoxReady;
	/**
	 * When set, tasks and assets are listed and created user-wide instead of per device.
	 */
	private boolean mWHDVREnabled;
	private ArrayList<Dvr> mDvrList;
	/**
	 * Only DVRs in RUNNING state; per-device listing and getDVRById search this list, not
	 * mDvrList.
	 */
	private ArrayList<Dvr> mActiveDvrList;
	/**
	 * Replaced with a new list on each reload rather than modified in place.
	 */
	private ArrayList<RecTask> mScheduled;
	/**
	 * Null until listAssets first runs; instantiate runs it before the instance is returned to
	 * callers.
	 */
	private ArrayList<RecAsset> mRecorded;
	private ArrayList<Channel> mRecordableChannels;

	private ItvRecordingsRoot rootObject;

	/**
	 * Only sets up empty state; the remote lists are loaded by instantiate, in a fixed order.
	 */
	protected RecordingsDataManager(RemoteSchedulerManager.RSUser rsUser) {
		mRSUser = rsUser;
		mWHDVREnabled = mRSUser.isWHDVREnabled();
		mDvrList = new ArrayList<Dvr>();
		mActiveDvrList = new ArrayList<Dvr>();
		mScheduled = new ArrayList<RecTask>();
		mRecordableChannels = new ArrayList<Channel>();

		// Formatting in UTC lets getISO8601Date produce a UTC timestamp with a literal Z suffix.
		ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        rootObject = new ItvRecordingsRoot(ItvObjectType.RECORDING);
	}

	/**
	 * Appends to the list without clearing it and runs once per instance. A channel is kept when
	 * the user has a PVR box (then every channel is kept), or when a network DVR exists and the
	 * channel itself is DVR-enabled.
	 */
	private void listChannels() throws InstantiationException {

		JSONArray channels = RemoteSchedulerManager.getInstance().listChannels();
		if (channels != null) {
			int channelsCount = channels.length();
			for (int i = 0; i < channelsCount; i++) {
				JSONObject channelJSON = channels.optJSONObject(i);
				if (channelJSON != null) {
					Channel channel = new Channel(channelJSON);
					if (mPVRBoxReady
							|| (mNDVRReady && channel.mDVREnabled)) {
						mRecordableChannels.add(channel);
					}
				}
			}
		}

		ItvLog.d(TAG, "Recordable channels count: " + mRecordableChannels.size());
	}

	/**
	 * Appends every parsed DVR to the full list and the running ones to the active list. It then
	 * recomputes both readiness flags over all DVRs, including those that are not running.
	 */
	private void listDVRs() throws InstantiationException {

		JSONArray dvrs = RemoteSchedulerManager.getInstance().listDVRs();
		if (dvrs != null) {
			int dvrCount = dvrs.length();
			for (int i = 0; i < dvrCount; i++) {
				JSONObject dvrJSON = dvrs.optJSONObject(i);
				if (dvrJSON != null) {
					Dvr dvr = new Dvr(dvrJSON);
					mDvrList.add(dvr);
					if (dvr.isRunning()) {
						mActiveDvrList.add(dvr);
					}
				}
			}
		}

		mNDVRReady = false;
		mPVRBoxReady = false;
		for (Dvr dvr : mDvrList) {
			// A device counts as network DVR by its id; only other devices can set the PVR flag.
			if (dvr.isNDVR()) {
				mNDVRReady = true;
			} else if (dvr.mPvrEnabled) {
				mPVRBoxReady = true;
			}
		}

		ItvLog.d(TAG, "User has WHDVR enabled: " + mWHDVREnabled);
		ItvLog.d(TAG, "User has NDVR enabled: " + mNDVRReady);
		ItvLog.d(TAG, "User has PVR box: " +  mPVRBoxReady);
	}


	public boolean hasWHDVR() {
		return  mWHDVREnabled;
	}

	/**
	 * Builds a fresh list, then swaps it in, so a caller holding the old list or a copy of it is
	 * unaffected. Tasks whose state is not a task status are logged and dropped. Tasks whose start
	 * time fails to parse are dropped with a warning, and the loop continues.
	 */
	private void listTasks() throws InstantiationException {

		ArrayList<RecTask> newTasks = new ArrayList<RecTask>();

		if (mWHDVREnabled) {
			JSONArray tasks = RemoteSchedulerManager.getInstance().listTasks();
			if (tasks != null) {
				int tasksCount = tasks.length();
				for (int i = 0; i < tasksCount; i++) {
					JSONObject taskJSON = tasks.optJSONObject(i);
					if (taskJSON != null) {
						try {
							RecTask task = new RecTask(taskJSON);
							if (task.isValid()) {
								newTasks.add(task);
							} else {
								ItvLog.d(TAG, "Invalid task: " +  task.toString());
							}
						} catch (ParseException e) {
							ItvLog.w(TAG, "Parsing task for WHDRV failed " +  e.toString());
						}
					}
				}
			}
		} else {
			// Without WHDVR, one request is made for each running device, and the results are
			// merged into one list.
			for (Dvr dvr : mActiveDvrList) {
				JSONArray tasks = RemoteSchedulerManager.getInstance().listTasks(dvr.getDeviceId());
				if (tasks != null) {
					int tasksCount = tasks.length();
					for (int i = 0; i < tasksCount; i++) {
						JSONObject taskJSON = tasks.optJSONObject(i);
						if (taskJSON != null) {
							try {
								RecTask task = new RecTask(taskJSON);
								if (task.isValid()) {
									newTasks.add(task);
								} else {
									ItvLog.d(TAG, "Invalid task: " +  task.toString());
								}
							} catch (ParseException e) {
								ItvLog.w(TAG, "Parsing tasks for " + dvr.mName + " failed " +  e.toString());
							}
						}
					}
				}
			}
		}

		mScheduled = newTasks;

		ItvLog.d(TAG, "Tasks count: " + mScheduled.size());
	}

	/**
	 * Mirrors listTasks for recorded assets. Here validity comes from the asset's writeStatus,
	 * which must be one of the asset statuses.
	 */
	private void listAssets() throws InstantiationException {
		ArrayList<RecAsset> newAssets = new ArrayList<RecAsset>();

		if (mWHDVREnabled) {
			JSONArray assets = RemoteSchedulerManager.getInstance().listAssets();
			if (assets != null) {
				int tasksCount = assets.length();
				for (int i = 0; i < tasksCount; i++) {
					JSONObject assetJSON = assets.optJSONObject(i);
					if (assetJSON != null) {
						try {
							RecAsset asset = new RecAsset(assetJSON);
							if (asset.isValid()) {
								newAssets.add(asset);
							} else {
								ItvLog.d(TAG, "Invalid task: " +  asset.toString());
							}
						} catch (ParseException e) {
							ItvLog.w(TAG, "Parsing task for WHDRV failed " +  e.toString());
						}
					}
				}
			}
		} else {
			for (Dvr dvr : mActiveDvrList) {
				JSONArray assets = RemoteSchedulerManager.getInstance().listAssets(dvr.getDeviceId());
				if (assets != null) {
					int assetsCount = assets.length();
					for (int i = 0; i < assetsCount; i++) {
						JSONObject assetJSON = assets.optJSONObject(i);
						if (assetJSON != null) {
							try {
								RecAsset asset = new RecAsset(assetJSON);
								if (asset.isValid()) {
									newAssets.add(asset);
								} else {
									ItvLog.d(TAG, "Invalid task: " +  asset.toString());
								}
							} catch (ParseException e) {
								ItvLog.w(TAG, "Parsing tasks for " + dvr.mName + " failed " +  e.toString());
							}
						}
					}
				}
			}
		}

		mRecorded = newAssets;

		ItvLog.d(TAG, "Tasks count: " + mScheduled.size());
	}


	/**
	 * Returns the live list of running DVRs itself, not a copy.
	 */
	public ArrayList<Dvr> getDVRs() {
		return mActiveDvrList;
	}

	public ArrayList<Dvr> getAllDVRs() {
		return mDvrList;
	}

	/**
	 * Shallow copy of all DVRs, with the network DVR removed when the programme cannot go to it.
	 * getNDVR searches only running devices, so when the network DVR is not running nothing is
	 * removed.
	 */
	public ArrayList<Dvr> getAllDVRsForProgram(ItvTvAssetObject program) {
		ArrayList<Dvr> result = (ArrayList<Dvr>) mDvrList.clone();
		if (!isNDVRRecordable(program)) {
			result.remove(getNDVR());
		}
		return result;
	}

	/**
	 * Linear search of running DVRs only; returns null for stopped or unknown devices, which
	 * leaves a parsed task's device name null.
	 */
	private Dvr getDVRById(String deviceId) {
		for (Dvr dvr : mActiveDvrList) {
			if (dvr.mDeviceId != null && dvr.mDeviceId.equals(deviceId)) {
				return dvr;
			}
		}
		ItvLog.d(TAG, "DVR " + deviceId + " not found!");
		return null;
	}
	private Dvr getNDVR() {
		return getDVRById(Dvr.NDVR );
	}

	/**
	 * A programme is recordable when it is not restricted and its channel id is among the
	 * recordable channels.
	 */
	public boolean isRecordable(ItvTvAssetObject program) {
		return !program.isRestricted() && getChannelForProgram(program) != null;
	}

	public boolean isNDVRRecordable(ItvTvAssetObject program) {
		Channel channel = getChannelForProgram(program);
		return !program.isRestricted() && channel != null && channel.mDVREnabled;
	}

	/**
	 * Each task overlapping the programme becomes a master entry. A series task is followed by
	 * every occurrence of its series, sorted by start time, with the occurrence matching the
	 * master's id flagged current.
	 */
	public ArrayList<ExtendedRecTask> getAllSchedulesForSeries(ItvTvAssetObject program) {
		ArrayList<ExtendedRecTask> seriesTasks = new ArrayList<ExtendedRecTask>();
		ArrayList<RecTask> recTasks = getRecordingTasks(program);
		if (recTasks.size() == 0) {
			return  seriesTasks;
		}
		for (RecTask task: recTasks) {
			ExtendedRecTask masterTask = new ExtendedRecTask(task);
			masterTask.setMasterTask(true);
			seriesTasks.add(masterTask);
			if (masterTask.isSeriesTask()) {
				seriesTasks.addAll(getWholeSeriesForTask(masterTask));
			}
		}

		return seriesTasks;
	}

	/**
	 * Same masters as the series variant, but each is forced to single and its series is not
	 * expanded.
	 */
	public ArrayList<ExtendedRecTask> getAllSchedulesForSingle(ItvTvAssetObject program) {
		ArrayList<ExtendedRecTask> singleTasks = new ArrayList<ExtendedRecTask>();
		ArrayList<RecTask> recTasks = getRecordingTasks(program);
		if (recTasks.size() == 0) {
			return  singleTasks;
		}
		for (RecTask task: recTasks) {
			ExtendedRecTask masterTask = new ExtendedRecTask(task);
			masterTask.setMasterTask(true);
			masterTask.setForceSingle(true);
			singleTasks.add(masterTask);
		}

		return singleTasks;
	}

	/**
	 * Groups scheduled and/or recorded persistent recordings by title and channel.
	 * Marks the groups by temporality into current recordings and master recordings of the group.
	 * @param currentTime the reference time in milliseconds.
	 * @return groups of recordings grouped by title and channel sorted by temporality into current
	 *         recordings and master recordings for those groups.
	 */
	public ArrayList<UIRecItem> getAllRecordings(long currentTime) {
		ArrayList<UIRecItem> result = new ArrayList<UIRecItem>();
		ArrayList<RecTask> recTasks = (ArrayList<RecTask>) mScheduled.clone();
		ArrayList<RecAsset> recAssets = (ArrayList<RecAsset>) mRecorded.clone();

		/*
		 * Get the groups of tasks, marking only the master recording for each group.
		 * Pending tasks whose start lies more than the tolerance in the past are skipped.
		 */
		for (RecTask task: recTasks) {
			if (task.getStartDateTime() <= (currentTime - TIME_TOLERANCE)
					&& task.getStatus() == ScheduleStatus.TASK_PENDING) {
				continue;
			}
			boolean grouped = false;
			// Linear search over the groups built so far; a task joins the first group with the
			// same title and channel id.
			for (UIRecItem masterItem: result) {
				if (masterItem.isMasterFor(task)) {
					masterItem.addChild(new ExtendedRecTask(task));
					grouped = true;
					break;
				}
			}
			if (!grouped) {
				// A new group's master is a copy of its first member, and the member is also added
				// as a child. Because of this, every group's children list contains all of its
				// members.
				ExtendedRecTask newMaster = new ExtendedRecTask(task);
				newMaster.mForceSingle = true;
				newMaster.mMasterTask = true;
				newMaster.addChild(new ExtendedRecTask(task));
				result.add(newMaster);
			}
		}
		/*
		 * Get the groups of assets, marking only the master recording for each group
		 */
		for (RecAsset asset: recAssets) {
			boolean grouped = false;
			for (UIRecItem masterItem: result) {
				// Assets use the same title and channel test, so a group can mix tasks and assets
				// and can have a master of either kind.
				if (masterItem.isMasterFor(asset)) {
					masterItem.addChild(new ExtendedRecAsset(asset));
					grouped = true;
					break;
				}
			}
			if (!grouped) {
				ExtendedRecAsset newMaster = new ExtendedRecAsset(asset);
				newMaster.mForceSingle = true;
				newMaster.mMasterTask = true;
				newMaster.addChild(new ExtendedRecAsset(asset));
				result.add(newMaster);
			}
		}
		// Captured before the loop; the loop replaces entries by index and never changes the size.
		int masterCount = result.size();
		/*
		 * Mark the current recording from the subgroups.
		 */
		for(int i = 0; i < masterCount; ++i) {
			UIRecItem oldMaster = result.get(i);
			// Groups with one child keep the master built above; only larger groups get a new
			// master.
			if (oldMaster.getChildren().size() > 1) {

				/*
				 * Find the recording whose start is closest to the current time.
				 */
				UIRecItem bestChild = oldMaster.getChildren().get(0);
				// Strict comparison keeps the earlier child on ties. Example: starts 3 h before, 1
				// h after and 5 h after the reference time give distances of 3 h, 1 h and 5 h, so
				// the child starting 1 h after wins.
				for (UIRecItem child: oldMaster.getChildren()) {
					if ( Math.abs(bestChild.getStartDateTime() - currentTime)
							> Math.abs(child.getStartDateTime() - currentTime)) {
						bestChild = child;
					}
				}

				UIRecItem newMaster = null;
				/*
				 * Copy the existing data in a new object of the current type
				 */
				if (bestChild instanceof ExtendedRecTask) {
					newMaster = new ExtendedRecTask((ExtendedRecTask)bestChild);
					((ExtendedRecTask)newMaster).mMasterTask = oldMaster.isMasterTask();
					((ExtendedRecTask)newMaster).mForceSingle = oldMaster.isForcedToSingle();
					((ExtendedRecTask)newMaster).setChildren(oldMaster.getChildren());
				} else if (bestChild instanceof ExtendedRecAsset) {
					newMaster = new ExtendedRecAsset((ExtendedRecAsset)bestChild);
					((ExtendedRecAsset)newMaster).mMasterTask = oldMaster.isMasterTask();
					((ExtendedRecAsset)newMaster).mForceSingle = oldMaster.isForcedToSingle();
					((ExtendedRecAsset)newMaster).setChildren(oldMaster.getChildren());
				}

				/*
				 * Replace the old object with the new one by index.
				 */
				if (newMaster != null) {
					result.set(i, newMaster);
				}
			}
		}
		return result;
	}

	/**
	 * Returns one entry per group, in the same order, so positions line up with allRecordings.
	 * Groups with more than one child contribute their own children list, not a copy.
	 */
	public static ArrayList<ArrayList<UIRecItem>> expandRecordings(ArrayList<UIRecItem> allRecordings) {
		ArrayList<ArrayList<UIRecItem>> result = new ArrayList<ArrayList<UIRecItem>>();
		for (UIRecItem group: allRecordings) {
			if (group.getChildren().size() > 1) {
				result.add(group.getChildren());
			} else {
				// Add empty group, in order to have a group item that generates no recordings
				result.add(new ArrayList<UIRecItem>());
			}
		}
		return result;
	}


	/**
	 * Collections.sort is stable, so items that compare equal keep their current relative order.
	 */
	private static void sortScheduleByCriteria(String criteria, ArrayList<UIRecItem> schedules, String sortOrder) {
		final ScheduleGroupsComparator comparator = new ScheduleGroupsComparator(criteria, sortOrder);
		Collections.sort(schedules, comparator);
	}

	/**
	 * Sort schedule groups by title.
	 * @param schedules unsorted schedule groups.
	 * @param sortOrder "desc" for descending order, otherwise ascending.
	 */
	public static void sortScheduleGroupsByTitle(ArrayList<UIRecItem> schedules, String sortOrder) {
		sortScheduleByCriteria("title", schedules, sortOrder);
	}

	/**
	 * Sort schedule groups by date.
	 * @param schedules unsorted schedule groups.
	 * @param sortOrder "desc" for descending order, otherwise ascending.
	 */
	public static void sortScheduleGroupsByDate(ArrayList<UIRecItem> schedules, String sortOrder) {
		sortScheduleByCriteria("date", schedules, sortOrder);
	}

	/**
	 * Sort schedule groups by channel name.
	 * @param schedules unsorted schedule groups.
	 * @param sortOrder "desc" for descending order, otherwise ascending.
	 */
	public static void sortScheduleGroupsByChannel(ArrayList<UIRecItem> schedules, String sortOrder) {
		sortScheduleByCriteria("channel", schedules, sortOrder);
	}

	/**
	 * Sort schedule groups by device, then by the number of children in each group.
	 * @param schedules unsorted schedule groups.
	 * @param sortOrder "desc" for descending order, otherwise ascending.
	 */
	public static void sortScheduleGroupsByDevice(ArrayList<UIRecItem> schedules, String sortOrder) {
		// Because the sort is stable, the second pass by child count decides the final order, and
		// device order remains only among groups with equal child counts.
		sortScheduleByCriteria("device", schedules, sortOrder);
		sortScheduleByCriteria("single", schedules, sortOrder);
	}

	private static class ScheduleGroupsComparator implements Comparator<UIRecItem> {

		private final String criteria;
		private final String sortOrder;

		public ScheduleGroupsComparator(String criteria, String sortOrder) {
			this.criteria = criteria;
			this.sortOrder = sortOrder;
		}

		/**
		 * A null device name sorts as an empty name, which places it first in ascending order.
		 */
		private static String lowerOrEmpty(String value) {
			return value == null ? "" : value.toLowerCase();
		}

		@Override
		public int compare(UIRecItem lhs, UIRecItem rhs) {
			if ("title".equalsIgnoreCase(criteria))  {
				if ("desc".equalsIgnoreCase(sortOrder)) {
					// Parsed titles default to an empty string when the field is absent.
					return rhs.getTitle().toLowerCase().compareTo(lhs.getTitle().toLowerCase());
				} else {
					return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
				}
			} else if ("date".equalsIgnoreCase(criteria)) {
				final long t1 = lhs.getStartDateTime();
				final long t2 = rhs.getStartDateTime();
				if ("desc".equalsIgnoreCase(sortOrder)) {
					// Descending order puts later starts first: start times of 5 and 9 return 1
					// for (5, 9), so 9 comes first.
					return (t1 > t2) ? -1 : ((t1 == t2) ? 0 : 1);
				} else {
					return (t2 > t1) ? -1 : ((t2 == t1) ? 0 : 1);
				}
			} else if ("channel".equalsIgnoreCase(criteria)) {
				if ("desc".equalsIgnoreCase(sortOrder)) {
					// Channel names come from getChannelNameById, which gives an empty name for
					// non-recordable channels; those sort first in ascending order.
					return rhs.getChannelName().toLowerCase().compareTo(lhs.getChannelName().toLowerCase());
				} else {
					return lhs.getChannelName().toLowerCase().compareTo(rhs.getChannelName().toLowerCase());
				}
			} else if ("device".equalsIgnoreCase(criteria)) {
				if ("desc".equalsIgnoreCase(sortOrder)) {
					return lowerOrEmpty(rhs.getDeviceName()).compareTo(lowerOrEmpty(lhs.getDeviceName()));
				} else {
					return lowerOrEmpty(lhs.getDeviceName()).compareTo(lowerOrEmpty(rhs.getDeviceName()));
				}
			} else if ("single".equalsIgnoreCase(criteria)) {
				// In ascending order, groups with more children come first: child counts of 3 and
				// 1 return -1, so the group of 3 leads. Descending reverses this.
				final int t1 = lhs.getChildren().size();
				final int t2 = rhs.getChildren().size();
				if ("desc".equalsIgnoreCase(sortOrder)) {
					return (t2 > t1) ? -1 : ((t2 == t1) ? 0 : 1);
				} else {
					return (t1 > t2) ? -1 : ((t1 == t2) ? 0 : 1);
				}
			} else {
				// An unknown criterion leaves the list unchanged, because the sort is stable.
				return 0;
			}
		}
	}

	/**
	 * Collects scheduled tasks that share the given task's schedule id, channel and device, which
	 * makes them occurrences of one series schedule. equals compares task ids, so the occurrence
	 * with the given task's id is flagged current.
	 */
	private ArrayList<ExtendedRecTask> getWholeSeriesForTask(RecTask task) {
		ArrayList<ExtendedRecTask> recordingTasks = new ArrayList<ExtendedRecTask>();

		ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();

		for (RecTask recSchedule: scheduled) {
			if (recSchedule.mRecScheduleId != null
					&& recSchedule.mChannelId == task.mChannelId
					&& recSchedule.mDeviceId.equals(task.mDeviceId)
					&& recSchedule.mRecScheduleId.equals(task.mRecScheduleId)) {
				ExtendedRecTask recTask = new ExtendedRecTask(recSchedule);
				if (recTask.equals(task)) {
					recTask.setCurrentTask(true);
				}
				recordingTasks.add(recTask);
			}
		}
		// Sorts by start time, earliest first.
		Collections.sort(recordingTasks, new Comparator<RecTask>() {
			@Override
			public int compare(RecTask lhs, RecTask rhs) {
				return (lhs.mStartDateTime < rhs.mStartDateTime)
						? -1 : ((lhs.mStartDateTime == rhs.mStartDateTime) ? 0 : 1);
			}
		});

		return recordingTasks;
	}

	/**
	 * Keeps every task, series or single, enabled or disabled, that is on the programme's channel
	 * and overlaps its time.
	 */
	private ArrayList<RecTask> getRecordingTasks(ItvTvAssetObject program) {
		ArrayList<RecTask> recordingTasks = new ArrayList<RecTask>();

		ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();

		for (RecTask recSchedule: scheduled) {

			Task recording = recSchedule.isRecording(program);
			if (recording != Task.UNSCHEDULED) {
				recordingTasks.add(recSchedule);
			}
		}

		return recordingTasks;
	}

	/**
	 * Change the {@link ItvProgramObject} state to denote if it was scheduled for recording
	 * @param epgPage {@link EpgPage} whose programs will be marked in order to be recordable
	 */
	public void markScheduled(EpgPage epgPage) {
		// Collects the non-UNSCHEDULED states from every task for each programme of each channel
		// on the page, then resolves them with markProgram; the state list is cleared and reused
		// for each programme.
		ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
		ArrayList<Task> tasks = new ArrayList<Task>();
		for (ItvList<ItvProgramObject> channelData: epgPage.getChannels()) {
			for (ItvProgramObject program: channelData) {
				tasks.clear();
				for (RecTask recSchedule: scheduled) {

					Task recording = recSchedule.isRecording(program);
					if (recording != Task.UNSCHEDULED) {
						tasks.add(recording);
					}
				}
				markProgram(program, tasks);
			}
		}
	}

	/**
	 * Sets the current program to the appropriate {@link Task}
	 * @param program The program that will be recorded.
	 * @param tasks The tasks that overlap with the program
	 */
	private void markProgram(ItvProgramObject program, ArrayList<Task> tasks) {
		Task recording = Task.UNSCHEDULED;
		if (tasks != null && tasks.size() != 0) {
			if (tasks.size() == 1) {
				recording = tasks.get(0);
			} else {

				int singleActive = 0;
				int singleDisabled = 0;
				int seriesActive = 0;
				int seriesDisabled = 0;
				for (Task task: tasks) {
					switch (task) {
						case SINGLE_RECORDING:
							singleActive++;
							break;
						case SINGLE_RECORDING_DISABLED:
							singleDisabled++;
							break;
						case SERIES_RECORDING:
							seriesActive++;
							break;
						case SERIES_RECORDING_DISABLED:
							seriesDisabled++;
							break;
					}
				}

				if ((singleActive + seriesActive) > 1) {
					recording = Task.CONFLICTING_RECORDING;
				} else if (singleActive == 1) {
					recording = Task.SINGLE_RECORDING;
				} else if (seriesActive == 1) {
					recording = Task.SERIES_RECORDING;
				} else if (seriesDisabled > 0) {
					recording = Task.SERIES_RECORDING_DISABLED;
				} else if (singleDisabled > 0) {
					recording = Task.SINGLE_RECORDING_DISABLED;
				} else {
					recording = Task.UNSCHEDULED;
				}
			}
		}
		program.scheduleForRecording(recording);
	}

	/**
	 * Method that sets the state of an {@link ItvTvAssetObject}.
	 * @param program The object that is scheduled.
	 */
	public void markScheduled(ItvTvAssetObject program) {
		ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
		ArrayList<Task> tasks = new ArrayList<Task>();
		for (RecTask recSchedule: scheduled) {
			Task recording = recSchedule.isRecording(program);
			if (recording != Task.UNSCHEDULED) {
				tasks.add(recording);
			}
		}
		markProgram(program, tasks);
	}

	/**
	 * Sets the current program to the appropriate {@link Task}
	 * @param program The program that will be recorded.
	 * @param tasks The tasks that overlap with the program
	 */
	private void markProgram(ItvTvAssetObject program, ArrayList<Task> tasks) {
		Task recording = Task.UNSCHEDULED;
		if (tasks != null && tasks.size() != 0) {
			if (tasks.size() == 1) {
				recording = tasks.get(0);
			} else {

				int singleActive = 0;
				int singleDisabled = 0;
				int seriesActive = 0;
				int seriesDisabled = 0;
				for (Task task: tasks) {
					switch (task) {
					case SINGLE_RECORDING:
						singleActive++;
						break;
					case SINGLE_RECORDING_DISABLED:
						singleDisabled++;
						break;
					case SERIES_RECORDING:
						seriesActive++;
						break;
					case SERIES_RECORDING_DISABLED:
						seriesDisabled++;
						break;
					}
				}

				if ((singleActive + seriesActive) > 1) {
					recording = Task.CONFLICTING_RECORDING;
				} else if (singleActive == 1) {
					recording = Task.SINGLE_RECORDING;
				} else if (seriesActive == 1) {
					recording = Task.SERIES_RECORDING;
				} else if (seriesDisabled > 0) {
					recording = Task.SERIES_RECORDING_DISABLED;
				} else if (singleDisabled > 0) {
					recording = Task.SINGLE_RECORDING_DISABLED;
				} else {
					recording = Task.UNSCHEDULED;
				}
			}
		}
		program.scheduleForRecording(recording);
	}

	/**
	 * Has the side effect of writing the resolved state into the programme, then returns what the
	 * programme reports back.
	 */
	public Task getScheduledState(ItvTvAssetObject program) {
		ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
		ArrayList<Task> tasks = new ArrayList<Task>();
		for (RecTask recSchedule: scheduled) {
			Task recording = recSchedule.isRecording(program);
			if (recording != Task.UNSCHEDULED) {
				tasks.add(recording);
			}
		}
		markProgram(program, tasks);
		return program.isScheduled();
	}

	/**
	 * Adds a recording schedule for the program.
	 * @param dvr the device to record on; the network DVR is used when null.
	 * @param program the program to record.
	 * @param seriesRecording true to record the whole series, false for a single recording.
	 * @return true if the schedule was created.
	 */
	public boolean scheduleForRecording(Dvr dvr,
			ItvTvAssetObject program,
			boolean seriesRecording) throws RemoteSchedulerException, InstantiationException {
		// With WHDVR, no device id is sent. Otherwise a missing device falls back to the network
		// DVR, and the call returns false when that DVR is not running.
		if (mWHDVREnabled) {
			dvr = null;
		} else {
			if (dvr == null) {
				dvr = getNDVR();
			}
		}
		if (dvr == null && !mWHDVREnabled) {
			return false;
		}
		String deviceId = null;
		if (dvr != null) {
			deviceId = dvr.getDeviceId();
		}
		// The channel must be recordable; otherwise nothing is sent and the result is false.
		Channel channel = getChannelForProgram(program);
		if (channel == null) {
			return false;
		}
		// Single recordings send an empty series id; series recordings send the programme's series
		// id.
		String seriesId = "";
		if (seriesRecording) {
			seriesId = program.getSeriesId();
		}
		boolean result = RemoteSchedulerManager.getInstance().createSchedule(
				deviceId,
				channel.getId(),
				channel.getType(),
				program.getTitle(),
				getISO8601Date(program.getStartDateTime()),
				program.getDuration() * 1000L,
				seriesId
		);
		if (result) {
			// Blocks the calling thread for up to two seconds after a successful create, before
			// the task and asset lists are reloaded. If createSchedule throws, nothing is
			// reloaded.
			synchronized (channel) {
				try {
					channel.wait(2000);
				} catch (InterruptedException e) {
					ItvLog.w(TAG, "Created schedule timeout interrupted " + e.toString());
				}
			}
			listTasks();
			listAssets();
		}

		return result;
	}

	/**
	 * Removes a scheduled recording, or the whole series it belongs to.
	 * @param task an {@link RecTask} that will be removed.
	 * @param wholeSeries true to remove the whole series of a series task.
	 * @return always true.
	 */
	public boolean unscheduleForRecording(RecTask task, boolean wholeSeries) throws RemoteSchedulerException, InstantiationException {
		// A whole series is removed only when the task is a series task and the caller asks for
		// it; otherwise the single occurrence is removed by its id, schedule id and type.
		if (task.mSeriesTask && wholeSeries) {
			RemoteSchedulerManager.getInstance().removeSeries(
					task.mDeviceId,
					task.mRecScheduleId);
		} else {
			RemoteSchedulerManager.getInstance().removeSchedule(
					task.mDeviceId,
					task.mId,
					task.mRecScheduleId,
					task.mType);
		}

		// Waits up to two seconds before reloading. The method returns true unconditionally;
		// failures surface only as exceptions from the remove calls.
		synchronized (task) {
			try {
				task.wait(2000);
			} catch (InterruptedException e) {
				ItvLog.e(TAG, "Removing schedule timeout interrupted " + e.toString());
			}
		}
		listTasks();
		listAssets();
		return true;
	}

	/**
	 * Removes a recorded asset by device and id, waits up to two seconds, then reloads tasks and
	 * assets.
	 */
	public void deleteAsset(RecAsset asset) throws RemoteSchedulerException, InstantiationException {
		RemoteSchedulerManager.getInstance().removeAsset(
				asset.mDeviceId,
				asset.mId);
		synchronized (asset) {
			try {
				asset.wait(2000);
			} catch (InterruptedException e) {
				ItvLog.e(TAG, "Removing asset timeout interrupted " + e.toString());
			}
		}
		listTasks();
		listAssets();
	}

	/**
	 * UI copies pass these checks, because ExtendedRecAsset extends RecAsset and ExtendedRecTask
	 * extends RecTask. Tasks are always removed as single occurrences, never as whole series.
	 */
	public void removeItem(RecItem item) throws RemoteSchedulerException, InstantiationException {
		if (item instanceof RecAsset) {
			deleteAsset((RecAsset) item);
		} else if (item instanceof  RecTask) {
			unscheduleForRecording((RecTask) item, false);
		} else {
			ItvLog.w(TAG, "Unable to delete item, unknown class");
		}
	}

	/**
	 * Enables one task by device and id, waits up to two seconds, reloads, and always returns
	 * true.
	 */
	public boolean enableRecording(RecTask task) throws RemoteSchedulerException, InstantiationException {
		RemoteSchedulerManager.getInstance().enableSchedule(task.mDeviceId, task.mId);
		synchronized (task) {
			try {
				task.wait(2000);
			} catch (InterruptedException e) {
				ItvLog.e(TAG, "Enabling recording timeout interrupted " + e.toString());
			}
		}
		listTasks();
		listAssets();
		return  true;
	}

	/**
	 * Searches only recordable channels, so a null result means the programme's channel cannot be
	 * recorded.
	 */
	private Channel getChannelForProgram(ItvTvAssetObject program) {
		for (Channel channel : mRecordableChannels) {
			if (channel.getId() == program.getChannelId()) {
				return channel;
			}
		}
		return null;
	}

	/**
	 * With the formatter in UTC, the output is the 19-character date-time followed by "+0000"; the
	 * offset is cut off and replaced with "Z".
	 */
	private String getISO8601Date(long millis) {
		return ISO8601Format.format(new Date(millis)).substring(0, 19) + "Z";
	}

	/**
	 * Returns an empty name when the id is not a recordable channel, for example the -1 given to
	 * assets without a channel.
	 */
	private String getChannelNameById(int id) {
		for (Channel channel: mRecordableChannels) {
			if (channel.getId() == id) {
				return channel.getName();
			}
		}
		return "";
	}

	@Override
	public <T extends ItvCommonObject> T get(ItvCommonObject parent) throws EdgeCommException {
		return null;
	}


	@Override
	public <T extends ItvCommonObject> T parse(ItvObject parent) throws EdgeCommException {
		return null;
	}

    public ItvRootObject getRootObject() {
        return rootObject;
    }

	/**
	 * Turns the not-instantiated exception into a null result.
	 */
	@Override
	public RecordingsDataManager getManager() {
		RecordingsDataManager manager;
		try {
			manager = getInstance();
		} catch (InstantiationException e) {
			manager = null;
		}
		return manager;
	}

	/**
	 * Reloads tasks and then assets on a background thread. It checks the instance again between
	 * the two calls because release can clear it meanwhile. A false result (no instance, or the
	 * scheduler manager not instantiated) ends the refresh chain until resume or instantiate runs.
	 */
	private static class RefreshTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = true;
			if (mInstance != null) {
				try {
					mInstance.listTasks();
					if (mInstance != null) {
						mInstance.listAssets();
					}
				} catch (InstantiationException e) {
					success = false;
				}
			} else {
				success = false;
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Clears any message queued meanwhile, for example by resume, so that only one
				// refresh stays pending.
				mRefreshScheduler.removeMessages(0);
				mRefreshScheduler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
			}
		}
	}

    /**
     * Common read-only view of tasks and recorded assets, used by the grouping and sorting code.
     */
    public interface RecItem {
        public boolean isValid();
        public boolean isNetworkDVR();
        public boolean isSeriesTask();
        public boolean isEnabled();
        public String getChannelName();
        public String getTitle();
        public String getDeviceName();
        public int getDuration();
        public int getChannelId();
        public long getStartDateTime();
        public boolean isRecorded();
        public ScheduleStatus getStatus();
    }

    /**
     * Adds group membership: a master entry holds its members as children and can test whether
     * another item belongs to its group.
     */
    public interface UIRecItem extends RecItem {
        public boolean isMasterFor(RecItem task);
        public boolean isForcedToSingle();
        public boolean isMasterTask();
        public boolean isCurrentTask();
        public boolean hasChildren();
        public void addChild(UIRecItem task);
        public ArrayList<RecordingsDataManager.UIRecItem> getChildren();
    }

    /**
	 * A class with the purpose to hold the necessary fields for a Channel.
	 */
	public static class Channel {
		private String mName;
		private int mId;
		private int mNumber;
		private String mCallSign;
		private boolean mDVREnabled;
		private String mHLSUrl;
		private String mChannelType;
		private String mStationType;
		private long mStartTime;
		private long mEndTime;

		/**
		 * Missing numeric ids become -1. optString never returns null here, so equals and hashCode
		 * always have a channel type to work with.
		 */
		protected Channel(JSONObject json) {
			mName = json.optString("name");
			mId = json.optInt("channelId", -1);
			mNumber = json.optInt("channelNumber", -1);
			mCallSign = json.optString("callSign");
			mDVREnabled = json.optBoolean("isDVREnabled");
			mHLSUrl = json.optString("hlsUrl");
			mChannelType = json.optString("channelType");
			mStationType = json.optString("stationType");
			mStartTime = json.optLong("mStartTime");
			mEndTime = json.optLong("endTime");
		}

		public String getName() {
			return mName;
		}

		public int getId() {
			return mId;
		}

		public String getType() {
			return mChannelType;
		}

		@Override
		public boolean equals(Object object) {
			// Two channels are equal when both id and type match; hashCode combines the same two
			// fields, which keeps it consistent with equals.
			return (object instanceof Channel)
					? ((mId == ((Channel) object).mId)
						&& mChannelType.equals(((Channel) object).mChannelType))
					: false;
		}

		@Override
		public int hashCode() {
			return mId + mChannelType.hashCode();
		}
	}

	/**
	 * Root object that only stores the selected sort category, which defaults to TITLE; the
	 * sorting itself happens in the static sort methods.
	 */
	public static class ItvRecordingsRoot extends ItvRootObject{

        public ItvRecordingsRoot(ItvObjectType type) {
            super(type);
        }

        public enum SortCategories {
            TITLE, DATE, CHANNEL, DEVICE
        }

        private SortCategories sortType = SortCategories.TITLE;

        public SortCategories getSortType() {
            return sortType;
        }

        public void setSortType(SortCategories sortType) {
            this.sortType = sortType;
        }
    }

	public static class Dvr {
		private static final String NDVR = "Network DVR";
		/**
		 * Built from a name alone, so it has no device id or state and isRunning is false.
		 */
		public static final Dvr WHDVR = new Dvr("WHDVR");

		public enum DvrState {
			UNKNOWN,
			RUNNING,
			NOTRESPONDING
		}
		private String mName;
		private DvrState mState;
		private boolean mPvrEnabled;
		private String mRsDeviceIp;
		private String mRsDevicePort;
		private boolean mDvrCapability;
		private String mDeviceId;
		public Dvr(String name) {
			mName = name;
		}

		public Dvr(JSONObject json) {
			mName = json.optString("name", null);
			// A state name outside DvrState is treated as UNKNOWN. A missing
			// state is treated as NOTRESPONDING.
			try {
				mState = DvrState.valueOf(json.optString("state", "NOTRESPONDING"));
			} catch (IllegalArgumentException e) {
				mState = DvrState.UNKNOWN;
			}
			// A nameless or network DVR uses its name as its device id. Any other DVR uses
			// "ip:port", which becomes "null:null" when both fields are absent.
			if (mName == null || mName.equals(NDVR)) {
				mDeviceId = mName;
			} else {
				mPvrEnabled = json.optBoolean("isPVREnabled", false);
				mRsDeviceIp = json.optString("rsDeviceIp", null);
				mRsDevicePort = json.optString("rsDevicePort", null);
				mDvrCapability = json.optBoolean("hasDVRCapability", false);

				mDeviceId = mRsDeviceIp + ":" + mRsDevicePort;
			}
		}

		public boolean isRunning() {
			return mState == DvrState.RUNNING;
		}

		/**
		 * Compares the device id, not the name, so a DVR with no name (and so a null id) is never
		 * the network DVR.
		 */
		public boolean isNDVR() {
			return NDVR.equals(mDeviceId);
		}

		public String getDeviceId() {
			return mDeviceId;
		}

		public String getName() {
			return mName;
		}
	}

	/**
	 * markProgram is the only place that produces CONFLICTING_RECORDING; isRecording returns only
	 * the other values.
	 */
	public static enum Task {
		UNSCHEDULED,
		SINGLE_RECORDING,
		SERIES_RECORDING,
		SINGLE_RECORDING_DISABLED,
		SERIES_RECORDING_DISABLED,
		CONFLICTING_RECORDING;
	}

	public static enum ScheduleStatus {
		TASK_PENDING("IDLE.READY"),
		TASK_DISABLED("IDLE.ATRISK"),
		TASK_RECORDING("ACTIVE.RECORDING.FROMSTART.OK"),
		ASSET_WRITABLE("WRITABLE"),
		ASSET_PROTECTED("PROTECTED"),
		ASSET_FULL("DONE_FULL"),
		ASSET_FAILED("DONE_EMPTY"),
		ASSET_UNKNOWN("UNKNOWN"),
		ASSET_INGESTED("INGESTED"),
		ASSET_DONE_FAILED("FAILED"),
		INVALID("");

		private String mStatus;
		private ScheduleStatus(String status) {
			mStatus = status;
		}
		/**
		 * Exact, case-sensitive match against the server strings. Anything else becomes INVALID,
		 * which is neither a task nor an asset status, so isValid rejects it.
		 */
		private static ScheduleStatus parse(String status) {
			for (ScheduleStatus schStatus: values()) {
				if (status.equals(schStatus.mStatus)) {
					return schStatus;
				}
			}
			return INVALID;
		}
		private boolean isTaskStatus() {
			return this == TASK_PENDING
					|| this == TASK_DISABLED
					|| this == TASK_RECORDING;
		}
		private boolean isAssetStatus() {
			return this == ASSET_WRITABLE
					|| this == ASSET_PROTECTED
					|| this == ASSET_FULL
					|| this == ASSET_FAILED
					|| this == ASSET_UNKNOWN
					|| this == ASSET_INGESTED
					|| this == ASSET_DONE_FAILED;
		}
	}

	/**
	 * An inner class, because parsing uses the manager's running DVR list and recordable channel
	 * names. Start is held in epoch milliseconds and duration in seconds.
	 */
	public class RecTask implements RecItem {
		private String mId;
		private String mRecScheduleId;
		private int mChannelId;
		private long mStartDateTime;
		private int mDuration;
		private String mDeviceId;
		private String mDeviceName;
		private boolean mIsNetworkDVR;
		private String mType;
		private String mTitle;
		private boolean mSeriesTask;
		private boolean mEnabled;
		private ScheduleStatus mStatus;
		private String mChannelName;

		protected RecTask() {}
		protected RecTask(JSONObject json) throws ParseException {
			mId = json.optString("id", null);
			mRecScheduleId = json.optString("recordScheduleID", null);
			mChannelId = json.optInt("taskChannelId", -1);
			// A ParseException here reaches the list methods, which drop the task.
			mStartDateTime = ISO8601Format.parse(
					json.optString("taskStartDateTime").replace("Z", "+00:00")).getTime();
			// Converts the task duration from milliseconds to seconds: 3600000 becomes 3600.
			mDuration = (int)(json.optLong("taskDuration") / 1000);
			mDeviceId = json.optString("deviceId");
			// A device name is filled in only when the device is currently running.
			Dvr dvr = getDVRById(mDeviceId);
			if (dvr != null) {
				mDeviceName = dvr.mName;
				mIsNetworkDVR = dvr.isNDVR();
			}
			mType = json.optString("additionalStatusInfo", null);
			mTitle = json.optString("title", "");
			mSeriesTask = (mType != null) && mType.equals("SERIES_PROGRAM");
			// IDLE.ATRISK marks the task disabled; the same state string also parses to
			// TASK_DISABLED.
			mEnabled =  !json.optString("state").equals("IDLE.ATRISK");
			mStatus = ScheduleStatus.parse(json.optString("state"));
			if (!mEnabled) {
				ItvLog.d(TAG, "Task is marked as disabled " + json.toString());
			}
			mChannelName = getChannelNameById(mChannelId);
		}

		@Override
		public boolean isValid() {
			return mStatus.isTaskStatus();
		}

		@Override
		public boolean isNetworkDVR() {
			return mIsNetworkDVR;
		}

		/**
		 * Gives the task's state for a programme on the same channel whose time overlaps: series
		 * or single, each enabled or disabled. Any other programme gets UNSCHEDULED.
		 */
		public Task isRecording(ItvTvAssetObject schedule) {
			if ((mChannelId == schedule.getChannelId())
					&& isOverlapping(mStartDateTime, mDuration, schedule.getStartDateTime(), schedule.getDuration())) {
				return mSeriesTask
						? ((mEnabled) ? Task.SERIES_RECORDING : Task.SERIES_RECORDING_DISABLED)
						: ((mEnabled) ? Task.SINGLE_RECORDING : Task.SINGLE_RECORDING_DISABLED);
			} else {
				return Task.UNSCHEDULED;
			}
		}

		public Task isRecording(ItvProgramObject schedule) {
			if ((mChannelId == schedule.getChannelId())
					&& isOverlapping(mStartDateTime, mDuration, schedule.getStartDateTime(), schedule.getDuration())) {
				return mSeriesTask
						? ((mEnabled) ? Task.SERIES_RECORDING : Task.SERIES_RECORDING_DISABLED)
						: ((mEnabled) ? Task.SINGLE_RECORDING : Task.SINGLE_RECORDING_DISABLED);
			} else {
				return Task.UNSCHEDULED;
			}
		}

		@Override
		public boolean isSeriesTask() {
			return mSeriesTask;
		}

		@Override
		public boolean isEnabled() {
			return mEnabled;
		}

		/**
		 * Both end times are exclusive. Example: a schedule from t to t+30 min and a programme
		 * from t+30 to t+60 min do not overlap, but a schedule ending at t+31 min does. Identical
		 * intervals overlap through the second clause.
		 */
		private boolean isOverlapping(long scheduleStartTime, int scheduleDuration,
									  long programStartTime, int programDuration) {
			long scheduleEndTime = scheduleStartTime + scheduleDuration * 1000L;
			long programEndTime = programStartTime + programDuration * 1000L;

			return ((scheduleEndTime > programStartTime) && (scheduleEndTime < programEndTime))
					|| ((scheduleStartTime >= programStartTime) && (scheduleStartTime < programEndTime))
					|| ((programEndTime > scheduleStartTime) && (programEndTime < scheduleEndTime))
					|| ((programStartTime >= scheduleStartTime) && (programStartTime < scheduleEndTime));
		}

		@Override
		public String getChannelName() {
			return mChannelName;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDeviceName() {
			return mDeviceName;
		}

		@Override
		public long getStartDateTime() {
			return mStartDateTime;
		}

		@Override
		public int getDuration() {
			return mDuration;
		}

		/**
		 * Same channel id and exact title.
		 */
		public boolean groupWith(RecTask task) {
			return task != null && mChannelId == task.mChannelId && mTitle.equals(task.mTitle);
		}

		@Override
		public boolean equals(Object object) {
			// Tasks are equal by server id alone, whatever their other fields hold.
			return  (object instanceof RecTask) ? mId.equals(((RecTask)object).mId) : false;
		}

		@Override
		public int hashCode() {
			return mId.hashCode();
		}

		@Override
		public int getChannelId() {
			return mChannelId;
		}

		@Override
		public boolean isRecorded() {
			return false;
		}

		@Override
		public ScheduleStatus getStatus() {
			return mStatus;
		}
	}

	public class RecAsset implements RecItem {
		private String mId;
		private String mRecScheduleId;
		private int mChannelId;
		private long mStartDateTime;
		private int mDuration;
		private String mDeviceId;
		private String mDeviceName;
		private boolean mIsNetworkDVR;
		private String mType;
		private String mTitle;
		private boolean mSeriesTask;
		private boolean mEnabled;
		private ScheduleStatus mStatus;
		private String mChannelName;
		private String mPlaybackUrl;

		protected RecAsset() {}
		/**
		 * Channel id comes from the nested scheduledChannelId object, or is -1 when that object is
		 * absent. Duration comes from recordedDuration in milliseconds, and the status from
		 * writeStatus.
		 */
		protected RecAsset(JSONObject json) throws ParseException {
			mId = json.optString("id", null);
			mRecScheduleId = json.optString("recordScheduleID", null);
			if (json.has("scheduledChannelId")) {
				mChannelId = json.optJSONObject("scheduledChannelId").optInt("id", -1);
			} else {
				mChannelId = -1;
			}
			mStartDateTime = ISO8601Format.parse(
					json.optString("startTime").replace("Z", "+00:00")).getTime();
			mDuration = (int)(json.optLong("recordedDuration") / 1000);
			mDeviceId = json.optString("deviceID");
			Dvr dvr = getDVRById(mDeviceId);
			if (dvr != null) {
				mDeviceName = dvr.mName;
				mIsNetworkDVR = dvr.isNDVR();
			}
			mType = json.optString("additionalStatusInfo", null);
			mTitle = json.optString("title", "");
			mSeriesTask = (mType != null) && mType.equals("SERIES_PROGRAM");
			mEnabled =  !json.optString("state").equals("IDLE.ATRISK");
			mStatus = ScheduleStatus.parse(json.optString("writeStatus"));
			if (!mEnabled) {
				ItvLog.d(TAG, "Task is marked as disabled " + json.toString());
			}
			mChannelName = getChannelNameById(mChannelId);
			// The playback URL stays null when the resource object or its url field is missing.
			if (json.has("resource")) {
				try {
					mPlaybackUrl = json.getJSONObject("resource").getString("url");
				} catch (JSONException e) {
					ItvLog.d(TAG, "Playback URL could not be retrieved");
				}
			}
		}

		public String getId() {
			return mId;
		}

		public String getPlaybackUrl() {
			return mPlaybackUrl;
		}

		@Override
		public boolean isValid() {
			return mStatus.isAssetStatus();
		}

		@Override
		public boolean isNetworkDVR() {
			return mIsNetworkDVR;
		}

		@Override
		public boolean isSeriesTask() {
			return false;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}

		@Override
		public String getChannelName() {
			return mChannelName;
		}

		@Override
		public String getTitle() {
			return mTitle;
		}

		@Override
		public String getDeviceName() {
			return mDeviceName;
		}

		@Override
		public int getDuration() {
			return mDuration;
		}

		@Override
		public int getChannelId() {
			return mChannelId;
		}

		@Override
		public long getStartDateTime() {
			return mStartDateTime;
		}

		@Override
		public boolean isRecorded() {
			return true;
		}

		@Override
		public ScheduleStatus getStatus() {
			return mStatus;
		}
	}

	/**
	 * The copy constructor duplicates every RecTask field, so the UI item shows and compares like
	 * the source. It starts out not master, not current and not forced single, with an empty
	 * children list.
	 */
	public class ExtendedRecTask extends RecTask implements UIRecItem {

		private boolean mMasterTask;
		private boolean mCurrentTask;
		private boolean mForceSingle;
		private ArrayList<UIRecItem> mChildren;

		protected ExtendedRecTask(RecTask task) {
			super.mChannelId = task.mChannelId;
			super.mDeviceId = task.mDeviceId;
			super.mDeviceName = task.mDeviceName;
			super.mDuration = task.mDuration;
			super.mId = task.mId;
			super.mRecScheduleId = task.mRecScheduleId;
			super.mSeriesTask = task.mSeriesTask;
			super.mStartDateTime = task.mStartDateTime;
			super.mTitle = task.mTitle;
			super.mType = task.mType;
			super.mEnabled = task.mEnabled;
			super.mChannelName = task.mChannelName;
			super.mStatus = task.mStatus;
			super.mIsNetworkDVR = task.mIsNetworkDVR;
			mMasterTask = false;
			mCurrentTask = false;
			mForceSingle = false;
			mChildren = new ArrayList<UIRecItem>();
		}

		protected void setMasterTask(boolean master) {
			mMasterTask = master;
		}

		protected void setCurrentTask(boolean current) {
			mCurrentTask = current;
		}

		protected void setForceSingle(boolean single) {
			mForceSingle = single;
		}

		@Override
		public boolean isMasterFor(RecItem task) {
			// Exact title and channel id match; it also accepts assets, which lets groups mix
			// tasks and recordings.
			return (super.mTitle.equals(task.getTitle()) && super.mChannelId == task.getChannelId());
		}

		@Override
		public boolean isMasterTask() {
			return mMasterTask;
		}

		@Override
		public boolean isCurrentTask() {
			return mCurrentTask;
		}

		@Override
		public boolean isForcedToSingle() {
			return mForceSingle;
		}

		@Override
		public void addChild(UIRecItem child) {
			mChildren.add(child);
		}

		/**
		 * Stores the given list itself, so the old and new masters in getAllRecordings share one
		 * children list.
		 */
		public void setChildren(ArrayList<UIRecItem> children) {
			mChildren = children;
		}

		@Override
		public ArrayList<UIRecItem> getChildren() {
			return mChildren;
		}

		@Override
		public boolean hasChildren() {
			return mChildren.size() > 0;
		}
	}

	/**
	 * Same wrapper as ExtendedRecTask for recorded assets; it also copies the playback URL.
	 */
	public class ExtendedRecAsset extends RecAsset implements UIRecItem  {

		private boolean mMasterTask;
		private boolean mCurrentTask;
		private boolean mForceSingle;
		private ArrayList<UIRecItem> mChildren;

		protected ExtendedRecAsset(RecAsset asset) {
			super.mChannelId = asset.mChannelId;
			super.mDeviceId = asset.mDeviceId;
			super.mDeviceName = asset.mDeviceName;
			super.mDuration = asset.mDuration;
			super.mId = asset.mId;
			super.mRecScheduleId = asset.mRecScheduleId;
			super.mSeriesTask = asset.mSeriesTask;
			super.mStartDateTime = asset.mStartDateTime;
			super.mTitle = asset.mTitle;
			super.mType = asset.mType;
			super.mEnabled = asset.mEnabled;
			super.mChannelName = asset.mChannelName;
			super.mStatus = asset.mStatus;
			super.mIsNetworkDVR = asset.mIsNetworkDVR;
			super.mPlaybackUrl = asset.mPlaybackUrl;
			mMasterTask = false;
			mCurrentTask = false;
			mForceSingle = false;
			mChildren = new ArrayList<UIRecItem>();
		}

		protected void setMasterTask(boolean master) {
			mMasterTask = master;
		}

		protected void setCurrentTask(boolean current) {
			mCurrentTask = current;
		}

		protected void setForceSingle(boolean single) {
			mForceSingle = single;
		}

		@Override
		public boolean isMasterFor(RecItem task) {
			return (super.mTitle.equals(task.getTitle()) && super.mChannelId == task.getChannelId());
		}

		@Override
		public boolean isMasterTask() {
			return mMasterTask;
		}

		@Override
		public boolean isCurrentTask() {
			return mCurrentTask;
		}

		@Override
		public boolean isForcedToSingle() {
			return mForceSingle;
		}

		@Override
		public void addChild(UIRecItem child) {
			mChildren.add(child);
		}

		public void setChildren(ArrayList<UIRecItem> children) {
			mChildren = children;
		}

		@Override
		public ArrayList<UIRecItem> getChildren() {
			return mChildren;
		}

		@Override
		public boolean hasChildren() {
			return mChildren.size() > 0;
		}
	}
}
