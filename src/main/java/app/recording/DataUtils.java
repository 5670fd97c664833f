package app.recording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DataUtils {

    /**
     * A key may hold letters, digits and dashes only, since it travels in an HTTP header. The empty
     * key passes here and is refused as empty by its caller.
     */
    public static boolean isValidApiKey(String apiKey) {
        return apiKey != null && apiKey.matches("[A-Za-z0-9-]*");
    }

    public static long getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The client of a user event is this installation, named by its external id.
     */
    public static String getClientId(Context context) {
        PrefsStore.getInstance(context);
        return PrefsStore.getExternalId();
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static String generateExternalId() {
        return UUID.randomUUID().toString();
    }

    public static boolean safeEquals(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * URLs that differ only in their fragment (after '#') are the same page.
     */
    public static boolean isSameUrl(String first, String second) {
        return safeEquals(stripFragment(first), stripFragment(second));
    }

    public static String stripFragment(String url) {
        if (url == null) {
            return null;
        }
        int index = url.indexOf('#');
        return index >= 0 ? url.substring(0, index) : url;
    }

    public static int compareTimestamps(long first, long second) {
        return Long.compare(first, second);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * MD5 of the bytes as lower-case hex.
     */
    public static String computeHash(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] intToBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /**
     * A list that accepts additions, holding the one item.
     */
    public static List<String> toList(String item) {
        List<String> list = new ArrayList<>();
        list.add(item);
        return list;
    }

    /**
     * The main window of the context's activity, framed where it shows on the screen; null when the
     * context belongs to no activity.
     */
    public static WindowInfo getViewRoot(Context context) {
        Activity activity = ActivityTracker.getActivity(context);
        if (activity == null) {
            return null;
        }
        View decorView = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        decorView.getGlobalVisibleRect(frame);
        return new WindowInfo(decorView, frame, activity.getWindow().getAttributes());
    }
}
