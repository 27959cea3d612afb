package com.b.a;

import android.util.Log;

import com.b.a.c.f;

/**
 * Stands in for the crash reporter kit (obfuscated as com.b.a.a). Once started, it writes the
 * logged lines and the caught exceptions it is given to the device log instead of reporting
 * them.
 */
public class a_2 {

    private static final String TAG = "CrashReporter";

    /** The reporter's core, which holds the user and key values of the reports; null if none was given. */
    public final f c_3;

    private a_2(f core) {
        this.c_3 = core;
    }

    /** The started reporter, or null before io.a.a.a.c started one. */
    public static a_2 e() {
        return io.a.a.a.c.a(a_2.class);
    }

    /** Records a caught exception. */
    public static void a(Throwable throwable) {
        if (e() != null) {
            Log.w(TAG, "Non-fatal exception", throwable);
        }
    }

    /** Records a log line at the given android.util.Log priority. */
    public static void a(int priority, String tag, String message) {
        if (e() != null) {
            Log.println(priority, tag, String.valueOf(message));
        }
    }

    /** Builds a reporter. */
    public static class a_3 {

        private f core;

        public a_3 a(f core) {
            this.core = core;
            return this;
        }

        public a_2 a() {
            return new a_2(core);
        }
    }
}
