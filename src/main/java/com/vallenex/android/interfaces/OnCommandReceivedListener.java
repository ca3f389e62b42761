package com.vallenex.android.interfaces;

import com.vallenex.android.communicators.AbsMSECommunicator;

import java.net.InetAddress;

/**
 * An interface that should be implemented by a class in order to be notified when a remote client has connected to the WS.
 *
 */
public interface OnCommandReceivedListener {
	
	/**
	 * A context method which is automatically called when the Edge is about to write a response back to the client.
	 * 
	 * @param clientIp the IP of the client which made the request
	 * @param command the command that is about to be sent to the Edge
	 * @return the command, null to drop the request
	 */
	public String onCommandReceived(InetAddress clientIp, String command, Class<? extends AbsMSECommunicator> clazz);
	
	/**
	 * A context method which is automatically called when the Edge has written a response back to the client.
	 * 
	 * @param clientIp the IP of the client which made the request
	 * @param response the response that was requested for the Edge
	 */
	public void onResponseReceived(InetAddress clientIp, String response);
}
