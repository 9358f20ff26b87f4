/*
 * Wraps android.util.Log. verbose and debug write only to the local log. info, warning and error
 * also forward to Crashlytics, and through Timber's LogglyTree to Loggly, but only after
 * initCrashlytics or initLoggly has set the matching flag. Nothing ever clears those flags, so
 * once a sink is on it stays on for the life of the process.
 */
package hpc.android.firepitv2.log;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.github.tony19.timber.loggly.LogglyTree;

import timber.log.Timber;

public class Logger {

    public static final String TAG = "Logger";

    /**
     * A lower number means a more severe level. A sink forwards a message only when its own level
     * is at least the message's level: with both sinks at LEVEL_I (2), info (2), warning (1) and
     * error (0) pass, while debug (3) and verbose (4) would not.
     */
    public static final int LEVEL_D = 3;
    public static final int LEVEL_V = 4;
    public static final int LEVEL_I = 2;
    public static final int LEVEL_W = 1;
    public static final int LEVEL_E = 0;

    private static final boolean CRASHLYTICS = true;
    private static boolean CRASHLYTICS_INITIALIZED = false;
    private static final int CRASHLYTICS_LEVEL = LEVEL_I;

    private static final boolean LOGGLY = true;
    private static boolean LOGGLY_INITIALIZED = false;
    private static final int LOGGLY_LEVEL = LEVEL_I;

    private static final String LOGGLY_TOKEN = "LOGGLY_TOKEN_PLACEHOLDER";

    /**
     * Only sets the flag; the Crashlytics SDK itself is not set up here.
     */
    public static void initCrashlytics() {

        if (CRASHLYTICS) {
            CRASHLYTICS_INITIALIZED = true;
        }
    }

    public static void initLoggly() {

        if (LOGGLY) {
            // Each call plants another tree, so calling initLoggly twice would send every Timber
            // message to Loggly twice; call it once.
            Timber.plant(new LogglyTree(LOGGLY_TOKEN));
            LOGGLY_INITIALIZED = true;
        }

    }

    public static void verbose(String tag, String Msg) {
        Log.v(tag, Msg);
    }

    public static void debug(String tag, String Msg) {
        Log.d(tag, Msg);
    }

    public static void info(String tag, String Msg) {

        Log.i(tag, Msg);

        if (CRASHLYTICS && CRASHLYTICS_INITIALIZED && CRASHLYTICS_LEVEL >= LEVEL_I) {
            Crashlytics.log(Msg);
        }

        if (LOGGLY && LOGGLY_INITIALIZED && LOGGLY_LEVEL >= LEVEL_I) {
            Timber.i(tag + ": " + Msg);
        }
    }

    public static void warning(String tag, String Msg) {

        Log.w(tag, Msg);

        if (CRASHLYTICS && CRASHLYTICS_INITIALIZED && CRASHLYTICS_LEVEL >= LEVEL_W) {
            Crashlytics.log(Msg);
        }

        if (LOGGLY && LOGGLY_INITIALIZED && LOGGLY_LEVEL >= LEVEL_W) {
            Timber.w(tag + ": " + Msg);
        }
    }

    public static void error(String tag, String Msg) {

        Log.e(tag, Msg);

        // Only the error path catches an IllegalStateException thrown by Crashlytics.log, so a
        // failed forward to Crashlytics still lets the Loggly step below run.
        try {

            if (CRASHLYTICS && CRASHLYTICS_INITIALIZED && CRASHLYTICS_LEVEL >= LEVEL_E) {
                Crashlytics.log(Msg);
            }

        } catch (IllegalStateException illegalStateException) {
            // no need to log the exception
        }

        if (LOGGLY && LOGGLY_INITIALIZED && LOGGLY_LEVEL >= LEVEL_E) {
            Timber.e(tag + ": " + Msg);
        }
    }

    public static void setUserIdentifier(String identifier) {
        // Timber uses this tag only for the next Timber logging call on the same thread, while the
        // Crashlytics identifier stays set for later reports.
        Timber.tag("HPCFire," + identifier);
        Crashlytics.setUserIdentifier(identifier);
    }
}
