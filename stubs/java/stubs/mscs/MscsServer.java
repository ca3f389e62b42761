package stubs.mscs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the multi-screen relay server (MSCS) that MSCSHttpCommunicator talks to. It keeps
 * the registered devices per customer and relays each written payload into the read queue of its
 * receiver; a read is a long poll answered with an empty payloadList after 20 s. Tokens are the
 * ones handed out by issueToken. Listens on 127.0.0.1 with a port chosen at start.
 */
public class MscsServer {

    private static final long READ_WAIT_MS = 20000;

    private final HttpServer mServer;
    private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, Device> mDevices = new LinkedHashMap<String, Device>();

    private static class Device {
        String customerId;
        String name;
        String type;
        boolean registered = true;
        final Queue<JSONObject> queue = new ArrayDeque<JSONObject>();
    }

    private MscsServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "MSCS stand-in");
            t.setDaemon(true);
            return t;
        }));
        mServer.createContext("/", this::handle);
    }

    public static MscsServer start() throws IOException {
        MscsServer server = new MscsServer();
        server.mServer.start();
        return server;
    }

    /** Base URL for multiScreenAddress; the client appends "register/" etc. directly. */
    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public String issueToken(String customerId) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, customerId);
        return token;
    }

    public void stop() {
        synchronized (mDevices) {
            for (Device device : mDevices.values()) {
                synchronized (device) {
                    device.registered = false;
                    device.notifyAll();
                }
            }
            mDevices.clear();
        }
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            // The client sends a StringEntity without a charset, i.e. ISO-8859-1.
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.ISO_8859_1));
            String customerId = mTokens.get(request.optString("token"));
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (customerId == null) {
                status = 401;
            } else if (path.equals("/register/")) {
                status = register(customerId, request);
            } else if (path.equals("/list/")) {
                body = new JSONObject().put("deviceIDList", list(customerId, request.optString("deviceID"))).toString();
                status = 200;
            } else if (path.equals("/read/")) {
                JSONArray payloads = read(customerId, request.optString("deviceID"));
                status = payloads == null ? 404 : 200;
                if (payloads != null) {
                    body = new JSONObject().put("payloadList", payloads).toString();
                }
            } else if (path.equals("/write/")) {
                status = write(customerId, request);
            } else if (path.equals("/unregister/")) {
                status = unregister(customerId, request.optString("deviceID"));
            } else {
                status = 404;
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private int register(String customerId, JSONObject request) throws JSONException {
        if (!customerId.equals(request.optString("customerID"))) {
            return 403;
        }
        String deviceId = request.getString("deviceID");
        synchronized (mDevices) {
            // A device registering again keeps its queue and any read waiting on it.
            Device device = mDevices.get(deviceId);
            if (device == null) {
                device = new Device();
                mDevices.put(deviceId, device);
            }
            device.customerId = customerId;
            device.name = request.optString("deviceName");
            device.type = request.optString("deviceType");
            listChanged(customerId, deviceId);
        }
        return 200;
    }

    private JSONArray list(String customerId, String callerId) throws JSONException {
        JSONArray list = new JSONArray();
        synchronized (mDevices) {
            for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
                Device device = entry.getValue();
                if (device.customerId.equals(customerId) && !entry.getKey().equals(callerId)) {
                    list.put(new JSONObject().put("deviceID", entry.getKey())
                            .put("deviceType", device.type).put("deviceName", device.name));
                }
            }
        }
        return list;
    }

    /** Null when the device is not registered (answered 404, which makes the client re-register). */
    private JSONArray read(String customerId, String deviceId) {
        Device device;
        synchronized (mDevices) {
            device = mDevices.get(deviceId);
        }
        if (device == null || !device.customerId.equals(customerId)) {
            return null;
        }
        JSONArray payloads = new JSONArray();
        synchronized (device) {
            long end = System.currentTimeMillis() + READ_WAIT_MS;
            long left;
            while (device.queue.isEmpty() && device.registered
                    && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    device.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            while (!device.queue.isEmpty()) {
                payloads.put(device.queue.poll());
            }
        }
        return payloads;
    }

    private int write(String customerId, JSONObject request) throws JSONException {
        String payload = request.getString("payload");
        synchronized (mDevices) {
            Device sender = mDevices.get(request.optString("deviceID"));
            Device receiver = mDevices.get(request.optString("receiverDeviceID"));
            if (sender == null || receiver == null || !sender.customerId.equals(customerId)
                    || !receiver.customerId.equals(customerId)) {
                return 404;
            }
            enqueue(receiver, new JSONObject().put("code", 200).put("payload", payload));
        }
        return 200;
    }

    private int unregister(String customerId, String deviceId) throws JSONException {
        synchronized (mDevices) {
            Device device = mDevices.get(deviceId);
            if (device == null || !device.customerId.equals(customerId)) {
                return 404;
            }
            mDevices.remove(deviceId);
            unregistered(device);
            listChanged(customerId, deviceId);
        }
        return 200;
    }

    /** Code 350 tells the other devices of the customer to fetch the list again. */
    private void listChanged(String customerId, String changedId) throws JSONException {
        for (Map.Entry<String, Device> entry : mDevices.entrySet()) {
            if (entry.getValue().customerId.equals(customerId) && !entry.getKey().equals(changedId)) {
                enqueue(entry.getValue(), new JSONObject().put("code", 350));
            }
        }
    }

    private static void enqueue(Device device, JSONObject entry) {
        synchronized (device) {
            device.queue.offer(entry);
            device.notifyAll();
        }
    }

    private static void unregistered(Device device) {
        synchronized (device) {
            device.registered = false;
            device.notifyAll();
        }
    }
}
