/*
 * Keeps a static record of the activity currently on screen and uses it to find that activity and
 * its window list. trackActivity, onActivityDestroyed and findCurrentActivity all write the shared
 * currentHolder, and onActivityDestroyed also writes destroyedHolder. findCurrentActivity scans
 * the framework's activity records by reflection when the stored record is missing or stale.
 * getWindowRootHolder caches a window summary on the current record until clearHolder drops it or
 * the summary reports itself stale.
 */
package app.recording;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;

public abstract class ActivityTracker {
    public static String activityId;
    public static long lastActivityTime;
    public static ScreenRecord destroyedHolder;
    public static ScreenRecord currentHolder;

    /**
     * Unwraps nested ContextWrapper layers until an Activity appears. An Application, a null base
     * context, or any context that is neither an Activity nor a wrapper ends the search with null.
     */
    public static Activity getActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else if (context instanceof ContextWrapper && !(context instanceof Application)) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    public static View getRootView(Activity activity) {
        // Returns the first child of the content frame, normally the layout the activity set, or
        // null before any content is attached.
        ViewGroup contentView = activity.findViewById(android.R.id.content);
        return contentView.getChildCount() > 0 ? contentView.getChildAt(0) : null;
    }

    public static void generateActivityId() {
        activityId = DataUtils.generateId();
        UserXLog.logInfoTagged("ActivityService", "new activityId generated: " + activityId);
    }

    public static Activity findCurrentActivity() {
        try {
            // The stored record is used only while it is marked foreground or carries a framework
            // record whose paused field can be checked.
            if (currentHolder != null) {
                Object object = currentHolder.getPayload();
                if (currentHolder.isForeground() || object != null) {
                    // A record checked less than 50 ms ago is returned without reflection.
                    // Math.abs matters because trackActivity stamps its record 30 ms in the
                    // future, so a record tracked at time t takes this path until about t+80.
                    if (Math.abs(System.currentTimeMillis() - currentHolder.getTimestamp()) < 50L) {
                        lastActivityTime = TimeUtils.elapsedRealtime();
                        return currentHolder.getActivity();
                    } else if (currentHolder.isForeground() || !(Boolean) ReflectionUtils.getFieldValue("paused", object)) {
                        currentHolder.setTimestamp(System.currentTimeMillis());
                        lastActivityTime = TimeUtils.elapsedRealtime();
                        return currentHolder.getActivity();
                    }
                }
                currentHolder = null;
            }
        } catch (Throwable ignore) { }
        // Fall back to the activity records kept by ActivityThread
        try {
            Class<?> activityThreadClass = ReflectionUtils.loadClass("android.app.ActivityThread");
            Method method = ReflectionUtils.findCachedMethod("currentActivityThread", activityThreadClass);
            @SuppressWarnings("unchecked")
            Map<Object, Object> activities = (Map<Object, Object>) ReflectionUtils.getFieldValue("mActivities", method.invoke(null));
            if (activities != null && !activities.isEmpty()) {
                Collection<?> values = activities.values();
                for (Object activityRecord : values) {
                    boolean paused = (Boolean) ReflectionUtils.getFieldValue("paused", activityRecord);
                    if (!paused) {
                        Activity activity = (Activity) ReflectionUtils.getFieldValue("activity", activityRecord);
                        if (activity != null) {
                            ScreenRecord holder = destroyedHolder;
                            // An activity whose toString matches the last destroyed one is skipped
                            // for 300 ms after that destruction. For example, one destroyed 100 ms
                            // ago is passed over, while the same label seen after 300 ms is
                            // returned.
                            if (holder == null || !DataUtils.safeEquals(holder.getLabel(), activity.toString())
                                    || System.currentTimeMillis() - destroyedHolder.getTimestamp() >= 300L) {
                                lastActivityTime = TimeUtils.elapsedRealtime();
                                // The new record is not foreground and keeps the framework record,
                                // so later calls check its paused field.
                                currentHolder = new ScreenRecord(System.currentTimeMillis(), activityRecord, activity, activity.toString(), false);
                                UserXLog.logInfoTagged("ActivityService", "activity found " + activity);
                                return activity;
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignore) { }
        return null;
    }

    public static void onActivityDestroyed(Activity activity) {
        // Only the toString and the time are kept, and findCurrentActivity compares against them.
        destroyedHolder = new ScreenRecord(System.currentTimeMillis(), null, null, activity.toString(), false);
        // Compares by identity, so only the exact tracked instance clears the current record.
        if (currentHolder != null && currentHolder.getActivity() != null && activity == currentHolder.getActivity()) {
            currentHolder = null;
            UserXLog.logInfoTagged("ActivityService", "activityHolder cleared");
        }
    }

    public static boolean isOverlayContext(Context context) {
        return false;
    }

    public static EventSummary getWindowRootHolder() {
        EventSummary holder = null;
        if (currentHolder == null || currentHolder.getActivity() == null) {
            return null;
        }
        EventSummary summary = currentHolder.getSummary();
        // A cached summary is reused until it is absent or stale. It is then rebuilt from the
        // activity's WindowManager internals: its mGlobal object and that object's mRoots and
        // mParams fields.
        if (summary == null || summary.isStale()) {
            Object windowManagerGlobal = ReflectionUtils
                    .getFieldValue("mGlobal", currentHolder.getActivity().getWindowManager());
            Object views = ReflectionUtils.getFieldValue("mRoots", windowManagerGlobal);
            Object layoutParamsList = ReflectionUtils.getFieldValue("mParams", windowManagerGlobal);
            holder = new EventSummary(windowManagerGlobal, views, layoutParamsList);
            currentHolder.setSummary(holder);
            return holder;
        }
        return summary;
    }

    public static void trackActivity(Activity activity) {
        try {
            // Marked foreground, so findCurrentActivity returns this activity without checking a
            // paused state.
            currentHolder = new ScreenRecord(System.currentTimeMillis() + 30L, null, activity, activity.toString(), true);
        } catch (Throwable ignore) { }
    }

    public static String getActivityId() {
        return activityId;
    }

    public static void clearHolder() {
        if (currentHolder == null) {
            return;
        }
        // Dropping the summary makes the next getWindowRootHolder call rebuild it.
        currentHolder.setSummary(null);
    }
}
