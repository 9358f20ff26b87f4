package com.github.tony19.timber.loggly;

import android.util.Log;

import timber.log.Timber;

/**
 * Stand-in for the Loggly remote log service's Timber tree (not served by any registry here).
 * Each message planted through it goes to the device log under the tag "Loggly" instead of the
 * remote service.
 */
public class LogglyTree extends Timber.Tree {

    public LogglyTree(String token) {
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        Log.println(priority, "Loggly", tag == null ? message : tag + " " + message);
    }
}
