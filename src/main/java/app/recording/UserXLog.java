/*
 * Wraps android.util.Log. Most methods write only when DEBUG is set and prefix the tag with a
 * fixed string. logError, logInfo, logErrorAlways and logErrorRelease always write, and the last
 * two pass the caller's tag unprefixed.
 */
package app.recording;

import android.util.Log;

/**
 * Abstract log helper class.
 */
public abstract class UserXLog {

    /**
     * Read once when the class loads, so later changes to the PrefsStore debug flag are not seen
     * by this class.
     */
    public static final boolean DEBUG = PrefsStore.isDebug();

    public static void logDebug(String tag, String message) {
        if (DEBUG) {
            Log.i("UserX:" + tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (DEBUG) {
            Log.w("UserX:" + tag, message);
        }
    }

    public static void logError(String msg) {
        Log.e("UserX", msg);
    }

    public static void logException(String tag, Throwable throwable) {
        if (DEBUG) {
            Log.e("UserX:" + tag, "", throwable);
        }
    }

    public static void logInfo(String msg) {
        Log.i("UserX", msg);
    }

    public static void logDebugError(String tag, String msg) {
        if (DEBUG) {
            Log.e("UserX:" + tag, msg);
        }
    }

    public static void logErrorAlways(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable throwable) {
        if (DEBUG) {
            Log.e("UserX:" + tag, msg, throwable);
        }
    }

    public static void logErrorRelease(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logInfoTagged(String tag, String msg) {
        if (DEBUG) {
            Log.i("UserX:" + tag, msg);
        }
    }

}
