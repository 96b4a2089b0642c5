/*
 * Appends trace messages to one shared in-memory buffer, and passes log calls on to
 * android.util.Log only in non-production builds and only for non-null messages.
 */
package com.mivefen.juliet.core;

import android.util.Log;

public class Trace {
    public static final boolean SERVER = true;
    private static final boolean LOG = !JulietConfig.PRODUCTION_BUILD;
    /**
     * 10000 is only the starting capacity; s and ss keep appending, and nothing here clears the
     * buffer.
     */
    private static final StringBuffer allTrace = new StringBuffer(10000);

    public static void s(String message) {
        allTrace.append("\n> " + message);
    }

    /**
     * Unlike s, this also logs the message under the tag SAVE, subject to the same LOG and null
     * checks as d.
     */
    public static void ss(String message) {
        allTrace.append("\n    " + message);
        d("SAVE", message);
    }

    public static void d(String c, String m) {
        if(LOG && m != null)
            Log.d(c, m);
    }

    public static void w(String c, String m) {
        if(LOG && m != null)
            Log.w(c, m);
    }

    public static void i(String c, String m) {
        if(LOG && m != null)
            Log.i(c, m);
    }

    public static void v(String c, String m) {
        if(LOG && m != null)
            Log.v(c, m);
    }

    public static void e(String c, String m) {
        if(LOG && m != null)
            Log.e(c, m);
    }
}
