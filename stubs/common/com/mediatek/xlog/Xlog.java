/*
 * Stand-in for the device's Xlog logging library, which no registry serves: each call hands on to
 * android.util.Log.
 */
package com.mediatek.xlog;

import android.util.Log;

public final class Xlog {
    private Xlog() {
    }

    public static int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }
}
