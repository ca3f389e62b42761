package com.vallenex.android.interfaces;

import com.vallenex.android.constants.ItvScreenRemoteKey;

/**
 * Lets a screen act as if a key of the remote had been pressed.
 */
public interface RemoteKeyEmulator {
    void emulateKey(ItvScreenRemoteKey key);
}
