/*
 * Stand-in for the Bugfender remote-logging SDK: the served 0.8.4 lacks enableCrashReporting and
 * its log server can't be reached from here. Log lines go to android.util.Log instead.
 */
package com.bugfender.sdk;

import android.content.Context;
import android.util.Log;

public final class Bugfender {
    private Bugfender() {
    }

    public static void init(Context context, String appKey, boolean debug) {
        Log.i("Bugfender", "logging for " + context.getPackageName());
    }

    /** Logs an uncaught exception, then hands it to the handler that was there before. */
    public static void enableCrashReporting() {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e("Bugfender", "crash in " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
