package com.vallenex.android.stb.messagefactory;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.devicemanagers.StbManager;

/**
 * This is STB specific message factory.
 *
 */
public class PipeMessageFactory extends AbsMessageFactory {

    /**
     * Messages are pipe-separated fields, starting with one of these command names.
     */
    private static final String HELLO_CMD = "MSE_cmd_Hello";
    private static final String DISCOVER_CMD = "MSE_cmd_UPNP_Discover";
    private static final String PULL_CMD = "MSE_cmd_PullContent";
    private static final String PUSH_CMD = "MSE_cmd_PushContent";
    private static final String REMOTE_KEY_CMD = "MSE_cmd_RemoteKey";
    private static final String STOP_CMD = "MSE_cmd_StopPlayback";
    private static final String ACK_MSG = "MSE_cmd_Notification";

    public static String newHelloMessage() {
        // For example: MSE_cmd_Hello|<customerId>|<deviceName>|<deviceType name>. Throws if
        // StbManager.deviceType is null.
        return HELLO_CMD + "|" + StbManager.customerId + "|" + StbManager.deviceName + "|" + StbManager.deviceType.name();
    }

    public static String newPullMessage(Integer commandId) {
        return PULL_CMD + "|" + StbManager.customerId + "|" + commandId;
    }

    public static String newPushMessage(String uri, Integer position, Integer commandId) {
        // Field order is command, customer, uri, position, command id. Null values appear as the
        // text "null".
        return PUSH_CMD + "|" + StbManager.customerId + "|" + uri + "|" + position + "|" + commandId;
    }

    public static String newRemoteKeyMessage( ItvScreenRemoteKey key, Integer commandId ) {
        // Unlike the other messages, commandId is not appended here.
        return REMOTE_KEY_CMD + "|" + StbManager.customerId + "|" + ItvScreenRemoteKey.getKeyCode( key );
    }

    public static String newStopCommand(Integer commandId) {
        return STOP_CMD + "|" + StbManager.customerId + "|" + commandId;
    }
}
