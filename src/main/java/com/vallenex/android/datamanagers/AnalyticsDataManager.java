/*
 * Buffers analytics events as JSON objects in memory until a caller drains them with flush, and
 * keeps their timestamps aligned with server time. Once the server-provided limit is reached,
 * adding an event forces an immediate send through AnalyticsManager. A server-time update shifts
 * every queued event by the clock difference that EventFactory reports.
 */
package com.vallenex.android.datamanagers;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.analytics.EventFactory;
import com.vallenex.android.devicemanagers.AnalyticsManager;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDataManager {

	private static final String TAG = AnalyticsDataManager.class.getSimpleName();
	private static AnalyticsDataManager mInstance;

	private ArrayList<JSONObject> mEventQueue;
	private int mMaxQueueSize;

	protected AnalyticsDataManager() {
		// Seeds EventFactory with the device clock in seconds until a server time arrives.
		EventFactory.setServerTime(System.currentTimeMillis()/1000);
		// Zero means no size limit until setServerData replaces it.
		mMaxQueueSize = 0;
		mEventQueue = new ArrayList<JSONObject>();
	}

	public static void instantiate(ItvFusionApp fusionApp) {
		mInstance = new AnalyticsDataManager();
		fusionApp.setAnalyticsManager(mInstance);
	}

	public static boolean isInstantiated() {
		if(mInstance != null) {
			return true;
		}
		return false;
	}

	public static AnalyticsDataManager getInstance() throws InstantiationException {
		if(mInstance == null) {
			throw new InstantiationException(TAG + " not instantiated");
		}
		return mInstance;
	}

	public int size() {
		return mEventQueue.size();
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<JSONObject> flush() {
		// The shallow copy and the clear happen under the same lock as adds, so a concurrently
		// added event lands either in this batch or in the queue left behind.
		ArrayList<JSONObject> events = (ArrayList<JSONObject>) mEventQueue.clone();
		mEventQueue.clear();
		ItvLog.d(TAG, "flushed queue size: " + events.size() + " eventQueue cleared: " + (mEventQueue.size()==0));
		return events;
	}

	public void addEvent(JSONObject event) {
		int queueSize;
		// Only the add and the size read are locked; logging, the limit check and the send use the
		// size captured here.
		synchronized (this) {
			mEventQueue.add(event);
			queueSize = mEventQueue.size();
		}
		ItvLog.d(TAG, "adding event to queue: " + event.toString() + "\n queue size: " + queueSize);
		if(mMaxQueueSize!=0 && queueSize >= mMaxQueueSize) {
			ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize + ", forcing send to server");
			try {
				AnalyticsManager.getInstance().sendNow();
			} catch (InstantiationException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
	}

	public synchronized long onUpdateServerTime(long serverTime) {
		ItvLog.d(TAG, "Updating server time to " + serverTime);
		// diff is added to each queued event's EVENT_TIME, e.g. a stored 1000 with a diff of 30
		// becomes 1030; events lacking that key are logged and left unchanged.
		long diff = EventFactory.setServerTime(serverTime);
		if(mEventQueue.size() > 0 && diff != 0) {
			ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");
			for(JSONObject event : mEventQueue) {
				try {
					ItvLog.d(TAG, "Old event: " + event.toString());
					event.put(EventFactory.Param.EVENT_TIME.getKey(), event.getLong(EventFactory.Param.EVENT_TIME.getKey())+diff);
					ItvLog.d(TAG, "New event: " + event.toString());
				} catch (JSONException e) {
					ItvLog.d(TAG, e.toString());
				}
			}
		}
		return diff;
	}
	
	public void setServerData(JSONObject data) throws JSONException {
        mMaxQueueSize = data.getInt("maxEvents");
	}
}
