package com.elvirel.android.atyaftv;

import org.json.JSONObject;

import stubs.edge.EdgeProgrammes;
import stubs.analytics.AnalyticsServer;
import stubs.edge.EdgeServer;
import stubs.mscs.MscsServer;
import stubs.rs.RemoteSchedulerServer;
import stubs.stb.StbBox;

/**
 * The replacement servers, started once for a test class (each class runs in its own JVM) and
 * wired to each other as the operator's would be.
 */
public final class Servers {

    /** The customer of the accounts john and anna in stubs/data/edge.json. */
    public static final String CUSTOMER = "C1001";

    private static EdgeServer edge;
    private static MscsServer mscs;
    private static StbBox stb;
    private static RemoteSchedulerServer rs;
    private static AnalyticsServer analytics;

    private Servers() {
    }

    /**
     * The lock lets at most one Edge server start, however many threads ask for it.
     */
    public static synchronized EdgeServer edge() throws Exception {
        if (edge == null) {
            edge = EdgeServer.start();
        }
        return edge;
    }

    /** The multi-screen relay, handed out by the Edge token endpoint. */
    public static synchronized MscsServer mscs() throws Exception {
        if (mscs == null) {
            mscs = MscsServer.start();
            // Edge learns the relay's address and token issuer only once the relay starts, so
            // tests that never call this get an Edge server without it.
            edge().setMscs(mscs.address(), mscs::issueToken);
        }
        return mscs;
    }

    /** The customer's set-top box, registered in the relay. */
    public static synchronized StbBox stb() throws Exception {
        if (stb == null) {
            // The relay is started first if needed, because the box registers in it under
            // CUSTOMER.
            stb = StbBox.start(mscs(), CUSTOMER, "Living room");
        }
        return stb;
    }

    /** The remote recording scheduler, recording the Edge programmes; handed out in the follow-up data. */
    public static synchronized RemoteSchedulerServer rs() throws Exception {
        if (rs == null) {
            // Edge is started before the scheduler, which records its programmes.
            rs = RemoteSchedulerServer.start(new EdgeProgrammes(edge()));
            // Edge hands out the scheduler only after this, the same way as the relay and
            // analytics.
            edge().setRemoteScheduler(rs.endPoint());
        }
        return rs;
    }

    /** Schedules a series on the network DVR, as another of the user's devices would. */
    public static void recordSeries(int channelId, String seriesId) throws Exception {
        // Through rs(), the scheduler and Edge are started first if neither is running yet.
        rs().addSchedule(new JSONObject().put("deviceId", "Network DVR")
                .put("matchingChannelIds", new JSONObject().put("id", channelId).put("type", "DIGITAL"))
                .put("matchingId", new JSONObject().put("id", seriesId).put("type", "TRIBUNE"))
                .put("additionalStatusInfo", "SERIES_PROGRAM"));
    }

    /** The analytics server, handed out in the follow-up data from then on. */
    public static synchronized AnalyticsServer analytics() throws Exception {
        if (analytics == null) {
            analytics = AnalyticsServer.start();
            // Posts are sent here only after this call, so earlier tests in the same class post
            // nowhere.
            edge().setAnalytics(analytics.followUpAnalytics());
        }
        return analytics;
    }
}
