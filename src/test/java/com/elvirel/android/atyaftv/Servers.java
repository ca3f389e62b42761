package com.elvirel.android.atyaftv;

import stubs.analytics.AnalyticsServer;
import stubs.edge.EdgeServer;
import stubs.mscs.MscsServer;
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
    private static AnalyticsServer analytics;

    private Servers() {
    }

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
            edge().setMscs(mscs.address(), mscs::issueToken);
        }
        return mscs;
    }

    /** The customer's set-top box, registered in the relay. */
    public static synchronized StbBox stb() throws Exception {
        if (stb == null) {
            stb = StbBox.start(mscs(), CUSTOMER, "Living room");
        }
        return stb;
    }

    /** The analytics server, handed out in the follow-up data from then on. */
    public static synchronized AnalyticsServer analytics() throws Exception {
        if (analytics == null) {
            analytics = AnalyticsServer.start();
            edge().setAnalytics(analytics.followUpAnalytics());
        }
        return analytics;
    }
}
