/*
 * Talks to a multi-screen service over HTTP through two worker threads that share one static
 * instance. instantiate builds that instance on the main thread and starts both threads. The read
 * thread registers the device, which fetches the token and service address everything else needs,
 * then lists peer devices and long-polls the read endpoint, handing received commands to the
 * shared listener. sendCommandDelayed queues messages that the write thread posts to the write
 * endpoint. release stops both threads, which makes the write thread unregister, and a rejected
 * read asks StbManager to re-create the communicator a limited number of times.
 */
package com.vallenex.android.communicators;

import android.content.Context;
import android.os.Looper;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.devicemanagers.StbManager;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSCSHttpCommunicator extends AbsMSECommunicator {

    private static final String TAG = MSCSHttpCommunicator.class.getSimpleName();
    private static final int MAX_RETRIES = 1;

    /**
     * The read thread looks this up on every request, so once release clears it, the read loop
     * ends on the resulting InstantiationException.
     */
    private static MSCSHttpCommunicator mInstance;
    /**
     * Static across instances. With MAX_RETRIES at 1, the first rejected read re-creates the
     * communicator (counter 1) and the second does not (counter 2), unless instantiate is called
     * with resetCounter in between.
     */
    private static int retriesCounter = 0;

    private ReadThread mReadThread;
    private WriteThread mWriteThread;

    private DefaultHttpClient mReadHttpClient;
    private DefaultHttpClient mWriteHttpClient;

    /**
     * Set only by the read thread, after both register and list have run.
     */
    private boolean mInitialized;
    /**
     * Loop condition of the write thread; cleared by release and by a rejected read.
     */
    private boolean mRunning;
    
    /**
     * Both are set by doRegister from the service's token data, and every address getter fails
     * until then.
     */
    private String mServiceAddress;
    private String mToken;

    protected MSCSHttpCommunicator(Context context, final int certificateRes) throws JSONException, InstantiationException {
    	// Construction from any other thread throws before any client or thread is made.
    	if (Looper.myLooper() != Looper.getMainLooper()) {
    		throw new InstantiationException(MSCSHttpCommunicator.class.getSimpleName() + " must be intantiated on the main thread");
    	}

    	// The long lived connection needs special handling
        HttpParams readParams = new BasicHttpParams();
        int timeoutConnection = 90000; //The timeout until a connection is established.
        HttpConnectionParams.setConnectionTimeout(readParams, timeoutConnection);
        int timeoutSocket = 90000; //The default socket timeout in milliseconds, which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(readParams, timeoutSocket);
        SchemeRegistry schereg = new SchemeRegistry();
        schereg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schereg.register(new Scheme("https", edgeSslSocketFactory(context, certificateRes), 443));
        // Each client gets its own manager over the same scheme registry, so both use the
        // bundled keystore for https; the read client also takes the 90 s timeouts from readParams.
        mReadHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(readParams, schereg), readParams);
        mWriteHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(new BasicHttpParams(), schereg), null);

        // Set before the threads exist, so the write loop runs from its start until the flag is
        // cleared.
        mRunning = true;
        mReadThread = new ReadThread("MSCS Read Thread");
        mWriteThread = new WriteThread("MSCS Write Thread");
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

	public static void instantiate(Context context, final int certificateRes, boolean resetCounter) throws InstantiationException {
        try {
        	if (resetCounter) retriesCounter = 0;
            // Assigned before the threads start, because the read thread begins by calling
            // getInstance and would otherwise find null.
            mInstance = new MSCSHttpCommunicator(context, certificateRes);

            mInstance.mReadThread.start();
            mInstance.mWriteThread.start();

            ((ItvFusionApp) context.getApplicationContext()).setMscsCommunicator(mInstance);
        } catch (JSONException e) {
        	mInstance = null;
            throw new InstantiationException("Unknown JSON Format");
        }
    }

    /**
     * Throws instead of returning null, so callers, including the read thread, stop on the checked
     * exception.
     */
    public static MSCSHttpCommunicator getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(MSCSHttpCommunicator.class.getSimpleName() + " not instantiated");
        }
        return mInstance;
    }

    /**
     * Every endpoint getter goes through here, so all of them throw IllegalArgumentException until
     * doRegister has stored an address. Each endpoint name is appended with no separator, so the
     * stored address must already end in one.
     */
    private String getServiceAddress() throws IllegalArgumentException {
    	if (mServiceAddress == null) {
    		throw new IllegalArgumentException("No service address set");
    	}
        return mServiceAddress;
    }

    private String getLoginAddress() throws IllegalArgumentException {
        return getServiceAddress() + "login/";
    }

    private String getRegisterAddress() throws IllegalArgumentException {
        return getServiceAddress() + "register/";
    }

    private String getUnregisterAddress() throws IllegalArgumentException {
        return getServiceAddress() + "unregister/";
    }

    private String getListAddress() throws IllegalArgumentException {
        return getServiceAddress() + "list/";
    }

    private String getReadAddress() throws IllegalArgumentException {
        return getServiceAddress() + "read/";
    }

    private String getWriteAddress() throws IllegalArgumentException {
        return getServiceAddress() + "write/";
    }

    /**
     * Runs first on the read thread. Returns true only when the register post answers 200; a
     * missing key in the token data, an I/O error or a missing address all end in false. A null
     * token from ItvEdgeManager is not caught here and reaches the read thread as an
     * InstantiationException.
     */
    private boolean doRegister() throws InstantiationException {
        try {
            ItvLog.d(TAG, "Registering in MSCS");

            JSONObject registerPayload = new JSONObject();
            
            FollowUpData.getInstance().mscsData = ItvEdgeManager.getInstance().getMSCSToken();
            if (FollowUpData.getInstance().mscsData == null) {
            	throw new InstantiationException("MSCS Data invalid");
            }
            // Stored before any address is built, so getRegisterAddress below already sees it.
            mServiceAddress = FollowUpData.getInstance().mscsData.getString("multiScreenAddress");
			mToken = FollowUpData.getInstance().mscsData.getString("token");

            registerPayload.put("token", mToken);
            registerPayload.put("deviceID", FollowUpData.getInstance().deviceId);
            registerPayload.put("customerID", FollowUpData.getInstance().customerId);
            registerPayload.put("deviceName", StbManager.deviceName);
            registerPayload.put("deviceType", StbManager.deviceType.name());

            ItvLog.d(TAG, "Register device " + FollowUpData.getInstance().deviceId);

            HttpPost register = new HttpPost(getRegisterAddress());
            register.setEntity(new StringEntity(registerPayload.toString()));

            HttpResponse response = mWriteHttpClient.execute(register);

            ItvLog.d(TAG, "Register retuned " + response.getStatusLine().getStatusCode() + " " + response.getStatusLine().getReasonPhrase());
            if (response.getStatusLine().getStatusCode() == 200) {
            	// The body is consumed on both branches, so the write client's connection is freed
            	// for later posts.
            	response.getEntity().consumeContent();
            	ItvLog.d(TAG, "MSCS register successful");
            	return true;
            } else {
            	response.getEntity().consumeContent();
            }
        } catch (JSONException e) {
            // TODO Handle error
        } catch (ClientProtocolException e) {
            // TODO Handle error
        } catch (IOException e) {
            // TODO Handle error
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        }
        ItvLog.d(TAG, "MSCS register failed");
        return false;
    }

    /**
     * Reconciles the service's device list with the devices StbManager holds from this
     * communicator, and reports the difference to the listener as synthesized ByeBye and Hello
     * commands. For example, with A and B listed and the service returning B and C, B is kept, A
     * gets ByeBye and C gets Hello. A non-200 answer changes nothing.
     */
    private void doListDevices() {
        try {
            try {
                JSONObject registerPayload = new JSONObject();

                registerPayload.put("token", mToken);
                registerPayload.put("deviceID", FollowUpData.getInstance().deviceId);
                registerPayload.put("customerID", FollowUpData.getInstance().customerId);
                registerPayload.put("deviceName", StbManager.deviceName);
                registerPayload.put("deviceType", StbManager.deviceType.name());

            	HttpPost register = new HttpPost(getListAddress());
                register.setEntity(new StringEntity(registerPayload.toString()));

                HttpResponse response = mWriteHttpClient.execute(register);

                if (response.getStatusLine().getStatusCode() == 200) {
                    String resp = EntityUtils.toString(response.getEntity());
                    JSONObject list = new JSONObject(resp);
                    JSONArray devices = list.getJSONArray("deviceIDList");
                    int count = devices.length();
                    ArrayList<JSONObject> newDevices = new ArrayList<JSONObject>();
                    ArrayList<ItvScreenDevice> devicesAlreadyListed = new ArrayList<ItvScreenDevice>();
                    ArrayList<ItvScreenDevice> listedDevices = StbManager.getInstance().getAllDevicesFrom(MSCSHttpCommunicator.class);
                    for (int i = 0; i < count; i++) {
                    	JSONObject device = (JSONObject) devices.get(i);
                    	boolean deviceFound = false;
                    	// check if the device is already listed in the stb manager
                    	for (ItvScreenDevice listedDevice : listedDevices) {
                    		// Devices match on ID only, so a listed device whose name or type
                    		// changed gets no new Hello.
                    		if (device.getString("deviceID").equals(listedDevice.getIdentifier())) {
                    			devicesAlreadyListed.add(listedDevice); // matched so over
                    			deviceFound = true;
                    			break;
                    		}
                    	}
                    	// if device not already listed, store it in the device list
                    	if (!deviceFound) {
                    		newDevices.add(device);
                    	}
                    }
                    // send "byebye" for all dropped devices
                    listedDevices.removeAll(devicesAlreadyListed);
                    // What remains in listedDevices after the removal is each listed device the
                    // service no longer reports.
                    for (ItvScreenDevice device : listedDevices) {
                    	JSONObject byebye = new JSONObject();
                    	byebye.put("Command", "ByeBye");
                    	byebye.put("CustomerID", FollowUpData.getInstance().customerId);
                    	byebye.put("DeviceID", device.getIdentifier());
                    	byebye.put("ProtocolVersion", "2.0");
                    	mListener.onCommandReceived(null, byebye.toString(), MSCSHttpCommunicator.class);
                    }
                    // and now hello.
                    for (JSONObject device : newDevices) {
	                    JSONObject hello = new JSONObject();
	    
	                    hello.put("Command", "Hello");
	                    hello.put("CustomerID", FollowUpData.getInstance().customerId);
	                    // A missing deviceType, deviceID or deviceName throws a JSONException that
	                    // ends processing, so later entries get no Hello, although the ByeBye
	                    // commands above were already sent.
	                    hello.put("Type", device.getString("deviceType"));
	                    hello.put("DeviceID", device.getString("deviceID"));
	                    hello.put("DeviceName", device.getString("deviceName"));
	                    hello.put("ProtocolVersion", "2.0");
	                    ItvLog.d(TAG, "Device received from MSCS: " + hello.toString());
	                    mListener.onCommandReceived(null, hello.toString(), MSCSHttpCommunicator.class);
                    }
                }
                response.getEntity().consumeContent(); // Always consume the content
            } catch (JSONException e) {
                // TODO Handle error
            } catch (ClientProtocolException e) {
                // TODO Handle error
            } catch (IOException e) {
                // TODO Handle error
            }
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

	/**
	 * Only this instance's own read thread counts. A read thread from an earlier instance may
	 * reach here after a new instance took its place, and it is ignored. Re-creation goes through
	 * StbManager while retriesCounter is at most MAX_RETRIES.
	 */
	private void notifyReadRejected(int httpStatusCode, Thread readThread) {
		if (readThread == mReadThread) {
			ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Handle it!");
			retriesCounter++;
	    	if (retriesCounter <= MAX_RETRIES) {
				StbManager.getInstance().reInstantiate(getClass());
    		}
		} else {
			ItvLog.d(TAG, "Read returned " + httpStatusCode + ". Not my read, do not care!");
		}
	}
	
	/**
	 * Stops the read loop and interrupts the write thread, whose interrupted wait triggers an
	 * unregister post before its loop sees mRunning false. Shutting down the read client's manager
	 * closes its connections, ending a pending long poll with an exception. mInstance is cleared
	 * even if a step throws, so the read loop then stops at getInstance.
	 */
	public static void release() {
    	try {
	        if (mInstance != null) {
	            // - Release connections
	        	mInstance.mRunning = false;
	            mInstance.mReadThread.running = false;
	            mInstance.mReadThread.interrupt();
	            mInstance.mWriteThread.interrupt();
	            mInstance.mReadHttpClient.getConnectionManager().shutdown();
	        }
    	} catch (Exception e) {
    		// already destroyed? Nothing to do
    	} finally {
    		mInstance = null;
    	}
	}

    @Override
    public void sendCommandDelayed(ItvScreenDevice recepient, String command, boolean waitForResponse, int delay) {
        if (mWriteThread != null) {
        	MSEMessage message = new MSEMessage(recepient, command);
        	mWriteThread.send(message);
        }
    }

    /**
     * Holds the recipient device and the raw command string for one write post.
     */
    private class MSEMessage {
    	ItvScreenDevice mRecepient;
    	String mPayload;
    	public MSEMessage(ItvScreenDevice recepient, String payload) {
    		mRecepient = recepient;
    		mPayload = payload;
		}
    }

    /**
     * Static, so it reaches its communicator through getInstance on each use, and it stops once
     * that throws.
     */
    private static class ReadThread extends Thread {

        private boolean running = false;
    
        public ReadThread(String name) {
            super(name);
        }

        @Override
        public synchronized void start() {
            running = true;
            super.start();
        }

        @Override
        public void run() {
        	try {
	        	// A failed register releases the communicator, which also stops the write thread,
	        	// and returns without polling.
	        	if (!MSCSHttpCommunicator.getInstance().doRegister()) {
	        		MSCSHttpCommunicator.release();
	        		return;
	        	}
	        	MSCSHttpCommunicator.getInstance().doListDevices();
	        	MSCSHttpCommunicator.getInstance().mInitialized = true;
        	} catch (InstantiationException e) {
        		ItvLog.w(TAG, e.toString());
        		MSCSHttpCommunicator.release();
        		return;
        	}
        	// Built once, so every poll of this thread sends the same token and device ID.
        	JSONObject readPayload = new JSONObject();
			try {
				// Initialize reading payload
				readPayload.put("token", MSCSHttpCommunicator.getInstance().mToken);
				readPayload.put("deviceID", FollowUpData.getInstance().deviceId);
			} catch (JSONException e2) {
				// ignored
			} catch (InstantiationException e1) {
				// told to stop running in read thread! Too late to care.
				running = false;
			} 
            while (running) {
                try {
                    try {
                    	ItvLog.d(TAG, "Opening MSCS read request");
                    	
                        HttpPost readRequest = new HttpPost(MSCSHttpCommunicator.getInstance().getReadAddress());

                        ItvLog.d(TAG, "Read payload for device " + FollowUpData.getInstance().deviceId);
                        readRequest.setEntity(new StringEntity(readPayload.toString()));
                        // Blocks for up to the read client's 90 s socket timeout; a timeout
                        // surfaces as an IOException below, and the loop then polls again.
                        HttpResponse response = MSCSHttpCommunicator.getInstance().mReadHttpClient.execute(readRequest);
                		ItvLog.d(TAG, "MSCS read returned " + response.getStatusLine().getStatusCode());
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            String resp = EntityUtils.toString(response.getEntity());
                            ItvLog.d(TAG, "MSCS read request payload " + resp);
                            JSONObject respJson = new JSONObject(resp);
                            JSONArray list = respJson.getJSONArray("payloadList");
                            int count = list.length();
                            for (int i = 0; i < count; i++) {
                                // - Extract payload
                                // - Pass it to the stb manager
                                JSONObject serverCommand = (JSONObject) list.get(i);
                                int code = serverCommand.getInt("code");
                                // Code 200 carries a command for the listener; code 350 makes the
                                // device list be fetched again, which sends ByeBye and Hello for
                                // any changes.
                                switch (code) {
                                    case 200:
	                                    String command = serverCommand.getString("payload");
	                                    mListener.onCommandReceived(null, command, MSCSHttpCommunicator.class);
	                                    break;
                                    case 350:
                                    	MSCSHttpCommunicator.getInstance().doListDevices();
                                    	break;
                                    default:
                                		ItvLog.w(TAG, "MSCS returned unknown code " + code);
                                		break;
                                }
                            }
                        } else {
                    		// Any HTTP status other than 200 ends both this loop and the current
                    		// instance's write loop, then reports the rejection, which may
                    		// re-create the communicator.
                    		int httpStatusCode = response.getStatusLine().getStatusCode();
                    		ItvLog.w(TAG, "MSCS returned " + httpStatusCode + " " + response.getStatusLine().getReasonPhrase());
                    		response.getEntity().consumeContent(); // Always consume the content
                    		running = false;
                            MSCSHttpCommunicator.getInstance().mRunning = false;
                            
                            MSCSHttpCommunicator.mInstance.notifyReadRejected(httpStatusCode, ReadThread.this);

                        	// TODO: Notify UI to close the read thread
                        	// TODO: Stop the MSCS Communicator and clear from memory
                    	}
                    } catch (IOException e) {
				        // I/O failures, timeouts included, leave running unchanged, so the loop
				        // retries at once.
				        ItvLog.w(TAG, e.toString());
				    } catch (JSONException e) {
                        // TODO Handle error
                    }
                } catch (IllegalArgumentException e) {
                    ItvLog.w(TAG, e.toString());
                } catch (IllegalStateException e) {
                	ItvLog.w(TAG, e.toString());
				} catch (InstantiationException e) {
					// Reached once release has cleared mInstance.
					running = false;
				}
            }
        }
    }

    private class WriteThread extends Thread {

        /**
         * send and the polling step access it under its own lock; the loop's first emptiness
         * checks read it without the lock.
         */
        private Queue<MSEMessage> messageQueue = new ArrayDeque<MSEMessage>();

        public WriteThread(String name) {
            super(name);
        }

        /**
         * Callable from any thread; notifyAll wakes the write thread if it is waiting on an empty
         * queue.
         */
        public void send(MSEMessage message) {
            synchronized (messageQueue) {
                messageQueue.offer(message);
                messageQueue.notifyAll();
            }
        }

        @Override
        public void run() {
            while (mRunning) {
                // The emptiness is checked again under the lock before waiting, so a send between
                // the checks is not missed.
                if (messageQueue.isEmpty()) {
                    try {
                        synchronized (messageQueue) {
                            if (messageQueue.isEmpty()) {
                                messageQueue.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // interrupted on release: unregister from MSCS
                        try {
                        	// After the unregister, the loop re-checks mRunning, which release
                        	// cleared before interrupting, so the thread ends.
                        	ItvLog.d(TAG, "unregistering from MSCS");
                            
                            JSONObject unregisterPayload = new JSONObject();
                            
                            unregisterPayload.put("token", mToken);
                            unregisterPayload.put("deviceID", FollowUpData.getInstance().deviceId);
                            
	                        HttpPost unregister = new HttpPost(getUnregisterAddress());
	                        unregister.setEntity(new StringEntity(unregisterPayload.toString()));
	                        
	                        HttpResponse response = mWriteHttpClient.execute(unregister);
	                        response.getEntity().consumeContent(); // Always consume the content
                        } catch (JSONException e1) {
                            // TODO Handle error
                        } catch (UnsupportedEncodingException e1) {
                            // TODO Handle error
                        } catch (ClientProtocolException e1) {
                            // TODO Handle error
                        } catch (IOException e1) {
                            // TODO Handle error
                        } catch (IllegalArgumentException e1) {
                            ItvLog.w(TAG, e1.toString());
                        }
                    }
                }
                // Checked again after the wait, because an interrupt can end the wait while the
                // queue is still empty.
                if (!messageQueue.isEmpty()) {
                    try {
                        // Polled under the queue lock, as send offers to it under that lock.
                        MSEMessage message;
                        synchronized (messageQueue) {
                            message = messageQueue.poll();
                        }
                        
                        // The post names both ends: this device's ID from FollowUpData and the
                        // recipient's identifier.
                        JSONObject data = new JSONObject();
                        
                        data.put("token", mToken);
                        data.put("payload", message.mPayload);
                        
                        data.put("deviceID", FollowUpData.getInstance().deviceId);
                        data.put("receiverDeviceID", message.mRecepient.getIdentifier());
                        
                        HttpPost write = new HttpPost(getWriteAddress());
                        write.setEntity(new StringEntity(data.toString()));
                        
                        ItvLog.d(TAG, "Sending " + message.mPayload);
                        HttpResponse response = mWriteHttpClient.execute(write);
                        // Consuming the body hands the connection back to the write client's
                        // manager for the next post.
                        response.getEntity().consumeContent(); // Always consume the content
                    } catch (JSONException e) {
                        // TODO Handle error
                    } catch (UnsupportedEncodingException e) {
                        // TODO Handle error
                    } catch (ClientProtocolException e) {
                        // TODO Handle error
                    } catch (IOException e) {
                        // TODO Handle error
                    } catch (IllegalArgumentException e) {
                        // Any caught failure drops only this message, and the loop goes on with
                        // the next.
                        ItvLog.w(TAG, e.toString());
                    } catch (IllegalStateException e) {
                    	ItvLog.w(TAG, e.toString());
					}
                }
            }
        }
    }

    /**
     * Same keystore loading as in the analytics client: on any failure it logs and returns null.
     */
    private static SSLSocketFactory edgeSslSocketFactory(Context context, final int certificateRes) {
    	SSLSocketFactory sf = null;
    	// load key store
    	try {
    		KeyStore trusted = KeyStore.getInstance("BKS");
    		InputStream is = context.getResources().openRawResource(certificateRes);
    		try {
    		    trusted.load(is, "KEYSTORE_PASSWORD".toCharArray());
    		} finally {
    		    is.close();
    		}
    		sf = new SSLSocketFactory(trusted);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    	} catch (Exception e) {
    		ItvLog.e(TAG, e.toString());
		}
		return sf;
	}

}
