/*
 * Keeps the application context and screen density in static state and answers fixed build flags,
 * server endpoints and the time server name. getInstance must run before getPackageName or
 * getCacheDirPath, because both read the context through the shared instance.
 */
package app.recording;

import android.content.Context;

public class AppConfig {

    public static AppConfig instance;

    public final Context context;

    public static float density;

    public AppConfig(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Creates the instance once, from the first context seen. Later calls return that instance and
     * ignore their argument.
     */
    public static AppConfig getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppConfig(ctx);
        }
        return instance;
    }

    public static boolean isManualVideoDefault() {
        return true;
    }

    public static boolean isForceManualVideo() {
        return false;
    }


    public static boolean isSaveVideoDefault() {
        return true;
    }

    public static boolean isSandbox() {
        return false;
    }

    public static boolean isProduction() {
        return true;
    }

    /**
     * The setting userx.consoleUrl points the SDK at another console, such as one on this machine.
     */
    public static String getC3ConsoleUrl() {
        return System.getProperty("userx.consoleUrl", "https://c3.console.analytics.example/");
    }

    public static String getC2ConsoleUrl() {
        return "https://c2.console.analytics.example/";
    }

    public static String getConsoleUrl() {
        return "https://console.analytics.example/";
    }

    public static float getDensity() {
        // Zero means no constructor has stored a density yet, so the density is read from the
        // current activity and kept for later calls.
        if (density == 0) {
            density = ActivityTracker.findCurrentActivity().getResources().getDisplayMetrics().density;
        }
        return density;
    }

    public static String getNtpServer() {
        return System.getProperty("userx.ntpServer", "time.google.com");
    }

    public static String getPackageName() {
        return instance.context.getPackageName();
    }

    /**
     * The result is the app cache directory plus /UserX, the tree whose size getCacheSize reports.
     */
    public static String getCacheDirPath() {
        return instance.context.getCacheDir().getAbsolutePath() + "/UserX";
    }
}
