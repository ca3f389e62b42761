package stubs.stb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.mscs.MscsServer;

/**
 * Stand-in for a set-top box, which can't be had here. It registers in the MSCS stand-in under a
 * customer and talks to it over HTTP as the app does, with the JSON (ProtocolVersion 2.0) MSE
 * messages: Discover gets a Hello, PushContent is taken as what it plays and answered with a
 * Notification, PullContent is answered with a PushContent of what it plays (or a NO_CONTENT
 * Notification), RemoteKey codes are recorded. On request it also takes the same messages as UDP
 * datagrams on port 7878 and answers to the sender's port 7878; run on its own (main) it answers
 * over UDP only.
 */
public class StbBox {

    private static final int MSE_PORT = 7878;
    private static final String NO_CONTENT = "5";

    private final String mBase;
    private final String mToken;
    private final String mCustomerId;
    private final String mDeviceId = "STB-" + UUID.randomUUID();
    private final String mName;
    private final List<Integer> mKeys = Collections.synchronizedList(new ArrayList<Integer>());
    private volatile String mPlayingUri;
    private volatile int mPlayingPosition;
    private volatile boolean mRunning = true;
    private DatagramSocket mUdp;

    private StbBox(MscsServer mscs, String customerId, String name) {
        mBase = mscs == null ? null : mscs.address();
        mToken = mscs == null ? null : mscs.issueToken(customerId);
        mCustomerId = customerId;
        mName = name;
    }

    public static StbBox start(MscsServer mscs, String customerId, String name) throws IOException, JSONException {
        StbBox box = new StbBox(mscs, customerId, name);
        if (box.post("register/", box.tokenBody().put("customerID", customerId)
                .put("deviceName", name).put("deviceType", "STB")) == null) {
            throw new IOException("MSCS register refused");
        }
        Thread reader = new Thread(box::readLoop, "STB stand-in MSCS read");
        reader.setDaemon(true);
        reader.start();
        return box;
    }

    /**
     * Runs a box of customer args[0] named args[1] on its own, over UDP only (to sit in a network
     * namespace of its own). Prints "ready" once it listens, then "playing URI" and "key CODE" for
     * what it is pushed and the keys it gets.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        StbBox box = new StbBox(null, args[0], args[1]);
        box.listenUdp(null);
        System.out.println("ready");
        String playing = null;
        for (int printed = 0; ; Thread.sleep(50)) {
            List<Integer> keys = box.keys();
            for (; printed < keys.size(); printed++) {
                System.out.println("key " + keys.get(printed));
            }
            if (box.playing() != null && !box.playing().equals(playing)) {
                System.out.println("playing " + (playing = box.playing()));
            }
        }
    }

    /**
     * Listens for MSE datagrams on bindAddr:7878 (all addresses when null); broadcasts only reach a wildcard bind. The port is
     * shared (SO_REUSEADDR) as the app's MulticastSocket shares it.
     */
    public void listenUdp(InetAddress bindAddr) throws IOException {
        mUdp = new DatagramSocket(null);
        mUdp.setReuseAddress(true);
        mUdp.bind(new InetSocketAddress(bindAddr, MSE_PORT));
        Thread listener = new Thread(this::udpLoop, "STB stand-in UDP");
        listener.setDaemon(true);
        listener.start();
    }

    public void stop() {
        mRunning = false;
        if (mUdp != null) {
            mUdp.close();
        }
        try {
            post("unregister/", tokenBody());
        } catch (IOException | JSONException e) {
            // the MSCS may already be gone
        }
    }

    public String deviceId() {
        return mDeviceId;
    }

    /** URI of the content it plays, null when it plays nothing. */
    public String playing() {
        return mPlayingUri;
    }

    /** Makes the box play uri from position (seconds), as if started on the box itself. */
    public void play(String uri, int position) {
        mPlayingPosition = position;
        mPlayingUri = uri;
    }

    /** KeyCode values (ItvScreenRemoteKey ordinals) of the RemoteKey messages received. */
    public List<Integer> keys() {
        return new ArrayList<Integer>(mKeys);
    }

    /** Returns the reply for an MSE message, or null when there is none. */
    private JSONObject answer(JSONObject message) throws JSONException {
        if (!mCustomerId.equals(message.optString("CustomerID"))) {
            return null;
        }
        String randomNum = message.optString("RandomNum", "-1");
        switch (message.optString("Command").toUpperCase()) {
            case "DISCOVER":
                return header("Hello").put("Type", "STB").put("DeviceName", mName);
            case "PUSHCONTENT":
                play(message.optString("URI", null), message.optInt("Position"));
                return header("Notification").put("PlayStatus", "0").put("RandomNum", randomNum);
            case "PULLCONTENT":
                String uri = mPlayingUri;
                if (uri == null) {
                    return header("Notification").put("PlayStatus", NO_CONTENT).put("RandomNum", randomNum);
                }
                return header("PushContent").put("URI", uri)
                        .put("Position", String.valueOf(mPlayingPosition)).put("RandomNum", randomNum);
            case "REMOTEKEY":
                mKeys.add(message.optInt("KeyCode"));
                return null;
            default:
                return null;
        }
    }

    private JSONObject header(String command) throws JSONException {
        return new JSONObject().put("Command", command).put("CustomerID", mCustomerId)
                .put("DeviceID", mDeviceId).put("ProtocolVersion", "2.0");
    }

    private void readLoop() {
        while (mRunning) {
            try {
                String response = post("read/", tokenBody());
                if (response == null) {
                    return;
                }
                JSONArray payloads = new JSONObject(response).getJSONArray("payloadList");
                for (int i = 0; i < payloads.length(); i++) {
                    JSONObject entry = payloads.getJSONObject(i);
                    if (entry.getInt("code") != 200) {
                        continue;
                    }
                    JSONObject message = new JSONObject(entry.getString("payload"));
                    JSONObject reply = answer(message);
                    String sender = message.optString("DeviceID", null);
                    if (reply != null && sender != null) {
                        post("write/", tokenBody().put("payload", reply.toString())
                                .put("receiverDeviceID", sender));
                    }
                }
            } catch (JSONException e) {
                // a malformed payload is skipped
            } catch (IOException e) {
                return; // the MSCS is gone
            }
        }
    }

    private void udpLoop() {
        byte[] buffer = new byte[1000];
        while (mRunning) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mUdp.receive(packet);
                JSONObject reply = answer(new JSONObject(new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), StandardCharsets.UTF_8)));
                if (reply != null) {
                    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
                    mUdp.send(new DatagramPacket(bytes, bytes.length, packet.getAddress(), MSE_PORT));
                }
            } catch (JSONException e) {
                // pipe messages and other datagrams are not answered
            } catch (IOException e) {
                return;
            }
        }
    }

    private JSONObject tokenBody() throws JSONException {
        return new JSONObject().put("token", mToken).put("deviceID", mDeviceId);
    }

    /** POSTs body to the MSCS endpoint; returns the answer body on 200, otherwise null. */
    private String post(String endpoint, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(mBase + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
        String response = null;
        if (connection.getResponseCode() == 200) {
            try (InputStream in = connection.getInputStream()) {
                response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        connection.disconnect();
        return response;
    }
}
