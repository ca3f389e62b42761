/*
 * Base for communicators that send string commands to screen devices: sendCommand forwards to the
 * subclass's sendCommandDelayed with zero delay, and one static listener, shared by every
 * subclass, receives incoming commands.
 */
package com.vallenex.android.communicators;

import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.stb.ItvScreenDevice;

public abstract class AbsMSECommunicator {
	protected static OnCommandReceivedListener mListener = null;

	public static final void setOnCommandReceivedListener(OnCommandReceivedListener listener) {
		mListener = listener;
	}
	
	public final synchronized void sendCommand(ItvScreenDevice recepient, String command, boolean waitForResponse) {
		sendCommandDelayed(recepient, command, waitForResponse, 0);
	}
	
	public abstract void sendCommandDelayed(ItvScreenDevice recepient, String command, boolean waitForResponse, int delay);
	
}
