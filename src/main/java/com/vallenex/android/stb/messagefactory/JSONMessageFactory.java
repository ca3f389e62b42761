package com.vallenex.android.stb.messagefactory;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.utils.ItvLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is STB specific message factory.
 *
 */
public class JSONMessageFactory extends AbsMessageFactory {
    /**
     * One shared template per command. Each call mutates and re-serialises it, so concurrent
     * callers share the same object.
     */
    private static JSONObject mPushMessage;
    private static JSONObject mPullMessage;
    private static JSONObject mRemoteKeyMessage;
    private static JSONObject mNotificationMessage;

    static {
        mPushMessage = new JSONObject();
        mPullMessage = new JSONObject();
        mRemoteKeyMessage = new JSONObject();
        mNotificationMessage = new JSONObject();
        try {
            mPushMessage.put ( "Command", "PushContent" );
            mPushMessage.put ( "ProtocolVersion", "2.0" );
            mPullMessage.put ( "Command", "PullContent" );
            mPullMessage.put ( "ProtocolVersion", "2.0" );
            mRemoteKeyMessage.put ( "Command", "RemoteKey" );
            mRemoteKeyMessage.put ( "ProtocolVersion", "2.0" );
            mNotificationMessage.put ( "Command", "Notification" );
            mNotificationMessage.put ( "ProtocolVersion", "2.0" );
        } catch ( JSONException e ) {
            // On failure, the templates may lack Command or ProtocolVersion, and messages are
            // still built from them.
            ItvLog.w( JSONMessageFactory.class.getSimpleName(), "JSON2 objects creation failed" );
        }
    }

    /**
     * The JSON protocol sends no hello message; the result is always an empty string.
     */
    public static String newHelloMessage() {
        return "";
    }

    public static String newPullMessage(Integer commandId) {
        try {
            if ( !mPullMessage.has( "CustomerID" ) || !mPullMessage.optString( "CustomrID" ).equals( StbManager.customerId ) ) {
                mPullMessage.put ( "CustomerID", StbManager.customerId );
                mPullMessage.put ( "DeviceID", FollowUpData.getInstance().deviceId );
            }
            // RandomNum carries the caller's command id as a string, e.g. 42 becomes "42". A null
            // id becomes "null".
            mPullMessage.put( "RandomNum", String.valueOf ( commandId ) );
        } catch( JSONException e ) {
        }

        return mPullMessage.toString();
    }

    /**
     * Position is sent as a string, e.g. 1500 becomes "1500". URI, Position and RandomNum
     * overwrite the previous call's values.
     */
    public static String newPushMessage(String uri, Integer position, Integer commandId) {
        try {
            if ( !mPushMessage.has( "CustomerID" ) || !mPushMessage.optString( "CustomrID" ).equals( StbManager.customerId ) ) {
                mPushMessage.put ( "CustomerID", StbManager.customerId );
                mPushMessage.put ( "DeviceID", FollowUpData.getInstance().deviceId );
            }
            mPushMessage.put ( "URI", uri );
            mPushMessage.put ( "Position", String.valueOf ( position ) );
            mPushMessage.put ( "RandomNum", String.valueOf ( commandId ) );
        } catch( JSONException e ) {

        }

        return mPushMessage.toString();
    }

    public static String newRemoteKeyMessage( ItvScreenRemoteKey key, Integer commandId ) {
        try {
            if ( !mRemoteKeyMessage.has( "CustomerID" ) || !mRemoteKeyMessage.optString( "CustomrID" ).equals( StbManager.customerId ) ) {
                mRemoteKeyMessage.put ( "CustomerID", StbManager.customerId );
                mRemoteKeyMessage.put ( "DeviceID", FollowUpData.getInstance().deviceId );
            }
            // KeyCode is the key's getRemoteKey() value as a string. A null key throws
            // NullPointerException here.
            mRemoteKeyMessage.put ( "KeyCode", String.valueOf( key.getRemoteKey() ) );
            mRemoteKeyMessage.put ( "RandomNum", String.valueOf ( commandId ) );
        } catch( JSONException e ) {

        }

        return mRemoteKeyMessage.toString();
    }

    /**
     * The JSON protocol has no stop command; the result is always an empty string.
     */
    public static String newStopCommand(Integer commandId) {
        return "";
    }

    /**
     * playStatus is one of the NOTIFICATION_PLAY_* codes, e.g. NOTIFICATION_PLAY_FAILED is sent as
     * "1".
     */
    public static String newNotificationMessage( Integer playStatus, Integer commandId ) {
        try {
            if ( !mNotificationMessage.has( "CustomerID" ) || !mNotificationMessage.optString( "CustomrID" ).equals( StbManager.customerId ) ) {
                mNotificationMessage.put ( "CustomerID", StbManager.customerId );
                mNotificationMessage.put ( "DeviceID", FollowUpData.getInstance().deviceId );
            }
            mNotificationMessage.put( "PlayStatus", String.valueOf( playStatus ) );
            mNotificationMessage.put ( "RandomNum", String.valueOf ( commandId ) );
        } catch( JSONException e ) {

        }

        return mNotificationMessage.toString();
    }

}
