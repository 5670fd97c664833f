/*
 * Supplies the current time, preferring the server date known to HttpRequest over the device
 * clock, plus the time since boot.
 */
package app.recording;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class TimeUtils {
    public static String formatCurrentTime() {
        // Uses the server clock when it is known, formatted in the device's default time zone.
        SimpleDateFormat spf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss z");
        return spf.format(new Date(getServerTime()));
    }

    public static long getServerTime() {
        Long serverTime = getServerTimeOrNull();
        return serverTime == null ? localTimeMillis() : serverTime;
    }

    /**
     * Null when no server time is available or reading it fails; the two methods below map null to
     * local time or to 0.
     */
    public static Long getServerTimeOrNull() {
        Long result = null;
        try {
            if (HttpRequest.hasServerTime()) {
                result = HttpRequest.getServerDate().getTime();
            }
        } catch (Exception ignore) { result = null; }
        return result;
    }

    public static long getServerTimeOrZero() {
        Long serverTime = getServerTimeOrNull();
        return serverTime == null ? 0 : serverTime;
    }

    public static long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    public static long localTimeMillis() {
        return System.currentTimeMillis();
    }
}
