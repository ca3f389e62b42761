package stubs.edge;

import static stubs.edge.EdgeContent.o;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the operator's Edge middleware server, which can't be had: the server the app
 * logs in to, browses and rents from. It is data-driven (stubs/data/edge.json) and does the real
 * work with no canned answers: it checks accounts and passwords, keeps sessions in a JSESSIONID
 * cookie, registers devices up to each customer's limit, keeps rentals, bookmarks and tracking
 * stats, and computes EPG pages, search results and recommendations against the current time
 * (EdgeContent). Billing answers unpaid: a priced purchase is refused unless a test calls
 * setPaying(true). Listens on 127.0.0.1 with a port chosen at start, and on 127.0.0.1:80 for the
 * promo list when that port can be bound.
 */
public class EdgeServer {

    private static final String SERVICE = "/xtv-ws-client";
    private static final String THEME = "/download/theme/";
    private static final String THEME_FILE = "/Android/Android_Theme.zip";
    private static final String COOKIE = "JSESSIONID";

    private final JSONObject mData;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Edge stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer mServer;
    private HttpServer mPromo;
    private final EdgeContent mContent;
    private final byte[] mBranding;
    private final Map<String, Session> mSessions = new HashMap<String, Session>();
    private final Map<String, Map<Integer, Long>> mRentals = new HashMap<String, Map<Integer, Long>>();
    private final Map<String, Map<Integer, Integer>> mBookmarks = new HashMap<String, Map<Integer, Integer>>();
    private final List<JSONObject> mStats = new ArrayList<JSONObject>();
    private final List<String> mSearches = new ArrayList<String>();
    private final List<String> mRequests = new ArrayList<String>();
    private final List<String> mAnswers = new ArrayList<String>();
    private String mRemoteScheduler;
    private JSONObject mAnalytics;
    private String mMscs;
    private Function<String, String> mMscsTokens;
    private boolean mPaying;

    /** An account of a customer that has logged in. */
    final class Session {
        final JSONObject customer;
        final JSONObject account;

        Session(JSONObject customer, JSONObject account) {
            this.customer = customer;
            this.account = account;
        }

        long rentedUntil(int assetId) {
            Long until = table(mRentals, account.optString("accountId")).get(assetId);
            return until == null ? 0 : until;
        }

        int bookmark(int assetId) {
            Integer position = table(mBookmarks, account.optString("accountId")).get(assetId);
            return position == null ? 0 : position;
        }

        Set<Integer> watched() {
            Set<Integer> ids = new HashSet<Integer>(table(mRentals, account.optString("accountId")).keySet());
            ids.addAll(table(mBookmarks, account.optString("accountId")).keySet());
            return ids;
        }
    }

    private EdgeServer() throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/edge.json").toPath()), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mContent = new EdgeContent(mData, url());
        mBranding = branding();
    }

    public static EdgeServer start() throws IOException {
        EdgeServer server;
        try {
            server = new EdgeServer();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server.mServer.start();
        try {
            server.mPromo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
            server.mPromo.setExecutor(server.mExecutor);
            server.mPromo.createContext("/promoted/promoted.json", server::handle);
            server.mPromo.start();
        } catch (IOException e) {
            server.mPromo = null;
        }
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        if (mPromo != null) {
            mPromo.stop(0);
        }
        mExecutor.shutdownNow();
    }

    /** The catalogue, for EdgeProgrammes. */
    EdgeContent content() {
        return mContent;
    }

    /** The remote scheduler's endPoint (ending in "/") handed out in the follow-up data. */
    public synchronized void setRemoteScheduler(String endPoint) {
        mRemoteScheduler = endPoint;
    }

    /** The followUp.analytics object handed out (the analytics server's); without it the follow-up data has no analytics. */
    public synchronized void setAnalytics(JSONObject analytics) {
        mAnalytics = analytics;
    }

    /** The multiscreen relay address (ending in "/") that the token endpoint hands out. */
    public synchronized void setMscs(String address) {
        setMscs(address, customerId -> UUID.randomUUID().toString());
    }

    /** As setMscs(address), with tokens issued for a customer id by the relay itself. */
    public synchronized void setMscs(String address, Function<String, String> tokens) {
        mMscs = address;
        mMscsTokens = tokens;
    }

    /** The billing stand-in: until a test turns this on, priced purchases are refused. */
    public synchronized void setPaying(boolean paying) {
        mPaying = paying;
    }

    /** Invalidates every session, so the next request of each client gets a 403 and logs in again. */
    public synchronized void expireSession() {
        mSessions.clear();
    }

    /** The paths of the requests received so far, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<String>(mRequests);
    }

    /** The requests answered so far, in order, each as "<path> <status>". */
    public synchronized List<String> answers() {
        return new ArrayList<String>(mAnswers);
    }

    public synchronized List<JSONObject> stats() {
        return new ArrayList<JSONObject>(mStats);
    }

    /** The search pages asked for, each as "<search path> <searchText> page <n>". */
    public synchronized List<String> searches() {
        return new ArrayList<String>(mSearches);
    }

    public synchronized Map<Integer, Integer> bookmarks(String accountId) {
        return new HashMap<Integer, Integer>(table(mBookmarks, accountId));
    }

    /** Ids of the assets the account has rented and can still watch. */
    public synchronized Set<Integer> purchases(String accountId) {
        Set<Integer> ids = new HashSet<Integer>();
        for (Map.Entry<Integer, Long> rental : table(mRentals, accountId).entrySet()) {
            if (rental.getValue() > System.currentTimeMillis()) {
                ids.add(rental.getKey());
            }
        }
        return ids;
    }

    /** MAC addresses registered for the customer. */
    public synchronized List<String> devices(String customerId) {
        List<String> macs = new ArrayList<String>();
        for (JSONObject customer : list(mData, "customers")) {
            if (customer.optString("customerId").equals(customerId)) {
                for (JSONObject device : list(customer, "devices")) {
                    macs.add(device.optString("MACAddress"));
                }
            }
        }
        return macs;
    }

    private static <V> Map<Integer, V> table(Map<String, Map<Integer, V>> tables, String accountId) {
        return tables.computeIfAbsent(accountId, id -> new HashMap<Integer, V>());
    }

    private static List<JSONObject> list(JSONObject json, String key) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optJSONObject(i));
        }
        return items;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            mRequests.add(path);
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String playlist;
            if (path.startsWith(SERVICE)) {
                service(exchange, path.substring(SERVICE.length()), query, body);
            } else if (path.equals("/promoted/promoted.json")) {
                JSONArray promos = new JSONArray();
                for (JSONObject promo : list(mData, "promos")) {
                    promos.put(o("uri", url() + SERVICE + promo.getString("image"), "duration", promo.getInt("duration")));
                }
                json(exchange, 200, o("contents", o("content", promos)));
            } else if (path.equals("/dataservices/servlet/clientQuery") && "GetBootParameters".equals(query.get("action"))
                    && String.valueOf(query.get("StbModel")).matches("AndroidTablet|AndroidPhone")) {
                send(exchange, 200, "text/plain", "\"" + mData.getJSONObject("settings").getString("bootParameters") + "\"");
            } else if (path.startsWith("/hls/") && (playlist = mContent.playlist(path)) != null) {
                send(exchange, 200, "application/vnd.apple.mpegurl", playlist);
            } else {
                json(exchange, 404, new JSONObject());
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
        mAnswers.add(exchange.getRequestURI().getRawPath() + " " + exchange.getResponseCode());
    }

    private void service(HttpExchange exchange, String path, Map<String, String> query, String body) throws Exception {
        if (path.equals("/api/login/auth")) {
            auth(exchange, form(body));
            return;
        }
        if (path.startsWith("/images/")) {
            int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : 96;
            int height = query.containsKey("height") ? Integer.parseInt(query.get("height")) : 96;
            byte[] png = EdgeContent.png(Math.max(1, Math.min(width, 1024)), Math.max(1, Math.min(height, 1024)), path.hashCode() & 0xFFFFFF);
            send(exchange, 200, "image/png", png);
            return;
        }
        if (path.startsWith(THEME) && regions().contains(path.substring(THEME.length()).split("/")[0])) {
            if (path.endsWith(THEME_FILE)) {
                send(exchange, 200, "application/zip", mBranding);
                return;
            } else if (path.endsWith(THEME_FILE + ".md5")) {
                byte[] digest = MessageDigest.getInstance("MD5").digest(mBranding);
                send(exchange, 200, "text/plain", String.format("%032x", new BigInteger(1, digest)));
                return;
            }
        }
        Session session = session(exchange);
        if (session == null) {
            json(exchange, 403, new JSONObject());
            return;
        }
        if (path.equals("/api/login/follow") || path.equals("/api/user/device/subscribe")) {
            device(exchange, session, path.endsWith("subscribe"), new JSONObject(body).getJSONObject("device"));
        } else if (path.equals("/api/login/token")) {
            json(exchange, mMscs == null ? 404 : 200, mMscs == null ? new JSONObject() : o("followUp", o("multiscreenData",
                    o("multiScreenAddress", mMscs, "token", mMscsTokens.apply(session.customer.getString("customerId"))))));
        } else if (path.equals("/resources/keepAlive.html")) {
            send(exchange, 200, "text/html", "<html><body>alive</body></html>");
        } else if (path.equals("/api/content/list")) {
            JSONArray roots = new JSONArray();
            if (features(session.customer).contains("VOD Catalog")) {
                roots.put(o("contentType", "VOD", "title", "On Demand", "uri", EdgeContent.CONTENT + "/vod",
                        "children", EdgeContent.CONTENT + "/vod/children", "search", EdgeContent.CONTENT + "/search/vod"));
            }
            if (features(session.customer).contains("EPG")) {
                roots.put(o("contentType", "LIVE_TV", "title", "Live TV", "uri", EdgeContent.CONTENT + "/livetv",
                        "children", EdgeContent.CONTENT + "/channels", "search", EdgeContent.CONTENT + "/search/epg"));
            }
            json(exchange, 200, o("contents", o("content", roots)));
        } else if (path.startsWith("/api/userdata/customerByMac/")) {
            if (owner(path.substring("/api/userdata/customerByMac/".length())) != session.customer) {
                json(exchange, 404, new JSONObject());
                return;
            }
            JSONArray accounts = new JSONArray();
            for (JSONObject account : list(session.customer, "accounts")) {
                accounts.put(o("login", account.getString("login"), "accountId", account.getString("accountId"),
                        "password", account.getString("password"), "pin", account.getString("pin")));
            }
            json(exchange, 200, o("customerInfo", o("customerId", session.customer.getString("customerId"),
                    "primaryAccountId", session.customer.getString("primaryAccountId"), "accountList", o("account", accounts))));
        } else if (path.matches("/api/user/bookmark/\\d+/\\d+")) {
            String[] parts = path.split("/");
            boolean known = mContent.assetData(Integer.parseInt(parts[4])) != null;
            if (known) {
                table(mBookmarks, session.account.getString("accountId")).put(Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
            }
            json(exchange, known ? 200 : 404, new JSONObject());
        } else if (path.equals("/api/user/stats/ins")) {
            mStats.add(new JSONObject(body));
            json(exchange, 200, new JSONObject());
        } else if (path.equals("/api/content/purchase")) {
            purchase(exchange, session, new JSONObject(body).getJSONObject("purchase").getString("contentUri"));
        } else {
            if (path.startsWith(EdgeContent.CONTENT + "/search/")) {
                mSearches.add(path + " " + query.get("searchText") + " page " + query.get("page"));
            }
            JSONObject content = mContent.get(path, query, session);
            json(exchange, content == null ? 404 : 200, content == null ? new JSONObject() : content);
        }
    }

    /** Follow answers for a device the customer has registered; subscribe registers one up to the device limit. */
    private void device(HttpExchange exchange, Session session, boolean subscribe, JSONObject device) throws IOException, JSONException {
        String mac = device.optString("MACAddress");
        JSONObject owner = owner(mac);
        List<JSONObject> devices = list(session.customer, "devices");
        if (owner != null && owner != session.customer) {
            minervaError(exchange, subscribe ? 412 : 403, "0002-1103", "Device is subscribed to another customer",
                    registration(owner, mac).getString("deviceId"));
        } else if (!subscribe) {
            json(exchange, owner == null ? 412 : 200, owner == null ? new JSONObject() : followUp(session, device, registration(owner, mac)));
        } else if (owner == null && devices.size() >= session.customer.getInt("deviceLimit")) {
            minervaError(exchange, 412, "0002-1108", "Maximum number of devices reached", null);
        } else {
            if (owner == null) {
                session.customer.getJSONArray("devices").put(o("MACAddress", mac,
                        "deviceId", session.customer.getString("customerId") + "-D" + (devices.size() + 1),
                        "deviceName", device.optString("deviceName"), "deviceType", device.optString("deviceType")));
            }
            json(exchange, 200, new JSONObject());
        }
    }

    private void auth(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        String login = String.valueOf(form.get("accountId"));
        for (JSONObject customer : list(mData, "customers")) {
            for (JSONObject account : list(customer, "accounts")) {
                if ((login.equals(account.getString("accountId")) || login.equals(account.getString("login")))
                        && account.getString("password").equals(form.get("password"))) {
                    String id = UUID.randomUUID().toString();
                    mSessions.put(id, new Session(customer, account));
                    exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                    json(exchange, 200, o("accountId", account.getString("accountId")));
                    return;
                }
            }
        }
        json(exchange, 401, new JSONObject());
    }

    private JSONObject followUp(Session session, JSONObject device, JSONObject registered) throws JSONException {
        JSONObject settings = mData.getJSONObject("settings");
        JSONObject customer = session.customer;
        JSONArray packages = new JSONArray();
        for (JSONObject servicePackage : list(mData, "packages")) {
            JSONArray features = new JSONArray();
            JSONArray names = servicePackage.getJSONArray("features");
            for (int i = 0; i < names.length(); i++) {
                features.put(o("name", names.getString(i)));
            }
            packages.put(o("name", servicePackage.getString("name"), "features", o("feature", features)));
        }
        JSONObject followUp = o("serverversion", settings.getString("serverversion"),
                "device", o("customerId", customer.getString("customerId"), "deviceId", registered.getString("deviceId"),
                        "IPAddress", device.optString("IPAddress"), "uuid", device.optString("uuid"),
                        "MACAddress", registered.getString("MACAddress"), "clientCasId", device.optString("clientCasId")),
                "localization", o("currencyCharCode", settings.getString("currency")),
                "userData", o("accountId", session.account.getString("accountId"), "hasVOD", features(customer).contains("VOD Catalog"),
                        "parentalData", customer.getJSONObject("parentalData"),
                        "parentalControlDefault", customer.optBoolean("parentalControlDefault"),
                        "localizationId", customer.getString("region"), "pin", session.account.getString("pin"),
                        "requiresPin", customer.optBoolean("requiresPin", true)),
                "theme", o("themeURI", THEME + customer.getString("region") + THEME_FILE, "themeVersion", settings.getString("themeVersion")),
                "multiscreenData", o("multiscreenFlag", mMscs != null),
                "servicePackages", o("activePackage", customer.getString("package"), "packages", o("package", packages)),
                "deviceRecordData", o("playTime", 0, "counter", 0, "timeInterval", settings.getInt("trackingInterval")),
                "recommendations", o("vodRecommendationsPath", "/api/reco/vod/all", "timeThreshold", settings.getInt("recoTimeThreshold")));
        if (mRemoteScheduler != null) {
            followUp.put("mobileRs", o("endPoint", mRemoteScheduler, "userName", session.account.optString("userName")));
        }
        if (mAnalytics != null) {
            followUp.put("analytics", mAnalytics);
        }
        return o("followUp", followUp);
    }

    /** Rents the asset for its rent period; a priced one only while billing is paying. */
    private void purchase(HttpExchange exchange, Session session, String uri) throws IOException, JSONException {
        String prefix = EdgeContent.CONTENT + "/asset/";
        String id = uri.startsWith(prefix) ? uri.substring(prefix.length()) : "";
        JSONObject asset = id.matches("\\d+") ? mContent.assetData(Integer.parseInt(id)) : null;
        if (asset == null) {
            json(exchange, 404, new JSONObject());
        } else if (session.rentedUntil(asset.getInt("id")) > System.currentTimeMillis()) {
            json(exchange, 200, o("errorMessage", o("message", "ContentItem already purchased")));
        } else if (asset.optDouble("price", 0) > 0 && !mPaying) {
            json(exchange, 200, o("errorMessage", o("message", "Payment required")));
        } else {
            long days = asset.optInt("rentDays", 1);
            table(mRentals, session.account.getString("accountId")).put(asset.getInt("id"), System.currentTimeMillis() + days * 24 * 3600 * 1000L);
            json(exchange, 200, o("purchase", o("contentUri", uri, "price", asset.optDouble("price", 0), "rentTime", days)));
        }
    }

    private Session session(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith(COOKIE + "=") && mSessions.containsKey(cookie.trim().substring(COOKIE.length() + 1))) {
                    return mSessions.get(cookie.trim().substring(COOKIE.length() + 1));
                }
            }
        }
        return null;
    }

    /** The customer that has registered the MAC address, or null. */
    private JSONObject owner(String mac) {
        for (JSONObject customer : list(mData, "customers")) {
            if (registration(customer, mac) != null) {
                return customer;
            }
        }
        return null;
    }

    private static JSONObject registration(JSONObject customer, String mac) {
        for (JSONObject device : list(customer, "devices")) {
            if (device.optString("MACAddress").equalsIgnoreCase(mac)) {
                return device;
            }
        }
        return null;
    }

    private Set<String> features(JSONObject customer) {
        Set<String> features = new HashSet<String>();
        for (JSONObject servicePackage : list(mData, "packages")) {
            if (servicePackage.optString("name").equals(customer.optString("package"))) {
                JSONArray names = servicePackage.optJSONArray("features");
                for (int i = 0; i < names.length(); i++) {
                    features.add(names.optString(i));
                }
            }
        }
        return features;
    }

    private Set<String> regions() {
        Set<String> regions = new HashSet<String>();
        for (JSONObject customer : list(mData, "customers")) {
            regions.add(customer.optString("region"));
        }
        return regions;
    }

    /** The theme zip: branding.json (colours, logos, one entry per VOD category) and its images. */
    private byte[] branding() throws IOException, JSONException {
        JSONObject branding = mData.getJSONObject("branding");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            JSONArray categories = new JSONArray();
            for (JSONObject category : mContent.categories()) {
                String icon = "category_" + category.getInt("id") + ".png";
                categories.put(o("categoryId", String.valueOf(category.getInt("id")), "categoryBackground", category.getString("color"),
                        "categoryIcon", icon));
                entry(zip, icon, EdgeContent.png(64, 64, Integer.decode(category.getString("color"))));
            }
            JSONObject json = o("mainScreenTitle", branding.getString("mainScreenTitle"), "colorList", branding.getJSONObject("colorList"),
                    "loginLogo", "login_logo.png", "operatorLogo", "operator_logo.png", "mainScreenLogo", "main_screen_logo.png",
                    "categoryList", categories);
            entry(zip, "branding.json", json.toString().getBytes(StandardCharsets.UTF_8));
            entry(zip, "login_logo.png", EdgeContent.png(240, 80, 0x2A4D69));
            entry(zip, "operator_logo.png", EdgeContent.png(160, 48, 0xE0A030));
            entry(zip, "main_screen_logo.png", EdgeContent.png(320, 120, 0x2A4D69));
        }
        return bytes.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static void minervaError(HttpExchange exchange, int status, String code, String message, String additional)
            throws IOException, JSONException {
        json(exchange, status, o("MinervaError", o("code", code, "message", message, "name", "MinervaError", "additionalMessage", additional)));
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static void json(HttpExchange exchange, int status, JSONObject json) throws IOException {
        send(exchange, status, "application/json", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
