/*
 * Sends text commands as UDP datagrams to screen devices on port 7878, and runs a background
 * thread that listens on the same port, passes each received message to the inherited listener and
 * sends back any reply. instantiate creates the single instance, whose construction starts the
 * listener thread; getInstance throws until then, and release stops the loop and closes the
 * listening socket. setLocalAddress supplies the address used to skip this device's own packets
 * and the WifiManager used for multicast locks, and until an address is set every received packet
 * is dropped. Each send runs on an AsyncTask with its own short-lived socket.
 */
package com.vallenex.android.communicators;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class MultiScreenCommunicator extends AbsMSECommunicator {

	private final static String TAG = MultiScreenCommunicator.class.getSimpleName();
	
	/**
	 * Used both as the destination port for outgoing commands and as the port the listener binds,
	 * so peers running this code reach each other's listeners.
	 */
	private final static int LISTENER_PORT = 7878;
	/**
	 * Read timeout in milliseconds on each send socket.
	 */
	private static final int SOCKET_TIMEOUT = 1000;
	
	private static InetAddress localAddress = null;
	private static WifiManager wifiManager = null;
	
	/**
	 * Static, so it is shared by every instance; the listener thread reads both values on each
	 * packet, so they can be set before or after instantiate.
	 */
	public static void setLocalAddress(InetAddress localAddress , WifiManager wifiManager) {
		MultiScreenCommunicator.localAddress = localAddress;
        MultiScreenCommunicator.wifiManager = wifiManager;
	}
	
	/**
	 * Field initializers, including listenerThread and continueRun, run before this body, so the
	 * thread already exists when it is started here.
	 */
	protected MultiScreenCommunicator() {
		listenerThread.start();
		ItvLog.i(TAG, "Listener started");
		mInstance = this;
	}
	
	private static MultiScreenCommunicator mInstance;
	
	public static void instantiate(ItvFusionApp app) {
		mInstance = new MultiScreenCommunicator();
		app.setMultiScreenCommunicator(mInstance);
	}

	public static MultiScreenCommunicator getInstance() throws InstantiationException {
		if (mInstance == null) throw new InstantiationException(MultiScreenCommunicator.class.getSimpleName() + " not instantiated");
		else return mInstance;
	}
	
	@Override
	public synchronized void sendCommandDelayed(final ItvScreenDevice recepient, final String command, boolean waitForResponse, final int delay) {
		if (recepient != null) {
			final InetAddress destinationAddress = recepient.getAddress();
			DatagramSocket sendSocket = null;
			
			try {
				sendSocket = new DatagramSocket();
				sendSocket.setSoTimeout(SOCKET_TIMEOUT);
				sendSocket.setBroadcast(true);
				
			} catch (SocketException e1) {
				if (sendSocket != null) {
					ItvLog.d(TAG, "Socket init failed, closing: " + sendSocket.toString());
					sendSocket.close();
				}
				
				ItvLog.e(TAG, e1.toString());
				return;
			}
			
			try {
				new AsyncTask<DatagramSocket, Void, Void>() {

					@Override
					protected Void doInBackground(DatagramSocket... params) {
						try {
	
							// Zero must skip the wait, because wait(0) would block until notified
							// rather than return at once.
							if (delay != 0) {
	
								synchronized(params[0]) {
									params[0].wait(delay);
								}
							}
							
							if (destinationAddress != null) {
								params[0].send(new DatagramPacket(command.getBytes(),
										0, command.getBytes().length, destinationAddress, LISTENER_PORT));   
								ItvLog.d(TAG, command + " sent to " + destinationAddress.getHostAddress());
							}   
							
						} catch (SocketException e) {
							ItvLog.e(TAG, e.toString());
						} catch (IOException e1) {
							ItvLog.e(TAG, "Unable to send: " + command);
						} catch (InterruptedException e) {
							ItvLog.e(TAG, e.toString());
						} finally {
							// Each call owns its socket, so it is closed here whether or not the
							// send worked.
							if (params[0] != null) {
								params[0].close();
							}
						}
						
						return null;
					}
				}.execute(sendSocket);
				
			} catch (Exception e) {
				ItvLog.e(TAG, e.toString());
				sendSocket.close();
			}
		}
	}

	/**
	 * Clearing the flag first matters: closing the socket makes the blocked receive throw, the
	 * loop catches it, rechecks the flag and ends.
	 */
	public void closeSockets() {
		continueRun = false;
		if (listenerSocket != null) listenerSocket.close();
	}
	
	public static void release() {
		if (mInstance != null) mInstance.closeSockets();
		mInstance = null;
	}
	
	public static final boolean isInstantiated() {
		return mInstance != null;
	}
	
	private boolean continueRun = true;
	private DatagramSocket listenerSocket;
	
	/**
	 * Runs the receive loop until closeSockets clears continueRun.
	 */
	private Thread listenerThread = new Thread() {
		
		@Override
		public void run() {
			try {
				// If binding fails the thread ends at once and no commands are ever received.
				listenerSocket = new MulticastSocket(LISTENER_PORT);
				listenerSocket.setBroadcast(true);  
				// Zero means receive blocks indefinitely.
				listenerSocket.setSoTimeout(0); 
			}
			catch (SocketException e) {
				ItvLog.e(TAG, e.toString());
				if (listenerSocket != null) listenerSocket.close();
				return;
			} catch (IOException e) {
				ItvLog.e(TAG, e.toString());
				if (listenerSocket != null) listenerSocket.close();
				return;
			}
			
			// One 1000-byte buffer is reused for every packet; longer datagrams are truncated to
			// it.
			byte[] lmessage = new byte[1000]; 
			
			// Continuously listen for incoming UDP packets
			while (continueRun) {
				
				WifiManager.MulticastLock ml = null;
				
				try {
					// Hold a multicast lock while receiving
					if (wifiManager != null) {
						// A new lock is taken for each receive and released after that packet is
						// handled.
						ml = wifiManager.createMulticastLock("ITV_SCREEN_LISTENER_PORT");
						ml.acquire();
					}
					
					DatagramPacket packet = new DatagramPacket(lmessage, lmessage.length);
					
					listenerSocket.receive(packet);
					
					// Skips packets from this device and, while localAddress is unset, all
					// packets.
					if (packet != null &&  localAddress != null && !packet.getAddress().equals(localAddress)) {
						String rcvString = new String(packet.getData(), packet.getOffset(), packet.getLength());
						if (mListener != null) {
							String result = mListener.onCommandReceived(packet.getAddress(), rcvString, MultiScreenCommunicator.class);
							if (result != null) {
								// The reply goes to the sender's address and port from the
								// listening socket, so its source port is 7878.
								DatagramPacket resultPacket = new DatagramPacket(result.getBytes(), result.getBytes().length);
								resultPacket.setAddress(packet.getAddress());
								resultPacket.setPort(packet.getPort());
								listenerSocket.send(resultPacket);
							}
						}
					}
					if (ml != null) ml.release();
				} catch (IOException e) {
					ItvLog.e(TAG, e.toString());
				}
			}
			
			ItvLog.wtf(TAG, "LISTENER HAS STOPPED");
		}
	};
}
