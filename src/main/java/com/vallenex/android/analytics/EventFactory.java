/*
 * Builds analytics events as JSON objects whose keys are the numeric strings held by Param,
 * checking the caller's values against the parameter list each Event declares. Both createEvent
 * overloads write the event id, a timestamp in seconds shifted by the shared offset that
 * setServerTime stores, and the fixed application id. The varargs form then adds the declared
 * parameters in order. A wrong count, a null value, a type mismatch or a JSON failure all surface
 * as WrongParameterException.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

public class EventFactory {

    private static final String TAG = EventFactory.class.getSimpleName();

    /**
     * Seconds added to the local clock so event times follow the server's. It stays 0, meaning
     * plain local time, until setServerTime is called, and one value serves every event built
     * afterwards.
     */
    private static long mServerTimeOffset = 0;

    private static final String APPLICATION_ID = "1";

    /**
     * JSON key and expected Java type for each field. The first three are written by createEvent
     * itself; callers supply the rest in the order an Event lists them.
     */
    public enum Param {
        EVENT_TYPE_ID("10", Integer.class),
        EVENT_TIME("11", Long.class),
        APPLICATION_ID("12", String.class),
        OBJECT_TYPE_ID("13", Integer.class),
        OBJECT_ID("14", String.class),
        PROTOCOL_ID("15", Integer.class),
        SYSTEM_STATUS_ID("16", Integer.class),
        PLAYER_STATUS_ID("17", Integer.class),
        TRICKPLAY_ID("18", Integer.class),
        LOG_LEVEL_ID("19", Integer.class),
        LOG_VALUE("20", String.class),
        DURATION("21", Integer.class);

        private String mKey;
        /**
         * Checked with Class.cast in createEvent, so a boxed value must match exactly. For
         * DURATION, 5 passes as an Integer, but 5L is a Long and is rejected.
         */
        private Class<?> mType;

        private Param(String key, Class<?> type) {
            mKey = key;
            mType = type;
        }

        public String getKey() {
            return mKey;
        }
    }

    public static enum Event {
        ENTER_EPG(1),
        EXIT_EPG(2),
        ENTER_WEB_VOD(3),
        EXIT_WEB_VOD(4),
        ENTER_WIDGETS(5, Param.OBJECT_TYPE_ID, Param.OBJECT_ID),
        EXIT_WIDGETS(6, Param.OBJECT_TYPE_ID, Param.OBJECT_ID),
        ENTER_CUTV(7),
        EXIT_CUTV(8),
        ENTER_YOUTUBE(9),
        ENTER_PICASSA(10),
        ENTER_METACHANNELS(11),
        EXIT_YOUTUBE(12),
        EXIT_PICASSA(13),
        EXIT_METACHANNELS(14),
        ENTER_FAVOURITES(15),
        EXIT_FAVOURITES(16),

        PURCHASE_VOD(41),
        PURCHASE_PPV(42),
        PURCHASE_ADMT_PPB(43),

        START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_ID, Param.DURATION),
        BUFFERING(32),
        ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_ID, Param.TRICKPLAY_ID, Param.DURATION),
        STOP_PLAYING(36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_ID, Param.PLAYER_STATUS_ID, Param.DURATION),
        START_RECORDING(60),
        STOP_RECORDING(61),

        TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_ID),
        TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_ID, Param.DURATION),
        LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_ID, Param.TRICKPLAY_ID, Param.DURATION),

        ADD_REMINDER(75),
        ADD_BOOKMARK(76),
        ADD_FAVOURITE(77),
        ADD_STAR_RATING(78),
        DELETE_REMINDER(71),
        DELETE_BOOKMARK(72),
        DELETE_FAVOURITE(73),

        SEARCH_FEDERATED(81),
        SEARCH_VOD(82),
        SEARCH_OTT(83),
        SEARCH_EPG(84),

        QOE_EVENT(501),

        LOGIN(101),
        LOG_OFF(102),
        SNOOSE_SLEEP(103),
        BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE, Param.SYSTEM_STATUS_ID),
        SHUTDOWN(105),
        SYSTEM_HEALTH(107);

        private int mKey;
        /**
         * Positional values the caller must pass to createEvent, in this order. It is null for
         * events built with the single-argument constructor, which createEvent counts as zero.
         */
        private Param[] mParams;

        private Event(int key) {
            mKey = key;
            mParams = null;
        }

        private Event(int key, Param... params) {
            mKey = key;
            mParams = params;
        }
    }

    /**
     * Extends Throwable directly, so it is checked and callers must catch or declare it. Its
     * constructors are private, so only EventFactory creates it.
     */
    public static class WrongParameterException extends Throwable {

        private static final long serialVersionUID = 1L;

        private WrongParameterException(String text) {
            super(text);
        }

        private WrongParameterException(Throwable e) {
            super(e);
        }
    }

    /**
     * Takes the server time in seconds and stores its difference from the local clock. For
     * example, a server value of 1000 against a local 990000 ms gives 1000 - 990 = 10, which later
     * event times add.
     */
    public static long setServerTime(long value) {
        mServerTimeOffset = value - System.currentTimeMillis() / 1000;
        return mServerTimeOffset;
    }

    /**
     * Compares the declared count with the varargs length. A call with no extra arguments resolves
     * to the single-argument overload below, so params is null here only when a null array is
     * passed explicitly.
     */
    public static final JSONObject createEvent(Event type, Object... params) throws WrongParameterException {
        int expected = 0;
        if (type.mParams != null) {
            expected = type.mParams.length;
        }

        int actual = 0;
        if (params != null) {
            actual = params.length;
        }

        ItvLog.d(TAG, "expected " + expected + " params, received " + actual + " params");

        if (expected == actual) {
            JSONObject ev = new JSONObject();
            try {
                ev.put(Param.EVENT_TYPE_ID.getKey(), type.mKey);
                // Integer division drops the milliseconds, so 1500 ms of local time counts as
                // second 1 before the offset is added.
                ev.put(Param.EVENT_TIME.getKey(), System.currentTimeMillis() / 1000 + mServerTimeOffset);
                ev.put(Param.APPLICATION_ID.getKey(), APPLICATION_ID);
                for (int i = 0; i < expected; ++i) {
                    Param param = type.mParams[i];
                    try {
                        // Class.cast returns null for null, so without this check a null would
                        // pass the type test unnoticed.
                        if (params[i] == null)
                            throw new WrongParameterException(param.name() + " cannot have null value");
                        ev.put(param.getKey(), param.mType.cast(params[i]));
                    } catch (ClassCastException e) {
                        throw new WrongParameterException(param.name() + " expects " + param.mType.getSimpleName() + ", " + params[i].getClass().getName() + " value supplied");
                    }
                }

                return ev;
            } catch (JSONException e) {
                throw new WrongParameterException(e);
            }
        } else {
            // Picks the message by which side is missing. Both arrays present means a count
            // mismatch, and a null array against declared parameters reports null. The remaining
            // branch is an event with no declared parameters.
            if (params != null && type.mParams != null) {
                throw new WrongParameterException(type.name() + " expects " + type.mParams.length + " parameters, " + params.length + " supplied");
            } else if (params == null && type.mParams != null) {
                throw new WrongParameterException(type.name() + " expects " + type.mParams.length + " parameters, null supplied");
            } else {
                throw new WrongParameterException(type.name() + " expects no parameters, no params supplied");
            }
        }

    }

    /**
     * Same output as the varargs form given zero values. It succeeds only for events with no
     * declared parameters; otherwise it throws, naming the expected count.
     */
    public static final JSONObject createEvent(Event type) throws WrongParameterException {
        int expected = 0;
        if (type.mParams != null) {
            expected = type.mParams.length;
        }

        int actual = 0;

        ItvLog.d(TAG, "expected " + expected + " params, received " + actual + " params");

        if (expected == actual) {
            JSONObject ev = new JSONObject();
            try {
                ev.put(Param.EVENT_TYPE_ID.getKey(), type.mKey);
                ev.put(Param.EVENT_TIME.getKey(), System.currentTimeMillis() / 1000 + mServerTimeOffset);
                ev.put(Param.APPLICATION_ID.getKey(), APPLICATION_ID);

                return ev;
            } catch (JSONException e) {
                throw new WrongParameterException(e);
            }
        } else {
            if (type.mParams != null) {
                throw new WrongParameterException(type.name() + " expects " + type.mParams.length + " parameters, no params supplied");
            } else {
                throw new WrongParameterException(type.name() + " expects no parameters, no params supplied");
            }
        }

    }
}
