package com.vallenex.android.utils;

import android.util.Log;

/** The project's logging front over android.util.Log. */
public final class ItvLog {

    private ItvLog() {
    }

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null", which Log would otherwise refuse.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, String.valueOf(msg));
    }
}
