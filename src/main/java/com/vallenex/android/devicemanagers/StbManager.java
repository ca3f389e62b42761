/*
 * Tracks the screen devices that announce themselves over the local network or through a server
 * transport, and exchanges commands with them in two wire formats: JSON objects tagged with
 * protocol version 2.0, and pipe-delimited strings. The static initialize methods must run before
 * start, because start reads the device address, the Wi-Fi flag and the JSON announcements that
 * initialize prepares. start registers the incoming-command listener, begins the periodic Hello
 * broadcast and sends Discover. Replies are parsed by the listener, which adds devices to the
 * shared list, expires them through delayed handler messages and answers push, pull, key and
 * notification commands. release announces ByeBye and tears the handlers and transports down.
 */
package com.vallenex.android.devicemanagers;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.communicators.AbsMSECommunicator;
import com.vallenex.android.communicators.MSCSHttpCommunicator;
import com.vallenex.android.communicators.MultiScreenCommunicator;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.OnItvScreenChangeListener;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.interfaces.RemoteKeyEmulator;
import com.vallenex.android.stb.ItvDummyDevice;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is one instance, held in mInstance. The local address, broadcast target and prepared
 * announcements are static, so they outlive release, and a later instance created by instantiate
 * uses them again.
 */
public class StbManager {
    private static final String TAG = StbManager.class.getSimpleName();

    /**
     * Pipe-format headers. They hold the same strings as the matching MseHeader entries, which
     * parseCommand uses to recognise incoming pipe messages.
     */
    private static final String DISCOVER_CMD = "MSE_cmd_Discover";
    private static final String ACK_MSG = "MSE_cmd_Notification";
    private static final String HELLO_CMD = "MSE_cmd_Hello";
    private static final String BYE_MSG = "MSE_cmd_ByeBye";

    /**
     * The message what value for every tick of the sendHello handler.
     */
    private static final int SEND_HELLO = 0;

    /**
     * The delay that sendHello uses to reschedule itself after each broadcast.
     */
    private static final int SEND_HELLO_INTERVAL = 60 * 1000; //60sec
    /**
     * This is an exclusive bound, so getRandomTime returns values from 0 to 499.
     */
    private static final int MAX_TIME_RANDOMIZER = 500; //upper bound of the random delay in ms

    /**
     * Null until instantiate runs, and null again after release.
     */
    private static StbManager mInstance;

    /**
     * Kept so that reInstantiate can rebuild MSCSHttpCommunicator with the same certificate
     * resource that start received.
     */
    private int mCertRes;

    private OnItvScreenChangeListener itvScreenListener;
    private RemoteKeyEmulator remoteEmulator;
    private PlayerCommunicator playerCommunicator;
    private Context mContext;

    /**
     * Commands looked up and removed by string id in getCommand and invalidateCommand.
     */
    private ArrayList<Command> itvCommands = new ArrayList<StbManager.Command>();
    /**
     * The live device list. Index positions from findItvScreenWithHash and getStb refer to it, so
     * every removal shifts the positions of later entries.
     */
    private ArrayList<ItvScreenDevice> itvScreenList = new ArrayList<ItvScreenDevice>();

    /**
     * Set by initialize(Context) only from whether the Wi-Fi system service exists. When false,
     * getBroadcastFor returns null, and start then sends no broadcasts.
     */
    private static boolean wifiEnabled;
    /**
     * Derived from deviceAddress by getBroadcastFor. It is null when no local network could be
     * resolved.
     */
    private static InetAddress broadcastAddress;
    /**
     * The first non-loopback site-local address found by getIpAddress. Incoming messages from this
     * address are dropped as the device's own.
     */
    private static InetAddress deviceAddress;

    /**
     * A placeholder device whose identifier is the broadcast address. Every Hello, Discover and
     * ByeBye broadcast goes to it, and all of them are skipped while it is null.
     */
    private static ItvDummyDevice dummyBroadcast;

    /**
     * JSON announcements built once by initialize(WifiManager, ...). They are null before that
     * runs, and they do not follow later changes to customerId, deviceType or deviceName.
     */
    private static String jsonDiscover;
    private static String jsonHello;
    private static String jsonByeBye;

    /**
     * Read on every call by the pipe-format builders and compared against the CustomerID of each
     * incoming command to filter foreign traffic.
     */
    public static String customerId;
    public static ItvScreenType deviceType;
    public static String deviceName; // We can set the name of this device, to be shown on the TV

    /**
     * A new Random on each call yields a value in 0..MAX_TIME_RANDOMIZER-1.
     */
    private int getRandomTime() {
        Random r = new Random();
        return r.nextInt(MAX_TIME_RANDOMIZER);
    }

    /**
     * Instances come from instantiate. Creating the object also creates the three handlers, which
     * bind to the Looper of the calling thread.
     */
    protected StbManager() {
    }

    /**
     * The context's application context must be an ItvFusionApp, because of the cast below.
     * reInstantiate later casts the same context to Activity. Any exception thrown here is only
     * logged, so a failure part-way leaves the steps after it undone.
     */
    public void start(Context context, int certificateRes) {
        try {
            mContext = context;
            mCertRes = certificateRes;

            // The listener is set before the communicator is created, so incoming payloads are
            // routed to defaultOnCommandReceivedListener.
            AbsMSECommunicator.setOnCommandReceivedListener(getDefaultCommandListener());
            MultiScreenCommunicator.instantiate((ItvFusionApp) context.getApplicationContext());
            // The first Hello goes out 3000 ms after start. The handler then reschedules itself
            // every SEND_HELLO_INTERVAL.
            sendHello.sendEmptyMessageDelayed(SEND_HELLO, 3000);

            try {
                // Any failure here, including a missing interface address, is treated as having no
                // local network. dummyBroadcast then stays null and all broadcasts are skipped.
                broadcastAddress = getBroadcastFor(deviceAddress);
            } catch (Exception e) {
                ItvLog.w(TAG, "Getting broadcast address failed, presuming no local network available for MSE");
                broadcastAddress = null;
            }
            if (broadcastAddress != null) {
                dummyBroadcast = new ItvDummyDevice();
                dummyBroadcast.setIdentifier(broadcastAddress);

                try {
                    // Both formats of Discover are sent so that peers of either kind can answer.
                    // The pipe variant is queued 2000 ms after the JSON one.
                    MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, getJSONDiscoveryCommand(), false);
                    MultiScreenCommunicator.getInstance().sendCommandDelayed(dummyBroadcast, getPipeDiscoveryCommand(), false, 2000);
                } catch (InstantiationException e) {
                }
            } else {
                dummyBroadcast = null;
            }

            // The server transport is created only when FollowUpData reports MSCS. reInstantiate
            // later recreates it with false as the last argument.
            if (FollowUpData.getInstance().hasMSCS()) {
                MSCSHttpCommunicator.instantiate(context, certificateRes, true);
            }
        } catch (Exception e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    /**
     * Resolves and caches the local address if it is still unknown, then records whether a
     * WifiManager exists and builds the announcements. wifiEnabled only reflects that the service
     * exists, not whether Wi-Fi is connected.
     */
    public static void initialize(Context context, String customerId, ItvScreenType deviceType, String deviceName) {
        if (deviceAddress == null) {
            getIpAddress(); //try to get the ip address if null
        }
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiEnabled = (wm != null);
        initialize(wm, customerId, deviceType, deviceName);
    }

    public static String getIpAddress() {
        if (deviceAddress == null) {
            try {
                for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                        .hasMoreElements(); ) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                            .hasMoreElements(); ) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress()) {
                            deviceAddress = inetAddress;
                            ItvLog.d(TAG, deviceAddress.getHostAddress());
                            // This break leaves only the address loop. The check below is what
                            // ends the interface loop.
                            break;
                        }
                    }
                    if (deviceAddress != null) {
                        break;
                    }
                }
            } catch (SocketException ex) {
                // A SocketException leaves deviceAddress null, so later calls scan again.
                ItvLog.e(TAG, ex.toString());
            }
        }
        return deviceAddress != null ? deviceAddress.getHostAddress() : "0.0.0.0";
    }

    /**
     * Stores the identity in static fields, hands the address to MultiScreenCommunicator and
     * builds the three JSON announcements. deviceType must not be null, because its getTypeString
     * is called. DeviceID comes from FollowUpData at this moment, so a later change to that id is
     * not reflected in the JSON strings.
     */
    public static void initialize(WifiManager wm, String customerId, ItvScreenType deviceType, String deviceName) {
        StbManager.customerId = customerId;
        StbManager.deviceType = deviceType;
        StbManager.deviceName = deviceName;

        MultiScreenCommunicator.setLocalAddress(deviceAddress, wm);

        JSONObject discoverObj = new JSONObject();
        JSONObject helloObj = new JSONObject();
        JSONObject byeObj = new JSONObject();

        try {
            discoverObj.put("Command", "Discover");
            discoverObj.put("CustomerID", customerId);
            discoverObj.put("DeviceID", FollowUpData.getInstance().deviceId);
            discoverObj.put("ProtocolVersion", "2.0");

            helloObj.put("Command", "Hello");
            helloObj.put("CustomerID", customerId);
            helloObj.put("DeviceID", FollowUpData.getInstance().deviceId);
            helloObj.put("Type", deviceType.getTypeString());
            helloObj.put("DeviceName", deviceName);
            helloObj.put("ProtocolVersion", "2.0");

            byeObj.put("Command", "ByeBye");
            byeObj.put("CustomerID", customerId);
            byeObj.put("DeviceID", FollowUpData.getInstance().deviceId);
            byeObj.put("ProtocolVersion", "2.0");
        } catch (JSONException e) {
        }

        // Serialised once here. From this point the getJSON* builders return these fixed strings,
        // while the getPipe* builders concatenate the current static fields on each call.
        jsonDiscover = discoverObj.toString();
        jsonHello = helloObj.toString();
        jsonByeBye = byeObj.toString();
    }

    /**
     * Returns null before instantiate and after release. Callers must check for null.
     */
    public static StbManager getInstance() {
        return mInstance;
    }

    /**
     * Creates a fresh instance and registers it with the application. It does not release an
     * earlier instance first.
     */
    public static void instantiate(ItvFusionApp app) {
        mInstance = new StbManager();
        app.setStbManager(mInstance);
    }

    public void setRemoteEmulator(RemoteKeyEmulator emulator) {
        remoteEmulator = emulator;
    }

    public void setOnItvScreenChangeListener(OnItvScreenChangeListener listener) {
        itvScreenListener = listener;
        ItvLog.d(TAG, "Listener set");
    }

    /**
     * Collects the matching devices before removing any, because removing from itvScreenList
     * inside the for-each would throw ConcurrentModificationException. A device whose communicator
     * lookup throws InstantiationException is logged and kept. Only an exact class match counts,
     * so subclasses of mseTransportType are not cleared.
     */
    private void clearAllDevices(Class<? extends AbsMSECommunicator> mseTransportType) {
        ArrayList<ItvScreenDevice> oldDevices = new ArrayList<ItvScreenDevice>();
        for (ItvScreenDevice itvDevice : itvScreenList) {
            try {
                if (itvDevice.getCommunicator().getClass().equals(mseTransportType)) {
                    oldDevices.add(itvDevice);
                }
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "Failed to remove device " + e.toString());
            }
        }
        ItvLog.d(TAG, "Removing " + oldDevices.size() + " devices from " + mseTransportType.getSimpleName());
        if (oldDevices.size() > 0) {
            for (ItvScreenDevice unavailableDevice : oldDevices) {
                boolean deviceRemoved = itvScreenList.remove(unavailableDevice);
                ItvLog.d(TAG, "Device " + unavailableDevice.toString() + " removed from backend " + deviceRemoved);
                if (itvScreenListener != null) {
                    ItvLog.i(TAG, "Removing device " + unavailableDevice.toString() + " from listview");
                    itvScreenListener.itvScreenRemoved(unavailableDevice);
                }
            }
        }
    }

    /**
     * Removes every listed device that newDevice matches and is preferred over. Each removal goes
     * through removeDeviceWithHash, so the screen listener hears about each one. Returns true when
     * at least one entry was dropped.
     */
    private boolean removeInferiorDevices(ItvScreenDevice newDevice) {
        ArrayList<ItvScreenDevice> inferiorDevices = new ArrayList<ItvScreenDevice>();
        for (ItvScreenDevice itvDevice : itvScreenList) {
            if (newDevice.matches(itvDevice) && newDevice.isPreferedOver(itvDevice)) {
                inferiorDevices.add(itvDevice);
            }
        }
        int count = inferiorDevices.size();
        ItvLog.d(TAG, "Removing " + count + " inferior devices");
        if (count > 0) {
            for (ItvScreenDevice unavailableDevice : inferiorDevices) {
                removeDeviceWithHash(unavailableDevice.hashCode());
            }
        }
        return count > 0;
    }

    /**
     * Every Hello lands here. Any pending expiry for this device's hashCode is cancelled first,
     * and for local devices a new one is scheduled, so a device that stops sending Hello
     * disappears after about three minutes. Because the expiry is keyed by hashCode, devices with
     * equal hashes share one timer. Returns true only when the device is appended and the listener
     * notified.
     */
    private boolean add(ItvScreenDevice device) {
        boolean added = false;
        if (removeItvScreenDevice != null) {
            removeItvScreenDevice.removeMessages(device.hashCode());
            if (device.isLocal()) { //discovered device
                //schedule its removal; a later Hello from the same device cancels it
                removeItvScreenDevice.sendEmptyMessageDelayed(device.hashCode(), 180000 + 500); //3 minutes + 500ms
            }
        }

        // Weaker matching entries are removed before the duplicate check. A preferred newcomer
        // therefore replaces them instead of being blocked by them.
        removeInferiorDevices(device);

        // Skips the add when an equal entry exists, or when an existing entry is preferred over
        // the newcomer.
        if (!hasSameOrBetter(device)) {
            ItvLog.d(TAG, "list does not contain " + device.toString());
            itvScreenList.add(device);
            if (itvScreenListener != null) {
                itvScreenListener.itvScreenAdded(device);
            }
            added = true;
        } else {
            ItvLog.d(TAG, "list already contains " + device.toString());
        }
        return added;
    }

    /**
     * Replaces the first matching entry in place when the incoming device is local and
     * JSON-capable, or when it is local and the entry is not. The list position is kept and no
     * listener is notified. Returns whether a replacement happened.
     */
    private boolean replaceMatchingDevice(ItvScreenDevice device) {
        boolean replaced = false;
        for (int i = 0; i < itvScreenList.size(); i++) {
            if (itvScreenList.get(i).matches(device)
                    && ((device.isLocal() && device.supportsJSON()) ||
                    (device.isLocal() && !itvScreenList.get(i).isLocal()))) {
                itvScreenList.set(i, device);
                replaced = true;
                break;
            }
            ItvLog.d(TAG, itvScreenList.get(i).toString() + " || " + device.toString());
        }
        return replaced;
    }

    /**
     * Chooses the route for an outgoing command among list entries that match the target. A local
     * JSON-capable match wins at once. Otherwise the last local match seen is used, and the target
     * itself if there is none. Example: with the list [remote A, local pipe A], target A resolves
     * to local pipe A. With only [remote A], the target is returned unchanged.
     */
    private ItvScreenDevice optLocalNetworkDevice(ItvScreenDevice device) {
        ItvScreenDevice localNwDevice = null;
        for (ItvScreenDevice itvScreenDevice : itvScreenList) {
            if (itvScreenDevice.matches(device)) {
                if (itvScreenDevice.isLocal()) {
                    localNwDevice = itvScreenDevice;
                    if (itvScreenDevice.supportsJSON()) {
                        break; //there's not going to be any better device than this
                    }
                }
            }
        }

        if (localNwDevice == null) {
            localNwDevice = device;
        }
        return localNwDevice;
    }

    /**
     * Returns true at the first entry that equals the device or is preferred over it. An empty
     * list returns false, so the first device of any kind is always added.
     */
    private boolean hasSameOrBetter(ItvScreenDevice device) {
        boolean found = false;
        for (ItvScreenDevice itvScreenDevice : itvScreenList) {
            if (itvScreenDevice.equals(device) ||
                    itvScreenDevice.isPreferedOver(device)) {
                ItvLog.d(TAG, "Same of better found: " + itvScreenDevice.toString() + "\n" +
                        "like " + device.toString() + "\n" + "equal ");
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Each of these filters builds a new list, so callers can change the result without touching
     * itvScreenList.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability capability) {
        ArrayList<ItvScreenDevice> res = new ArrayList<ItvScreenDevice>();
        for (ItvScreenDevice itvDevice : itvScreenList) {
            if (itvDevice.hasCapability(capability)) {
                res.add(itvDevice);
            }
        }
        return res;
    }

    /**
     * A device is kept when it has at least one of the given capabilities, as decided by
     * hasAnyCapability.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability... capability) {
        ArrayList<ItvScreenDevice> res = new ArrayList<ItvScreenDevice>();
        for (ItvScreenDevice itvDevice : itvScreenList) {
            if (itvDevice.hasAnyCapability(capability)) {
                res.add(itvDevice);
            }
        }
        return res;
    }

    /**
     * A device is kept only when hasEveryCapability accepts the whole array.
     */
    public ArrayList<ItvScreenDevice> getDevicesWithEveryCapability(ItvScreenDevice.ItvScreenCapability... capability) {
        ArrayList<ItvScreenDevice> res = new ArrayList<ItvScreenDevice>();
        for (ItvScreenDevice itvDevice : itvScreenList) {
            if (itvDevice.hasEveryCapability(capability)) {
                res.add(itvDevice);
            }
        }
        return res;
    }

    public int getCount() {
        return itvScreenList.size();
    }

    /**
     * A null id returns null without scanning. Otherwise the first entry whose identifier equals
     * id is returned.
     */
    public ItvScreenDevice getDeviceWithId(String id) {
        if (id != null) {
            for (int i = 0; i < itvScreenList.size(); i++) {
                ItvScreenDevice tmpDev = itvScreenList.get(i);
                if (tmpDev.getIdentifier().equals(id)) {
                    return tmpDev;
                }
            }
        }
        return null;
    }

    /**
     * The address must not be null, because equals is called on it. The first entry whose stored
     * address matches is returned.
     */
    public ItvScreenDevice getDeviceWithAddress(InetAddress address) {
        for (int i = 0; i < itvScreenList.size(); i++) {
            ItvScreenDevice tmpDev = itvScreenList.get(i);
            if (address.equals(tmpDev.getAddress())) {
                return tmpDev;
            }
        }
        return null;
    }

    /**
     * Returns null for positions at or beyond the end. A negative position, such as the -1 from
     * findItvScreenWithHash, passes this check, and get then throws IndexOutOfBoundsException.
     */
    public ItvScreenDevice getStb(int position) {
        if (position < itvScreenList.size()) {
            return itvScreenList.get(position);
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the first entry whose hashCode equals itvHash, or -1 when none does.
     * Entries are keyed by hash here, so two devices with equal hashes are indistinguishable.
     */
    public int findItvScreenWithHash(int itvHash) {
        int hashPos = -1;
        for (int i = 0; i < itvScreenList.size(); i++) {
            if (itvScreenList.get(i).hashCode() == itvHash) {
                hashPos = i;
                break;
            }
        }

        return hashPos;
    }

    public void logList() {
        ItvLog.d(TAG, "Device count: " + itvScreenList.size());
        for (int i = 0; i < itvScreenList.size(); i++) {
            ItvLog.d(TAG, "Device " + i + ": " + itvScreenList.get(i).toString());
        }
    }

    /**
     * Compares getCommunicatorClass exactly with equals, so subclasses of communicatorClass are
     * not included.
     */
    public ArrayList<ItvScreenDevice> getAllDevicesFrom(Class<? extends AbsMSECommunicator> communicatorClass) {
        ArrayList<ItvScreenDevice> res = new ArrayList<ItvScreenDevice>();
        for (ItvScreenDevice device : itvScreenList) {
            if (device.getCommunicatorClass().equals(communicatorClass)) {
                res.add(device);
            }
        }
        return res;
    }

    /**
     * Removes device from list and notifies the listener.
     */
    private boolean removeDeviceWithHash(int hash) {
        // Expiry messages, BYEBYE and removeInferiorDevices all remove devices through this
        // method. It returns false, and only logs, when no entry has the hash. This happens, for
        // example, after a BYEBYE has already removed a device.
        boolean removed = false;
        int pos = findItvScreenWithHash(hash);
        if (pos != -1) {
            ItvLog.d(TAG, "Removing device " + itvScreenList.get(pos).getName() + itvScreenList.get(pos).getIdentifier().toString() + " presumed dead");
            ItvScreenDevice unavailableDevice = itvScreenList.remove(pos);
            removed = true;
            if (itvScreenListener != null) {
                itvScreenListener.itvScreenRemoved(unavailableDevice);
            }
        } else {
            ItvLog.d(TAG, "Device not found, ignoring remove command");
        }
        return removed;
    }

    /**
     * Cancels any queued send whose message what equals the numeric id, then drops the first
     * Command with that id. A non-numeric id only logs the NumberFormatException, and the list
     * removal still runs.
     */
    private void invalidateCommand(String commandId) {
        try {
            sendCommands.removeMessages(Integer.valueOf(commandId));
        } catch (NumberFormatException e) {
            ItvLog.e(TAG, e.toString());
        }
        for (int i = 0; i < itvCommands.size(); i++) {
            if (itvCommands.get(i).getId().equals(commandId)) {
                itvCommands.remove(i);
                break;
            }
        }
    }

    /**
     * Linear search by id. Returns null when nothing matches.
     */
    private Command getCommand(String commandId) {
        for (int i = 0; i < itvCommands.size(); i++) {
            if (itvCommands.get(i).getId().equals(commandId)) {
                return itvCommands.get(i);
            }
        }
        return null;
    }

    /**
     * start and every sendHello tick register the listener returned here.
     */
    protected OnCommandReceivedListener getDefaultCommandListener() {
        return defaultOnCommandReceivedListener;
    }

    public void setPlayerCommunicator(PlayerCommunicator listener) {
        playerCommunicator = listener;
    }

    private InetAddress getBroadcastFor(InetAddress address) throws SocketException, UnknownHostException {
        InetAddress broadcastAddress = null;
        if (wifiEnabled) {
            if (address != null) {
                NetworkInterface wifiNetIf = NetworkInterface.getByInetAddress(address);
                if (wifiNetIf != null) {
                    List<InterfaceAddress> addresses = wifiNetIf.getInterfaceAddresses();
                    InterfaceAddress relevantAddress = null;
                    for (int i = 0; i < addresses.size(); i++) {
                        InetAddress tmpAddress = addresses.get(i).getAddress();
                        if (tmpAddress.equals(address)) {
                            relevantAddress = addresses.get(i);
                            break;
                        }
                    }
                    broadcastAddress = relevantAddress.getBroadcast();
                }
            }
        }
        return broadcastAddress;
    }

    /**
     * JSON is tried first, and any text that JSONObject cannot parse falls through to the pipe
     * format. StringTokenizer skips empty fields, so "a||b" yields two tokens and later fields
     * shift left. Too few fields cause an index error, which becomes PipeParseException. Example:
     * "MSE_cmd_Discover|42" becomes {"Command":"Discover","CustomerID":"42"}. Pipe input never
     * sets DeviceID or ProtocolVersion, so MseMessage treats it as PIPE, and the sender is
     * resolved by address.
     */
    private JSONObject parseCommand(String command) throws PipeParseException {
        JSONObject jsonCmd = null;
        try {
            jsonCmd = new JSONObject(command);
        } catch (JSONException e) {
        }
        if (jsonCmd == null) {
            if (command.contains("|")) {
                StringTokenizer token = new StringTokenizer(command, "|");
                int paramCount = token.countTokens();
                String[] res = new String[paramCount];
                for (int i = 0; i < paramCount; i++) {
                    res[i] = token.nextToken();
                }
                String cmd = res[0];

                JSONObject jsOBJ;
                try {
                    jsOBJ = new JSONObject();
                    if (cmd != null) {
                        if (cmd.equals(MseHeader.HELLO_CMD.msg)) {
                            jsOBJ.put("Command", "Hello");
                            jsOBJ.put("CustomerID", res[1]);
                            jsOBJ.put("DeviceName", res[2]);
                            jsOBJ.put("Type", res[3]);
                            return jsOBJ;
                        } else if (cmd.equals(MseHeader.PUSH_CMD.msg)) {
                            jsOBJ.put("Command", "PushContent");
                            jsOBJ.put("CustomerID", res[1]);
                            jsOBJ.put("URI", res[2]);
                            jsOBJ.put("Position", res[3]);
                            jsOBJ.put("RandomNum", res[4]);
                            return jsOBJ;
                        } else if (cmd.equals(MseHeader.PULL_CMD.msg)) {
                            jsOBJ.put("Command", "PullContent");
                            jsOBJ.put("CustomerID", res[1]);
                            jsOBJ.put("RandomNum", res[2]);
                            return jsOBJ;
                        } else if (cmd.equals(MseHeader.REMOTE_KEY_CMD.msg)) {
                            jsOBJ.put("Command", "RemoteKey");
                            jsOBJ.put("CustomerID", res[1]);
                            jsOBJ.put("KeyCode", res[2]);
                            return jsOBJ;
                        } else if (cmd.equals(MseHeader.DISCOVER_CMD.msg)) {
                            jsOBJ.put("Command", "Discover");
                            jsOBJ.put("CustomerID", res[1]);
                            return jsOBJ;
                        } else if (cmd.equals(MseHeader.BYE_MSG.msg)) {
                            jsOBJ.put("Command", "ByeBye");
                            jsOBJ.put("CustomerID", res[1]);
                            return jsOBJ;
                        }
                    }
                    // A header without a branch here, such as ACK_MSG or STOP_CMD, returns an
                    // empty object. MseMessage then rejects it with a JSONException because
                    // "Command" is missing.
                    return jsOBJ;
                } catch (Exception e) {
                    throw new PipeParseException(command + " is not a valid MSE command");
                }

            } else {
                throw new PipeParseException(command + " is not a valid MSE command");
            }
        }
        return jsonCmd;
    }

    /**
     * Example: with customerId "42", commandId 1234 and status true, this gives
     * "MSE_cmd_Notification|42|1234|true".
     */
    private String getAckMessage(int commandId, boolean status) {
        //FORMAT:  "ackMsg|customerId|commandId|status"
        return ACK_MSG + "|" + customerId + "|" + commandId + "|" + status;
    }

    /**
     * The pipe Hello carries deviceType.name(), the enum constant name, while the JSON Hello
     * carries getTypeString().
     */
    private String getPipeHelloCommand() {
        //FORMAT:  "HelloCmd|customerID|friendlyName|deviceType"
        return HELLO_CMD + "|" + customerId + "|" + deviceName + "|" + deviceType.name();
    }

    private String getPipeDiscoveryCommand() {
        return DISCOVER_CMD + "|" + customerId;
    }

    private String getPipeByeMessage() {
        return BYE_MSG + "|" + customerId;
    }

    /**
     * These three return null until initialize(WifiManager, ...) has run.
     */
    private String getJSONHelloCommand() {
        return jsonHello;
    }

    private String getJSONDiscoveryCommand() {
        return jsonDiscover;
    }

    private String getJSONByeMessage() {
        return jsonByeBye;
    }

    /**
     * The public entry always draws a new random id. The private overload is also used to answer
     * PullContent with the requester's id.
     */
    public void sendPushCommand(ItvScreenDevice targetDevice, String uri, int position) {
        sendPushCommand(targetDevice, uri, position, null);
    }

    /**
     * The command goes to the closest local route from optLocalNetworkDevice, not necessarily to
     * targetDevice. It is queued under message what commId, so invalidateCommand with the same id
     * can cancel it before the handler runs.
     */
    private void sendPushCommand(ItvScreenDevice targetDevice, String uri, int position, Integer commandId) {
        int commId = (commandId != null) ? commandId : getRandomCommandId();
        ItvScreenDevice device = optLocalNetworkDevice(targetDevice);
        ItvLog.d(TAG, "Closest device: " + device);
        Command command = new Command(device, String.valueOf(commId), device.createPushCommand(uri, position, commId));
        sendCommands.sendMessage(sendCommands.obtainMessage(commId, command));
    }

    /**
     * Sends a pull request to the best local route for the target, under a fresh random id that
     * also serves as the message what.
     */
    public void sendPullCommand(ItvScreenDevice targetDevice) {
        int commId = getRandomCommandId();
        ItvScreenDevice device = optLocalNetworkDevice(targetDevice);
        ItvLog.d(TAG, "Closest device: " + device);
        Command command = new Command(device, String.valueOf(commId), device.createPullCommand(commId));
        sendCommands.sendMessage(sendCommands.obtainMessage(commId, command));
    }

    /**
     * The Command carries no id. The queued message uses a second independently drawn random what
     * value, not commId.
     */
    public void sendKeyCommand(ItvScreenDevice targetDevice, ItvScreenRemoteKey keyToSend) {
        int commId = getRandomCommandId();
        ItvScreenDevice device = optLocalNetworkDevice(targetDevice);
        ItvLog.d(TAG, "Closest device: " + device);
        Command command = new Command(device, null, device.createRemoteKeyCommand(keyToSend, commId));
        sendCommands.sendMessage(sendCommands.obtainMessage(getRandomCommandId(), command));
    }

    /**
     * Sends both formats immediately, unlike start, which delays the pipe one. Does nothing
     * without a broadcast address.
     */
    public void sendDiscoverCommand() {
        if (dummyBroadcast != null) {
            try {
                MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, getJSONDiscoveryCommand(), false);
                MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, getPipeDiscoveryCommand(), false);
            } catch (InstantiationException e) {
            }
        }
    }

    /**
     * Reuses the caller's commandId, taken from an incoming PullContent, both in the message body
     * and as the message what, so the peer can relate the status to its request.
     */
    public void sendStatusUpdate(ItvScreenDevice device, int status, int commandId) {
        ItvScreenDevice targetDevice = optLocalNetworkDevice(device);
        ItvLog.d(TAG, "Closest device: " + targetDevice);
        Command command = new Command(targetDevice, String.valueOf(commandId), targetDevice.createNotificationMessage(status, commandId));
        if (command != null) {
            sendCommands.sendMessage(sendCommands.obtainMessage(commandId, command));
        }
    }

    /**
     * Ids range over 0..65534. Collisions are possible, and they would make invalidateCommand
     * cancel a different message with the same what.
     */
    private int getRandomCommandId() {
        return new Random().nextInt(65535);
    }

    /**
     * A queued outgoing message: recipient, string id, serialised body and a resend counter.
     * Equality and hash come from commandId alone.
     */
    private class Command {
        private ItvScreenDevice recepient;
        private String commandId;
        private String commandBody;
        private int sentCounter;

        public Command(ItvScreenDevice receiver, String id, String body) {
            recepient = receiver;
            commandId = id;
            commandBody = body;
            sentCounter = 0;
        }

        public ItvScreenDevice getRecipient() {
            return recepient;
        }

        public String getId() {
            return commandId;
        }

        public String getBody() {
            return commandBody;
        }

        /**
         * Increments before returning, so the first call returns 1.
         */
        public int notifyForResend() {
            return ++sentCounter;
        }

        @Override
        public boolean equals(Object o) {
            return commandId.equals(((Command) o).getId());
        }

        @Override
        public int hashCode() {
            return commandId.hashCode();
        }

    }

    /**
     * The message what is a device hashCode. When a delayed message fires, that device is removed
     * as expired, unless add or BYEBYE cancelled it first.
     */
    private Handler removeItvScreenDevice = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeDeviceWithHash(msg.what);
        }
    };

    /**
     * Each tick re-registers the listener, broadcasts Hello in both formats and schedules the next
     * tick. The loop keeps running even while dummyBroadcast is null, until release clears the
     * handler.
     */
    private Handler sendHello = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AbsMSECommunicator.setOnCommandReceivedListener(getDefaultCommandListener());
            if (dummyBroadcast != null) {
                try {
                    MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, getJSONHelloCommand(), false);
                    MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, getPipeHelloCommand(), false);
                } catch (InstantiationException e) {
                }

            }
            sendEmptyMessageDelayed(SEND_HELLO, SEND_HELLO_INTERVAL);
        }
    };

    /**
     * A normalised view of one parsed command. Command and CustomerID are required, and a missing
     * one throws JSONException. Missing optional fields default to null for DeviceID and URI, 0
     * for Position and KeyCode, and -1 for RandomNum and PlayStatus.
     */
    @SuppressWarnings("unused")
    private static class MseMessage {
        private enum Command {HELLO, DISCOVER, PUSHCONTENT, PULLCONTENT, REMOTEKEY, BYEBYE, NOTIFICATION;}

        private enum Protocol {PIPE, JSON2;}

        private Command mCommand;
        private String mCustomerId;
        private String mType;
        private String mDeviceId;
        private String mDeviceName;
        private String mUri;
        private int mPosition;
        private int mKeyCode;
        private int mCommandId;
        private PlayStatus mStatus;
        private Protocol mProtocol;

        protected MseMessage(JSONObject mseStringCommand) throws JSONException {
            try {
                // Locale.ROOT keeps case mapping independent of the device locale. Under a Turkish
                // locale, "Discover" would upper-case to a dotted İ and miss the DISCOVER
                // constant. Any unknown name is rethrown as JSONException.
                mCommand = Command.valueOf(mseStringCommand.getString("Command").toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                throw new JSONException("Command cannot be parsed to emun");
            }
            mCustomerId = mseStringCommand.getString("CustomerID");
            mType = mseStringCommand.optString("Type");
            mDeviceId = mseStringCommand.optString("DeviceID", null);
            mDeviceName = mseStringCommand.optString("DeviceName");
            mUri = mseStringCommand.optString("URI", null);
            // optInt also converts numeric strings, so pipe values such as "120" arrive as 120.
            // Non-numeric text falls back to the default.
            mPosition = mseStringCommand.optInt("Position");
            mKeyCode = mseStringCommand.optInt("KeyCode");
            mCommandId = mseStringCommand.optInt("RandomNum", -1);
            mStatus = PlayStatus.parse(mseStringCommand.optInt("PlayStatus", -1));
            // Only an exact "2.0" selects JSON2. The DISCOVER handler replies in this format.
            mProtocol = mseStringCommand.optString("ProtocolVersion").equals("2.0") ? Protocol.JSON2 : Protocol.PIPE;
        }

        private Command getCommand() {
            return mCommand;
        }

        private PlayStatus getStatus() {
            return mStatus;
        }

        private String getCustomerId() {
            return mCustomerId;
        }

        private String getDeviceId() {
            return mDeviceId;
        }

        private String getDeviceName() {
            return mDeviceName;
        }

        private String getUri() {
            return mUri;
        }

        private int getPosition() {
            return mPosition;
        }

        private int getKeyCode() {
            return mKeyCode;
        }

        private int getCommandId() {
            return mCommandId;
        }

        private Protocol getProtocol() {
            return mProtocol;
        }

        private String getType() {
            return mType;
        }

    }

    /**
     * Extends Throwable directly, so catch (Exception) blocks do not catch it. It must be caught
     * by name, as onCommandReceived does.
     */
    private static class PipeParseException extends Throwable {
        private static final long serialVersionUID = 1L;

        public PipeParseException(String msg) {
            super(msg);
        }

    }

    /**
     * Acts only for MSCSHttpCommunicator and ignores every other transport class. Its devices are
     * cleared at once, and the transport is released and recreated on the UI thread. mContext must
     * be an Activity, or the cast throws ClassCastException.
     */
    public void reInstantiate(final Class<? extends AbsMSECommunicator> transportClass) {
        if (transportClass.equals(MSCSHttpCommunicator.class)) {
            clearAllDevices(transportClass);
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    MSCSHttpCommunicator.release();
                    try {
                        MSCSHttpCommunicator.instantiate(mContext, mCertRes, false);
                    } catch (InstantiationException e) {
                        ItvLog.w(TAG, "MSCSHttpCommunicator failed to re-instantiate: " + e.toString());
                    }
                }
            });
        }
    }

    /**
     * Flow for each payload: parse, build MseMessage, filter own and foreign-customer messages,
     * resolve the sender, then act on the command. The returned string is the reply to send back.
     * Null means no reply.
     */
    private OnCommandReceivedListener defaultOnCommandReceivedListener = new OnCommandReceivedListener() {

        @Override
        public String onCommandReceived(InetAddress senderAddress, String payload, Class<? extends AbsMSECommunicator> transportClass) {
            try {
                // A null payload signals a receive failure on that transport, and every device
                // reached through it is dropped.
                if (payload == null) { //indicator of some error when receiving the command request
                    clearAllDevices(transportClass);
                    return null;
                }

                JSONObject jsonCommand = parseCommand(payload);
                MseMessage mseMessage = new MseMessage(jsonCommand);

                // A message is discarded as the device's own only when both addresses are known
                // and equal. Otherwise its CustomerID must equal ours.
                if (!(senderAddress != null && deviceAddress != null && senderAddress.equals(deviceAddress))) { //listen to OTHER devices
                    if (!mseMessage.getCustomerId().equals(customerId)) { //ignore commands with wrong customer ID
                        return null;
                    }
                } else {
                    return null; //ignore our own messages
                }

                // The sender is resolved in this order: by DeviceID, then by sender address, and
                // finally by a new placeholder device identified by the address. The placeholder
                // is never added to the list.
                ItvScreenDevice device = getDeviceWithId(mseMessage.getDeviceId());
                if (device == null && senderAddress != null) {
                    device = getDeviceWithAddress(senderAddress);
                }

                if (device == null) {
                    device = new ItvDummyDevice();
                    if (senderAddress != null)
                        device.setIdentifier(senderAddress);
                }

                // deviceObj is the sender's identity for hash lookups: the DeviceID string when
                // present, otherwise the sender address.
                Object deviceObj = mseMessage.getDeviceId();
                if (deviceObj == null) deviceObj = senderAddress;

                ItvLog.d(TAG, "Received " + mseMessage.getCommand().name() +
                        " from " + deviceObj.toString());

                switch (mseMessage.getCommand()) {
                    // Builds a device of the announced type with deviceObj as its identifier and
                    // the receiving transport as its communicator, then passes it through add,
                    // which also resets its expiry timer. An unknown type is only logged.
                    case HELLO:
                        if (deviceObj != null) {
                            try {
                                ItvScreenDevice newDevice = ItvScreenType.findByType(mseMessage.getType()).
                                        instantiate(deviceObj, mseMessage.getDeviceName(), transportClass);
                                newDevice.setAddress(senderAddress);
                                if (add(newDevice)) {
                                    ItvLog.d(TAG, "New device added. Device count: " + itvScreenList.size());
                                }
                            } catch (UnknownScreenTypeException e) {
                                ItvLog.w(TAG, e.toString());
                            }
                        }
                        break;
                    // Answers the sender directly, not by broadcast, in the same format as the
                    // request.
                    case DISCOVER:
                        try {
                            switch (mseMessage.getProtocol()) {
                                case JSON2:
                                    MultiScreenCommunicator.getInstance().sendCommand(device, getJSONHelloCommand(), false);
                                    break;
                                case PIPE:
                                    MultiScreenCommunicator.getInstance().sendCommand(device, getPipeHelloCommand(), false);
                                default:
                                    break;
                            }
                        } catch (InstantiationException e) {
                        }
                        break;
                    // Content is handed to the player only when a player is set and the sender's
                    // identity is already in the list. The ack always reports true, whatever the
                    // push outcome.
                    case PUSHCONTENT:
                        boolean pushSuccessful = false;
                        if (playerCommunicator != null && findItvScreenWithHash(deviceObj.hashCode()) != -1) {
                            ItvScreenDevice capsDevice = null;
                            if (findItvScreenWithHash(deviceObj.hashCode()) != -1)
                                capsDevice = itvScreenList.get(findItvScreenWithHash(deviceObj.hashCode()));
                            ItvLog.d(TAG, String.valueOf(playerCommunicator));
                            ItvLog.d(TAG, String.valueOf(capsDevice));
                            ItvLog.d(TAG, String.valueOf(mseMessage.getUri()));
                            ItvLog.d(TAG, String.valueOf(mseMessage.getPosition()));
                            try {
                                pushSuccessful =
                                        playerCommunicator.pushContent(capsDevice, mseMessage.mCommandId, mseMessage.getUri(), Integer.valueOf(mseMessage.getPosition()));
                            } catch (InstantiationException e) {
                                ItvLog.w(TAG, e.toString());
                            }
                            ItvLog.d(TAG, "Content is playable" + pushSuccessful);
                        } else {
                            ItvLog.w(TAG, "PlayerCommunicator not set");
                        }
                        return getAckMessage(mseMessage.getCommandId(), true);
                    // Requests from unknown senders, which resolve to the DUMMY placeholder, get
                    // no reply. A missing playable sends NO_CONTENT. A trailer gets neither a push
                    // nor a status, only the ack. Replies reuse the requester's RandomNum.
                    case PULLCONTENT:
                        if (device.getType() != ItvScreenType.DUMMY) {
                            ItvLog.d(TAG, "PullContent received from " + device);
                            Playable pullblePlayable = null;

                            if (playerCommunicator != null) {
                                try {
                                    pullblePlayable = playerCommunicator.pullContent();
                                } catch (InstantiationException e) {
                                    ItvLog.w(TAG, e.toString());
                                }

                                if (pullblePlayable != null) {
                                    if (pullblePlayable.getType() != ItvObjectType.TRAILER) {
                                        sendPushCommand(device, pullblePlayable.getUri(),
                                                pullblePlayable.getPosition(), Integer.valueOf(mseMessage.getCommandId()));
                                    }
                                } else { //notify the players have stopped
                                    sendStatusUpdate(device, PlayStatus.NO_CONTENT.getValue(), mseMessage.getCommandId());
                                }
                            }
                            return getAckMessage(mseMessage.getCommandId(), true);
                        } else {
                            return null;
                        }
                    case REMOTEKEY:
                        if (remoteEmulator != null) {
                            // The raw key code is mapped through getByKeyCode before it reaches
                            // the emulator.
                            remoteEmulator.emulateKey(ItvScreenRemoteKey.getByKeyCode(mseMessage.getKeyCode()));
                        }
                        break;
                    case BYEBYE:
                        // The pending expiry is cancelled first, then the device is removed at
                        // once, so the later timer cannot fire for it.
                        if (removeItvScreenDevice != null) {
                            removeItvScreenDevice.removeMessages(deviceObj.hashCode());
                        }
                        removeDeviceWithHash(deviceObj.hashCode());
                        break;
                    case NOTIFICATION:
                        // Forwards the peer's play status together with the command id it refers
                        // to.
                        if (playerCommunicator != null) {
                            playerCommunicator.onNotificationReceived(device, mseMessage.getCommandId(), mseMessage.getStatus());
                        }
                    default:
                        break;
                }
            } catch (PipeParseException e1) {
                ItvLog.w(TAG, e1.toString());
            } catch (JSONException e2) {
                ItvLog.w(TAG, e2.toString());
            } catch (IndexOutOfBoundsException e3) {
                //ignored
            }
            // Only PUSHCONTENT and PULLCONTENT return acks. Every other path, including parse
            // failures, returns null.
            return null;
        }

        @Override
        public void onResponseReceived(InetAddress senderAddress, String payload) {
        }
    };

    /**
     * Sends ByeBye in both formats while the broadcast target still exists, then stops both
     * handler loops, releases both transports and clears the singleton. Static address and
     * announcement fields survive and are reused by the next instance.
     */
    public static void release() {
        if (mInstance != null) {
            if (dummyBroadcast != null) {
                try {
                    MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, mInstance.getPipeByeMessage(), false);
                    MultiScreenCommunicator.getInstance().sendCommand(dummyBroadcast, mInstance.getJSONByeMessage(), false);
                } catch (InstantiationException e) {
                }
            }

            mInstance.sendCommands = null;
            mInstance.removeItvScreenDevice.removeCallbacksAndMessages(null);
            // add and BYEBYE check this field for null, so after release they skip timer handling
            // instead of failing.
            mInstance.removeItvScreenDevice = null;
            mInstance.sendHello.removeCallbacksAndMessages(null);
            mInstance.sendHello = null;
            MultiScreenCommunicator.release();
            MSCSHttpCommunicator.release();
            mInstance = null;
        }
    }

    /**
     * Builds a pipe-format PushContent that parseCommand maps to URI, Position and RandomNum.
     * Example: customerId "42", uri "u" and position 120 give "MSE_cmd_PushContent|42|u|120|<id>".
     */
    public String getNfcPushCommand(String contentUri, int position) {
        return "MSE_cmd_PushContent|" + customerId + "|" + contentUri + "|" + position + "|" + getRandomCommandId();
    }

    /**
     * id is hashed to find a listed device, and command is then fed to the normal listener as if
     * it had arrived from that device's address and transport. An unknown id gives -1, getStb
     * throws, and the failure is logged.
     */
    public void nfcCommandReceived(String id, String command) {
        try {
            ItvScreenDevice nfcDevice = getStb(findItvScreenWithHash(id.hashCode()));
            defaultOnCommandReceivedListener.onCommandReceived(nfcDevice.getAddress(), command, nfcDevice.getCommunicator().getClass());
        } catch (Exception e) {
            ItvLog.w(TAG, "NFC failed: " + e.toString());
        }
    }

    /**
     * Sends each queued Command through the recipient's own communicator. Commands missing a
     * recipient or body are skipped. The message what is the command id, so removeMessages can
     * withdraw a send that has not run yet.
     */
    private Handler sendCommands = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Command command = (Command) msg.obj;
            if (command != null) {
                try {
                    if (command.getRecipient() != null && command.getBody() != null) {
                        command.getRecipient().getCommunicator().sendCommand(command.getRecipient(), command.getBody(), false);
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    };

    /**
     * parseCommand compares the first pipe field against msg. Only HELLO_CMD, PUSH_CMD, PULL_CMD,
     * REMOTE_KEY_CMD, DISCOVER_CMD and BYE_MSG have branches there.
     */
    private static enum MseHeader {
        HELLO_CMD("MSE_cmd_Hello"), DISCOVER_CMD("MSE_cmd_Discover"), PUSH_CMD("MSE_cmd_PushContent"), PULL_CMD(
                "MSE_cmd_PullContent"), STOP_CMD("MSE_cmd_StopPlayback"), ACK_MSG("MSE_cmd_Notification"), BYE_MSG(
                "MSE_cmd_ByeBye"), UNKNOWN_MSG(""), REMOTE_KEY_CMD("MSE_cmd_RemoteKey");

        private String msg;

        private MseHeader(String msg) {
            this.msg = msg;
        }
    }
}
