/*
 * Stand-in for the analytics server that AnalyticsManager talks to. getUUID and ingest answer the
 * server time in decimal seconds; ingest is refused (403) unless its chk header is the MD5 of the
 * key followed by its token header, and the events it carries are kept. followUpAnalytics() gives
 * the followUp.analytics object pointing the client here. A test may have the next ingest answered
 * 204 with no body. Listens on 127.0.0.1, port chosen at start.
 */
package stubs.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsServer {

    private static final String SERVICE = "/AnalyticsWS/eventApp/rest/processEvent/";

    private final HttpServer mServer;
    private final String mKey = UUID.randomUUID().toString();
    private final List<JSONObject> mEvents = new ArrayList<JSONObject>();
    private boolean mNextIngestBodiless;

    private AnalyticsServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext(SERVICE, this::handle);
    }

    public static AnalyticsServer start() throws IOException {
        AnalyticsServer server = new AnalyticsServer();
        server.mServer.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The followUp.analytics object: host, port, timeout (minutes), key and maxEvents. */
    public JSONObject followUpAnalytics() throws JSONException {
        return new JSONObject()
                .put("host", "127.0.0.1")
                .put("port", String.valueOf(mServer.getAddress().getPort()))
                .put("timeout", 1)
                .put("key", mKey)
                .put("maxEvents", 5);
    }

    /** Answers the next ingest, once its events are kept, with 204 No Content and no body. */
    public synchronized void answerNextIngestWithoutBody() {
        mNextIngestBodiless = true;
    }

    /** The events received so far, as the client sent them in eventHeader.event. */
    public synchronized List<JSONObject> events() {
        return new ArrayList<JSONObject>(mEvents);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        if (path.equals(SERVICE + "ingest")) {
            String token = exchange.getRequestHeaders().getFirst("token");
            String chk = exchange.getRequestHeaders().getFirst("chk");
            if (token == null || !token.matches("\\d+") || !md5Hex(mKey + token).equals(chk)) {
                status = 403;
            } else {
                try {
                    JSONArray events = new JSONObject(body).getJSONObject("eventHeader").getJSONArray("event");
                    for (int i = 0; i < events.length(); i++) {
                        mEvents.add(events.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    status = 400;
                }
            }
        } else if (!path.equals(SERVICE + "getUUID")) {
            status = 404;
        }
        if (status == 200 && path.equals(SERVICE + "ingest") && mNextIngestBodiless) {
            mNextIngestBodiless = false;
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        byte[] bytes = (status == 200 ? String.valueOf(System.currentTimeMillis() / 1000) : "error " + status)
                .getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
