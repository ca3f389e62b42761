/*
 * Batches analytics events and posts them as JSON to an ingest service on a timer. instantiate
 * builds the single instance off the main thread: it resolves the service URLs, device identifiers
 * and a server clock offset, then arms a main-looper Handler whose SEND message calls sendNow once
 * per timeout period. sendNow drains AnalyticsDataManager into the QueuedThread made by
 * startWorkerThread, and mQueuedSend, running on that thread, wraps each batch in an event header
 * and signs the request with a server-time token and an MD5 check value. pause, resume and stop
 * cancel or repost SEND.
 */
package com.vallenex.android.devicemanagers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.vallenex.android.communicators.AnalyticsHttpCommunicator;
import com.vallenex.android.datamanagers.AnalyticsDataManager;
import com.vallenex.android.dataobjects.DeviceFollowData;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.QueuedThread;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    private static final String TAG = AnalyticsManager.class.getSimpleName();

    /**
     * The analytics manager instance
     */
    private static AnalyticsManager mInstance;

    /**
     * Runs mQueuedSend for each batch that sendNow adds; it stays null until startWorkerThread
     * runs, so that call has to come before the first SEND fires.
     */
    private static QueuedThread<ArrayList<JSONObject>> mWorkerThread = null;
    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent";
    private static final String GET_UUID = "/getUUID";
    private static final String INGEST = "/ingest";
    private static final String INFO = "/info";
    private static final String UPDATE_KEY = "/updateKey";

    /**
     * Send interval in milliseconds, converted from the minutes given in the server data.
     */
    private int mTimeout;
    private static AnalyticsHandler mHandler;
    private String mKey;
    /**
     * Added to the device's epoch seconds in getCurrentServerTimeStamp; stays 0 if the initial
     * time request ends in an IOException.
     */
    private long mServerTimeOffset;
    private URL mIngestURL;
    private URL mGetUuidURL;
    private String mSubsystemId;
    private String mCustomerId;
    private String mAccountId;
    private int mSubsystemTypeId;
    private static MessageDigest MD5Generator;

    /**
     * Creates the analytics manager; must not be called on the main thread.
     *
     * @param context
     * @param serverData - analytics server settings (host, port, timeout, key)
     * @param caResource - certificate resource for the analytics communicator
     * @throws JSONException
     * @throws InstantiationException
     */
    protected AnalyticsManager(Context context, JSONObject serverData, int caResource) throws JSONException, InstantiationException {

        // Checked first because the constructor makes a synchronous HTTP request in
        // instantiateDataManager.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException(TAG + " cannot be initialized on the main thread");
        }

        try {
            MD5Generator = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        String host = serverData.getString("host");
        String port = serverData.getString("port");

        String address = host + ":" + port;

        try {
            // A malformed host or port surfaces as InstantiationException instead of
            // MalformedURLException.
            mIngestURL = getIngestURL(address);
            mGetUuidURL = getUuidURL(address);
        } catch (MalformedURLException e) {
            throw new InstantiationException(TAG + " address not a valid URL");
        }

        // Example: a timeout of 5 gives 5 * 60 * 1000 = 300000 ms between sends.
        mTimeout = serverData.getInt("timeout") * 60 * 1000;
        mKey = serverData.getString("key");

        // Enum.valueOf throws IllegalArgumentException when the upper-cased device type matches no
        // DeviceType constant.
        DeviceFollowData.DeviceType type = DeviceFollowData.DeviceType
            .valueOf(ItvEdgeManager.deviceData.getDeviceType()
                .toUpperCase());
        // A constant not listed here leaves mSubsystemTypeId at 0.
        switch (type) {
            case ANDROID_STB:
                mSubsystemTypeId = 1;
                break;
            case PHONE:
                mSubsystemTypeId = 4;
                break;
            case TABLET:
                mSubsystemTypeId = 5;
                break;
        }
        // These IDs are read once here and go unchanged into every header built by Builder.create.
        mSubsystemId = FollowUpData.getInstance().deviceId;
        mCustomerId = FollowUpData.getInstance().customerId;
        mAccountId = FollowUpData.getInstance().accountId;

        // The Handler is bound to the main looper, so SEND and the sendNow it triggers run on the
        // main thread; the first SEND fires one timeout after construction.
        mHandler = new AnalyticsHandler(Looper.getMainLooper(), this);
        mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);

        // Set up before instantiateDataManager calls AnalyticsHttpCommunicator.getInstance() for
        // its request.
        AnalyticsHttpCommunicator.initialize(context, caResource);
        new AnalyticsHttpCommunicator(context);

        instantiateDataManager(serverData);
    }

    /**
     * POSTs to the getUUID URL and parses a 200 body as a long server time; onUpdateServerTime's
     * return becomes mServerTimeOffset. Any other status aborts construction, but an IOException
     * is only logged, so construction finishes with the offset at 0.
     */
    private void instantiateDataManager(JSONObject serverData) throws JSONException,
            InstantiationException {
        try {
            AnalyticsDataManager.getInstance().setServerData(serverData);
            HttpPost getUuid = new HttpPost(mGetUuidURL.toString());
            HttpResponse getUuidResponse = AnalyticsHttpCommunicator.getInstance()
                    .execute(getUuid);
            if (getUuidResponse.getStatusLine().getStatusCode() == 200) {
                String serverTimeResult = EntityUtils.toString(getUuidResponse.getEntity());
                long serverTime = Long.parseLong(serverTimeResult);
                mServerTimeOffset = AnalyticsDataManager.getInstance().onUpdateServerTime(
                        serverTime);
            } else {
                throw new InstantiationException("No server connection");
            }
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    public static void instantiate(Context context, JSONObject serverData, int caResource)
            throws JSONException, InstantiationException {
        // mInstance is assigned only after the constructor returns, so a failed construction
        // leaves any earlier instance in place.
        mInstance = new AnalyticsManager(context, serverData, caResource);
    }

    public final static boolean isInstantiated() {
        return mInstance != null;
    }

    public final static AnalyticsManager getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(TAG + " not instantiated");
        } else {
            return mInstance;
        }
    }

    /**
     * Only cancels the pending SEND; nothing is flushed, and sending stays off until resume or a
     * direct sendNow.
     */
    public static void pause() throws InstantiationException {
        if (!isInstantiated()) {
            throw new InstantiationException(TAG + " is not instantiated");
        }
        ItvLog.d(TAG, "pausing...");
        mHandler.removeMessages(mHandler.SEND);
    }

    /**
     * Must run on the main thread; it unlocks the worker thread and cancels the pending SEND.
     */
    public static void stop() throws InstantiationException, CalledFromWrongThreadException {
        if (!isInstantiated()) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new CalledFromWrongThreadException(TAG
                    + ".stop() must be called from main thread");
        }

        mWorkerThread.unlock();
        mHandler.removeMessages(mHandler.SEND);
    }

    public static void resume() throws InstantiationException {
        if (!isInstantiated()) {
            throw new InstantiationException(TAG + " not instantiated");
        }
        ItvLog.d(TAG, "resuming...");
        // Removing first keeps a single SEND queued; the immediate one flushes now, and sendNow
        // then schedules the next.
        mHandler.removeMessages(mHandler.SEND);
        mHandler.sendEmptyMessage(mHandler.SEND);
    }

    /**
     * Dispatches messages with what == SEND (0) to sendNow and ignores any other code.
     */
    private static class AnalyticsHandler extends Handler {

        private AnalyticsManager mManager;
        private int SEND = 0;
        private int mTimeout;

        private AnalyticsHandler(Looper looper, AnalyticsManager manager) {
            super(looper);
            mManager = manager;
            mTimeout = mManager.mTimeout;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SEND) {
                if (mManager != null) {
                    mManager.sendNow();
                }
            }
        }
    }

    /**
     * Pairs each header field with the string key it is written under in the JSON event header.
     */
    private enum EventHeader {

        SYSTEM_TYPE_ID("1", Integer.class), SUBSYSTEM_TYPE_ID("2", Integer.class), SUBSYSTEM_ID(
                "3", String.class), CUSTOMER_ID("4", String.class), ACCOUNT_ID("5", Integer.class);

        private String mKey;
        private Class<?> mType;

        private EventHeader(String key, Class<?> c) {
            mKey = key;
            mType = c;
        }
    };

    private static class Builder {

        /**
         * Produces {"eventHeader":{"1":1,"2":subsystem type,"3":subsystem id,"4":customer
         * id,"5":account id,"event":[...]}}, with events copied in queue order; an empty queue
         * gives an empty array.
         */
        public static JSONObject create(AnalyticsManager manager, ArrayList<JSONObject> queue)
                throws JSONException {

            JSONObject root = new JSONObject();

            // set event header
            JSONObject eventHeader = new JSONObject();
            // set system_type_id
            eventHeader.put(EventHeader.SYSTEM_TYPE_ID.mKey, 1);
            // set subsystem_type_id
            eventHeader.put(EventHeader.SUBSYSTEM_TYPE_ID.mKey, manager.mSubsystemTypeId);
            // set subsystem id
            eventHeader.put(EventHeader.SUBSYSTEM_ID.mKey, manager.mSubsystemId);
            // set customer id
            eventHeader.put(EventHeader.CUSTOMER_ID.mKey, manager.mCustomerId);
            // set account id
            eventHeader.put(EventHeader.ACCOUNT_ID.mKey, manager.mAccountId);

            ItvLog.d(TAG, "Analytics header: " + eventHeader.toString());

            // set events
            JSONArray array = new JSONArray();
            for (JSONObject event : queue) {
                array.put(event);
            }
            eventHeader.put("event", array);

            root.put("eventHeader", eventHeader);

            return root;
        }
    }

    private URL getUuidURL(String address) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(address).append(SERVICE).append(GET_UUID);
        return new URL(sb.toString());
    }

    private URL getIngestURL(String address) throws MalformedURLException {
        StringBuilder sb = new StringBuilder();
        sb.append("http://").append(address).append(SERVICE).append(INGEST);
        return new URL(sb.toString());
    }

    /**
     * Cancels any pending SEND before queuing the flushed batch and re-arming, so direct calls and
     * timer calls leave at most one SEND pending. If AnalyticsDataManager throws
     * InstantiationException, no new SEND is scheduled and the timer stays stopped until resume.
     */
    public void sendNow() {
        try {
            mHandler.removeMessages(mHandler.SEND);
            mWorkerThread.add(AnalyticsDataManager.getInstance().flush());
            mHandler.sendEmptyMessageDelayed(mHandler.SEND, mTimeout);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Runs on the worker thread once per batch: it returns early if there is no communicator or
     * the batch is empty. Otherwise it posts the JSON body, and each checked failure is logged,
     * with the batch not queued again here.
     */
    private static QueuedThread.Runnable<ArrayList<JSONObject>> mQueuedSend = new QueuedThread.Runnable<ArrayList<JSONObject>>() {

        @Override
        public void run(ArrayList<JSONObject> events) {

            if (AnalyticsHttpCommunicator.getInstance() == null) {
                return;
            }

            if (events.size() == 0) {
                return;
            }

            try {
                JSONObject json = Builder.create(getInstance(), events);

                ItvLog.d(TAG, "Sending to: " + getInstance().mIngestURL.toURI().toString());

                HttpPost postIngest = new HttpPost(getInstance().mIngestURL.toURI());
                postIngest.addHeader("Content-Type", "application/json");

                // chk is computed from mKey plus this same token string, so both headers rest on
                // one identical value.
                Long serverTimeStamp = getCurrentServerTimeStamp();
                String serverTimeStampString = serverTimeStamp.toString();
                ItvLog.d(TAG, "Setting server timestamp to " + serverTimeStampString);
                postIngest.addHeader("token", serverTimeStampString);
                String chk = getChkMD5(serverTimeStampString);
                postIngest.addHeader("chk", chk);

                for (Header header : postIngest.getAllHeaders()) {
                    ItvLog.d(TAG, "Ingest headers: " + header.toString());
                }

                StringEntity se = new StringEntity(json.toString());
                postIngest.setEntity(se);

                HttpResponse ingestResponse = AnalyticsHttpCommunicator.getInstance().execute(
                        postIngest);

                // A 200 body carries a server time again and refreshes AnalyticsDataManager's
                // offset; the returned value is only logged, so mServerTimeOffset is not changed
                // here.
                if (ingestResponse.getStatusLine().getStatusCode() == 200) {
                    String serverTimeResult = EntityUtils.toString(ingestResponse.getEntity());
                    long serverTime = Long.parseLong(serverTimeResult);
                    long serverOffset = AnalyticsDataManager.getInstance().onUpdateServerTime(
                            serverTime);
                    ItvLog.d(TAG, "server time offset " + serverOffset);
                } else {
                    ItvLog.w(TAG, ingestResponse.getStatusLine().getReasonPhrase());
                }

            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } catch (URISyntaxException e) {
                ItvLog.w(TAG, e.toString());
            } catch (ClientProtocolException e) {
                ItvLog.w(TAG, e.toString());
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            } catch (JSONException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "sendNow() finished");
        }
    };

    /**
     * Stops any previous worker before starting a new one; CalledFromWrongThreadException is
     * logged instead of thrown.
     */
    public static void startWorkerThread() {
        try {
            if (mWorkerThread != null) {
                mWorkerThread.stopRunning();
            }
            mWorkerThread = new QueuedThread<ArrayList<JSONObject>>(mQueuedSend);
            mWorkerThread.start();
        } catch (CalledFromWrongThreadException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Example: an offset of 3 with a device clock of 12345 ms gives 3 + 12 = 15, since the
     * milliseconds are truncated to whole seconds.
     */
    private static Long getCurrentServerTimeStamp() throws InstantiationException {
        return getInstance().mServerTimeOffset + System.currentTimeMillis() / 1000L;
    }

    /**
     * Digests the ASCII bytes of mKey followed by the token and returns lowercase hex;
     * MessageDigest.digest resets the shared digest for the next call.
     */
    private static String getChkMD5(String serverTimeStamp) throws InstantiationException {

        StringBuilder sb = new StringBuilder();
        sb.append(getInstance().mKey).append(serverTimeStamp);

        ItvLog.d(TAG, "Calcualting md5 for token " + serverTimeStamp);
        ItvLog.d(TAG, "Bytes: "
                + EncodingUtils.getAsciiBytes(sb.toString()));
        byte[] thedigest = MD5Generator.digest(EncodingUtils.getAsciiBytes(sb.toString()));
        return bytesToHex(thedigest);
    }

    final private static char[] hexArray = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Each byte becomes two hex digits, high nibble first, and masking with 0xFF maps negative
     * bytes into 0..255. Example: byte -1 gives v = 255, so "FF", lowered to "ff"; a 16-byte MD5
     * digest yields 32 characters.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars).toLowerCase();
    }
}
