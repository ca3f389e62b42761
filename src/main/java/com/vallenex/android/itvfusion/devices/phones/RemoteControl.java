package com.vallenex.android.itvfusion.devices.phones;

import com.vallenex.android.constants.ItvScreenRemoteKey;

/**
 * Receiver of remote control keys.
 */
public interface RemoteControl {
    /**
     * Send a key event.
     * @param key the key event
     */
    void sendKey(ItvScreenRemoteKey key);
}
