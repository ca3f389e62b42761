/*
 * Keeps a running play-time and play-count total for the current device and customer, stores it in
 * the default SharedPreferences, and pushes it to the server from a background thread. A single
 * instance is created through instantiate on the main thread from server tracking data, which is
 * merged with the stored values and copied into the provider. Other code adds to the provider, and
 * the worker thread saves and sends its totals once per interval. release saves a final time and
 * stops the thread.
 */
package com.vallenex.android.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataManager {

    /**
     * The full preference key is prefix + deviceId + "_" + customerId, so device "d1" and customer
     * "c7" give "PLAY_TIME_d1_c7". Each device and customer pair keeps its own totals.
     */
    private static final String PLAY_TIME_KEY = "PLAY_TIME_";
    private static final String PLAY_COUNT_KEY = "PLAY_COUNT_";

    private static final String TAG = TrackingDataManager.class.getSimpleName();
    private static TrackingDataManager mInstance;
    private SharedPreferences mPrefs;
    private int mPlayedSeconds;
    private int mPlayedCount;
    private int mTimeout;
    private TrackingInfoProvider mProvider;
    private boolean mRunning;
    private TrackingThread mWorkerThread;

    /**
     * Holds the live totals, which are shared between callers that add to them and the worker
     * thread that reads them. The manager's constructor overwrites both fields with the merged
     * starting values.
     */
    public static class TrackingInfoProvider {
        protected int mPlayTime;
        protected int mPlayCount;

        /**
         * Returns a new array of play time then count; saveInfo and sendData read index 0 as
         * seconds and index 1 as count.
         */
        public int[] getTrackingInfo() {
            return new int[]{mPlayTime, mPlayCount};
        }

        /**
         * Builds the same DeviceRecordRequestData wrapper that sendData builds inline.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject deviceRecord = new JSONObject();
            deviceRecord.put("counter", mPlayCount);
            deviceRecord.put("playTime", mPlayTime);
            deviceRecord.put("deviceID", FollowUpData.getInstance().deviceId);
            JSONObject wrapper = new JSONObject();
            wrapper.put("DeviceRecordRequestData", deviceRecord);
            return wrapper;
        }

        public void addPlayTime(int seconds) {
            mPlayTime += seconds;
        }

        public void addPlayCount(int count) {
            mPlayCount += count;
        }
    }

    /**
     * A second call throws instead of replacing the running instance. If the constructor throws,
     * mInstance stays null and the app is not given a manager.
     */
    public static void instantiate(Context context, JSONObject trackingInfo,
                                   TrackingInfoProvider initialData,
                                   ItvFusionApp app) throws InstantiationException {
        if (mInstance == null) {
            mInstance = new TrackingDataManager(context, trackingInfo, initialData);
            app.setTrackingManager(mInstance);
        } else {
            throw new InstantiationException(TAG + " already instantiated");
        }
    }

    protected TrackingDataManager(Context context, final JSONObject trackingInfo,
                                  TrackingInfoProvider initialData) throws InstantiationException {
        ItvLog.d(TAG, "Instantiating " + TAG);
        if (trackingInfo == null) {
            ItvLog.d(TAG, "Missing tracking info, probably 5.4 server");
            throw new InstantiationException(TAG + " cold not find server info");
        }
        // Comparing loopers rejects construction from any thread other than the main one.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new InstantiationException(TAG + " should be instantiated on main thread");
        }
        mProvider = initialData;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as 0, so a first run starts from the server values.
        mPlayedSeconds = mPrefs.getInt(PLAY_TIME_KEY + FollowUpData.getInstance().deviceId + "_" + FollowUpData.getInstance().customerId, 0);
        mPlayedCount = mPrefs.getInt(PLAY_COUNT_KEY + FollowUpData.getInstance().deviceId + "_" + FollowUpData.getInstance().customerId, 0);
        // Two minutes in milliseconds; it is kept only if parsing fails before "timeInterval" is
        // read.
        mTimeout = 60 * 2 * 1000;
        try {
            int serverSeconds = trackingInfo.getInt("playTime");
            // The larger value wins: 300 stored seconds against 250 from the server keeps 300.
            mPlayedSeconds = Math.max(mPlayedSeconds, serverSeconds);
            int serverCount = trackingInfo.getInt("counter");
            mPlayedCount = Math.max(mPlayedCount, serverCount);
            // The server interval is in seconds, so 30 becomes 30000 ms for sleep.
            mTimeout = 1000 * trackingInfo.getInt("timeInterval");
            ItvLog.d(TAG, "Seconds: " + mPlayedSeconds + " Count: " + mPlayedCount);
        } catch (JSONException e) {
            ItvLog.w(TAG, "corrupt server data " + e.toString() + " using local values");
        }
        // Seeding the provider lets later additions continue from the merged totals.
        mProvider.mPlayCount = mPlayedCount;
        mProvider.mPlayTime = mPlayedSeconds;
        mRunning = true;
        mWorkerThread = new TrackingThread();
        mWorkerThread.start();
        ItvLog.d(TAG, "TrackingDataManager instantiated");
    }

    public static TrackingDataManager getInstance() throws InstantiationException {
        if (mInstance != null) {
            return mInstance;
        } else {
            throw new InstantiationException(TAG + " is not instantiated");
        }
    }

    public static boolean isInstantiated() {
        return (mInstance != null);
    }

    /**
     * Reads the stored pair under the same keys and in the same order as getTrackingInfo.
     */
    private int[] getSavedInfo() {
        return new int[]{
                mPrefs.getInt(PLAY_TIME_KEY + FollowUpData.getInstance().deviceId + "_" + FollowUpData.getInstance().customerId, 0),
                mPrefs.getInt(PLAY_COUNT_KEY + FollowUpData.getInstance().deviceId + "_" + FollowUpData.getInstance().customerId, 0)
        };
    }

    public void saveData() {
        int[] newInfo = mProvider.getTrackingInfo();
        saveInfo(newInfo);
    }


    /**
     * Both keys are written in one edit, and commit writes them synchronously before returning.
     */
    private void saveInfo(int[] info) {
        ItvLog.d(TAG, "Saving seconds: " + info[0] + " count: " + info[1]);
        SharedPreferences.Editor editor = mPrefs.edit();
        String key_part = FollowUpData.getInstance().deviceId + "_" + FollowUpData.getInstance().customerId;
        editor.putInt(PLAY_TIME_KEY + key_part, info[0]);
        editor.putInt(PLAY_COUNT_KEY + key_part, info[1]);
        editor.commit();
    }

    /**
     * Saving comes first so the totals are stored. mRunning is cleared before the interrupt so
     * that the woken thread leaves its loop. Setting mInstance to null allows instantiate to
     * succeed again.
     */
    public static final void release() {
        if (mInstance != null) {
            mInstance.saveData();
            mInstance.mRunning = false;
            mInstance.mWorkerThread.interrupt();
            mInstance = null;
        }
    }


    private class TrackingThread extends Thread {

        @Override
        public void run() {
            // The first send happens as soon as the thread starts, and later sends follow every
            // mTimeout ms.
            while (mRunning) {
                sendData();
                try {
                    sleep(mTimeout);
                } catch (InterruptedException e) {
                    sendData();
                }
            }
        }

        /**
         * The totals are saved locally before the network attempt, so they survive a failed send.
         * Failures are only logged, and the next try is on the next cycle.
         */
        private void sendData() {
            ItvLog.d(TAG, "Sending tracking data");
            int[] newInfo = mProvider.getTrackingInfo();
            int[] savedInfo = getSavedInfo();
            if (newInfo == savedInfo) {
                return;
            }
            saveInfo(newInfo);
            try {
                JSONObject deviceRecord = new JSONObject();
                deviceRecord.put("playTime", newInfo[0]);
                deviceRecord.put("counter", newInfo[1]);
                deviceRecord.put("deviceID", FollowUpData.getInstance().deviceId);
                JSONObject deviceRecordRequestData = new JSONObject();
                deviceRecordRequestData.put("DeviceRecordRequestData", deviceRecord);
                try {
                    ItvLog.d(TAG, "Trying to send " + deviceRecordRequestData.toString(4));
                    // A false result or an exception is only logged; the totals are sent again on
                    // the following cycle.
                    if (ItvEdgeManager.getInstance().sendTrackingInfo(deviceRecordRequestData)) {
                        ItvLog.d(TAG, "Tracking info sent");
                    } else {
                        ItvLog.d(TAG, "Tracking info failed");
                    }
                } catch (EdgeCommException e) {
                    ItvLog.d(TAG, e.toString());
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            } catch (JSONException e) {

            }
        }
    }

}
