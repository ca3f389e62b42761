/*
 * Abstraction for sending one remote key per call; implementers decide how each key is delivered.
 */
package com.vallenex.android.itvfusion.devices.tablets;

import com.vallenex.android.constants.ItvScreenRemoteKey;

public interface RemoteControl {
	void sendKey(ItvScreenRemoteKey key);
}
