// Stand-in for the VisualOn OSMP SDK, which can't be had: its log facade, passed to android.util.Log.
package com.visualon.OSMPUtils;

import android.util.Log;

public class voLog {
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
