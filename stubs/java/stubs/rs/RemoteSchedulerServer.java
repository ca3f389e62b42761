/*
 * Stand-in for the remote recording scheduler (RS) that RemoteSchedulerManager talks to. It logs in
 * the user of stubs/data/rs.json (JSESSIONID cookie; 401 on a wrong password, 413 once the session
 * has expired), lists the DVRs of that file and the channels of the Programmes, and keeps the record
 * schedules it is given. Tasks (occurrences not yet ended) and recordings (ended ones) are computed
 * from those schedules, the Programmes and the current time. A test may make it refuse logins, or
 * make it unreachable: it then closes each connection unanswered. Listens on 127.0.0.1, port chosen
 * at start.
 */
package stubs.rs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSchedulerServer {

    private static final String DATA = "stubs/data/rs.json";
    /** How far back and ahead a series schedule looks for its episodes. */
    private static final long SERIES_WINDOW_MS = 7 * 24 * 3600 * 1000L;

    private final HttpServer mServer;
    private final Programmes mProgrammes;
    private final JSONObject mData;
    private final Set<String> mSessions = new HashSet<String>();
    private final List<JSONObject> mSchedules = new ArrayList<JSONObject>();
    private final Set<String> mDisabledTasks = new HashSet<String>();
    private final Set<String> mDeletedRecordings = new HashSet<String>();
    private int mNextScheduleId = 1;
    private boolean mUnreachable;
    private boolean mRefusingLogins;

    private RemoteSchedulerServer(Programmes programmes) throws IOException, JSONException {
        mProgrammes = programmes;
        mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServer.createContext("/", this::handle);
    }

    public static RemoteSchedulerServer start(Programmes programmes) throws IOException, JSONException {
        RemoteSchedulerServer server = new RemoteSchedulerServer(programmes);
        server.mServer.start();
        return server;
    }

    /** The value for followUp.mobileRs.endPoint; service paths are appended to it. */
    public String endPoint() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** While set, each request's connection is closed unanswered, as when the network fails. */
    public synchronized void setUnreachable(boolean unreachable) {
        mUnreachable = unreachable;
    }

    /** While set, every Login is answered 401, as when the password was changed elsewhere. */
    public synchronized void refuseLogins(boolean refuse) {
        mRefusingLogins = refuse;
    }

    /** Ends every session, so the next call other than Login is answered 413. */
    public synchronized void expireSessions() {
        mSessions.clear();
    }

    /** The schedules not deleted, as the client sent them (recordSchedule) plus their "id". */
    public synchronized List<JSONObject> schedules() {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject schedule : mSchedules) {
            if (!schedule.has("deletedAt")) {
                result.add(schedule);
            }
        }
        return result;
    }

    /**
     * Keeps a schedule (a recordSchedule as CreateRecordSchedule takes it, also for a schedule made
     * on another of the user's devices) and returns its tasks, or null when it matches no programme.
     */
    public synchronized JSONArray addSchedule(JSONObject schedule) throws JSONException {
        schedule.put("id", String.valueOf(mNextScheduleId++));
        if (occurrences(schedule).isEmpty()) {
            return null;
        }
        mSchedules.add(schedule);
        JSONArray tasks = new JSONArray();
        for (JSONObject task : items(null, false)) {
            if (task.getString("recordScheduleID").equals(schedule.getString("id"))) {
                tasks.put(task);
            }
        }
        return tasks;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (mUnreachable) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("UserManager/Login")) {
                JSONObject user = new JSONObject(body).getJSONObject("user");
                if (!mRefusingLogins && user.optString("username").equals(mData.getJSONObject("user").getString("username"))
                        && user.optString("password").equals(mData.getString("password"))) {
                    String session = UUID.randomUUID().toString();
                    mSessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
                    answer.put("user", mData.getJSONObject("user"));
                } else {
                    status = 401;
                }
            } else if (!hasSession(exchange)) {
                status = 413;
            } else if (path.equals("UserManager/ListDVR")) {
                answer.put("stBs", new JSONObject().put("stb", mData.getJSONArray("stb")));
            } else if (path.equals("UserManager/ListChannels")) {
                answer.put("channels", new JSONObject().put("channel", channels()));
            } else if (path.equals("ScheduleManager/BrowseRecordTasks")) {
                answer.put("recordTasks", new JSONObject().put("recordTask", new JSONArray(items(query.get("deviceId"), false))));
            } else if (path.equals("ContentManager/BrowseRecordedAssets")) {
                answer.put("recordings", new JSONObject().put("recording", new JSONArray(items(query.get("deviceId"), true))));
            } else if (path.equals("ScheduleManager/CreateRecordSchedule")) {
                JSONArray tasks = addSchedule(new JSONObject(body).getJSONObject("recordSchedule"));
                if (tasks == null) {
                    status = 404;
                } else {
                    answer.put("recordTasks", new JSONObject().put("recordTask", tasks));
                }
            } else if (path.equals("ScheduleManager/DeleteRecordTask")) {
                JSONObject task = item(new JSONObject(body).getJSONObject("recordTask"), false);
                if (task == null) {
                    status = 404;
                } else if (task.getString("additionalStatusInfo").equals("SERIES_PROGRAM")) {
                    mDisabledTasks.add(task.getString("id"));
                } else {
                    schedule(task.getString("recordScheduleID")).put("deletedAt", System.currentTimeMillis());
                }
            } else if (path.equals("ScheduleManager/EnableRecordTask")) {
                JSONObject task = item(new JSONObject(body).getJSONObject("recordTask"), false);
                if (task == null) {
                    status = 404;
                } else {
                    mDisabledTasks.remove(task.getString("id"));
                }
            } else if (path.equals("ScheduleManager/DeleteRecordSchedule")) {
                JSONObject request = new JSONObject(body).getJSONObject("recordSchedule");
                JSONObject schedule = schedule(request.getString("id"));
                if (schedule == null || schedule.has("deletedAt")
                        || !schedule.optString("deviceId").equals(request.optString("deviceId"))) {
                    status = 404;
                } else {
                    schedule.put("deletedAt", System.currentTimeMillis());
                }
            } else if (path.equals("ContentManager/DeleteRecordedAsset")) {
                JSONObject recording = item(new JSONObject()
                        .put("id", query.get("objectId")).put("deviceId", query.get("deviceId")), true);
                if (recording == null) {
                    status = 404;
                } else {
                    mDeletedRecordings.add(recording.getString("id"));
                }
            } else {
                status = 404;
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean hasSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("JSESSIONID") && mSessions.contains(pair[1])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                String[] pair = parameter.split("=", 2);
                if (pair.length == 2) {
                    result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private JSONArray channels() throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject channel : mProgrammes.channels()) {
            result.put(new JSONObject()
                    .put("channelId", channel.getInt("id"))
                    .put("name", channel.getString("name"))
                    .put("channelNumber", channel.getInt("number"))
                    .put("channelType", "DIGITAL")
                    .put("isDVREnabled", true));
        }
        return result;
    }

    private JSONObject schedule(String id) throws JSONException {
        for (JSONObject schedule : mSchedules) {
            if (schedule.getString("id").equals(id)) {
                return schedule;
            }
        }
        return null;
    }

    /**
     * The programmes a schedule matches: a series one the episodes of its matchingId on its channel
     * within SERIES_WINDOW_MS of now, a single one the programme of its channel, name, start time
     * range and duration range.
     */
    private List<JSONObject> occurrences(JSONObject schedule) throws JSONException {
        String channelId = String.valueOf(schedule.getJSONObject("matchingChannelIds").getInt("id"));
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONObject matchingId = schedule.optJSONObject("matchingId");
        if (matchingId != null) {
            long now = System.currentTimeMillis();
            for (JSONObject programme : mProgrammes.between(channelId, now - SERIES_WINDOW_MS, now + SERIES_WINDOW_MS)) {
                if (matchingId.getString("id").equals(programme.optString("seriesId"))) {
                    result.add(programme);
                }
            }
        } else {
            JSONObject starts = schedule.getJSONObject("matchingStartDateTimeRanges");
            JSONObject durations = schedule.getJSONObject("matchingDurationRanges");
            String name = schedule.getJSONObject("matchingName").getString("name");
            long from = Instant.parse(starts.getString("start")).toEpochMilli();
            long to = Instant.parse(starts.getString("end")).toEpochMilli();
            for (JSONObject programme : mProgrammes.between(channelId, from, to + 1)) {
                long duration = programme.getLong("end") - programme.getLong("start");
                if (programme.getString("title").equals(name)
                        && duration >= durations.getLong("start") && duration <= durations.getLong("end")) {
                    result.add(programme);
                }
            }
        }
        return result;
    }

    /**
     * The tasks (occurrences not yet ended of the schedules not deleted) or the recordings
     * (occurrences ended, started before their schedule was deleted, neither disabled nor deleted)
     * of the schedules on a device; every device when deviceId is null.
     */
    private List<JSONObject> items(String deviceId, boolean recorded) throws JSONException {
        long now = System.currentTimeMillis();
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject schedule : mSchedules) {
            if (deviceId != null && !deviceId.equals(schedule.optString("deviceId"))) {
                continue;
            }
            for (JSONObject programme : occurrences(schedule)) {
                String id = schedule.getString("id") + "-" + programme.getString("id");
                long start = programme.getLong("start");
                long end = programme.getLong("end");
                // "+0000" rather than "Z": the client turns a "Z" into "+00:00", which the JDK's
                // SimpleDateFormat (pattern Z) does not parse.
                String start8601 = Instant.ofEpochMilli(start).truncatedTo(ChronoUnit.SECONDS).toString()
                        .replace("Z", "+0000");
                JSONObject item = new JSONObject()
                        .put("id", id)
                        .put("recordScheduleID", schedule.getString("id"))
                        .put("additionalStatusInfo", schedule.getString("additionalStatusInfo"))
                        .put("title", programme.getString("title"));
                if (!recorded && end > now && !schedule.has("deletedAt")) {
                    result.add(item
                            .put("taskChannelId", schedule.getJSONObject("matchingChannelIds").getInt("id"))
                            .put("taskStartDateTime", start8601)
                            .put("taskDuration", end - start)
                            .put("deviceId", schedule.optString("deviceId"))
                            .put("state", mDisabledTasks.contains(id) ? "IDLE.ATRISK"
                                    : start <= now ? "ACTIVE.RECORDING.FROMSTART.OK" : "IDLE.READY"));
                } else if (recorded && end <= now && start < schedule.optLong("deletedAt", Long.MAX_VALUE)
                        && !mDisabledTasks.contains(id) && !mDeletedRecordings.contains(id)) {
                    result.add(item
                            .put("scheduledChannelId", new JSONObject()
                                    .put("id", schedule.getJSONObject("matchingChannelIds").getInt("id")))
                            .put("startTime", start8601)
                            .put("recordedDuration", end - start)
                            .put("deviceID", schedule.optString("deviceId"))
                            .put("writeStatus", "DONE_FULL"));
                }
            }
        }
        return result;
    }

    /** The task or recording with the id of the request on the request's deviceId, or null. */
    private JSONObject item(JSONObject request, boolean recorded) throws JSONException {
        for (JSONObject item : items(request.optString("deviceId"), recorded)) {
            if (item.getString("id").equals(request.optString("id"))) {
                return item;
            }
        }
        return null;
    }
}
