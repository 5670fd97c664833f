package app.recording;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Follows the app's activities: a resumed activity becomes the tracked one, with a new activity id,
 * and its screen is reported; the stream gets ACTIVITY RESUME and PAUSE, and, while it is resumed,
 * its key events and the screenshots taken of it. Activities of other packages (libraries') are
 * followed only when third-party tracking is enabled.
 */
public class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * An Activity.ScreenCaptureCallback from Android 14 on.
     */
    public final Object screenshotCallback = Build.VERSION.SDK_INT >= 34
            ? (Activity.ScreenCaptureCallback) SystemEventTracker::onScreenshotTaken : null;
    public Activity resumedActivity;
    public boolean trimmed = false;
    public boolean thirdPartyEnabled = false;

    public boolean isTracked(Activity activity) {
        return thirdPartyEnabled || activity.getClass().getName().startsWith(activity.getPackageName() + ".");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isTracked(activity)) {
            return;
        }
        ActivityTracker.trackActivity(activity);
        if (trimmed) {
            // After the app went to the background, tracking and video start again; starting the
            // tracking registers these callbacks anew, which replays this resume.
            trimmed = false;
            Recorder recorder = Recorder.getInstance();
            recorder.startTrackingSession();
            recorder.startVideoRecording();
            return;
        }
        resumedActivity = activity;
        ActivityTracker.generateActivityId();
        FragmentTracker.updateFragmentManager(activity);
        watchKeyEvents(activity.getWindow());
        if (Build.VERSION.SDK_INT >= 34) {
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), (Activity.ScreenCaptureCallback) screenshotCallback);
        }
        EventLogger.logActivity(ActivityTracker.getActivityId(), LifecycleEvent.RESUME);
        ScreenObserver.onActivityShown(activity);
        ScreenObserver.flushHeldScreen();
        BackgroundEvents.writePending();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == resumedActivity) {
            EventLogger.logActivity(ActivityTracker.getActivityId(), LifecycleEvent.PAUSE);
            release();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        ActivityTracker.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    /**
     * Puts a callback in front of the window's own one that reports key events, once per window.
     */
    public static void watchKeyEvents(Window window) {
        final Window.Callback callback = window.getCallback();
        if (callback == null || Proxy.isProxyClass(callback.getClass())) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if ("dispatchKeyEvent".equals(method.getName())) {
                            SystemEventTracker.onKeyEvent((KeyEvent) args[0]);
                        }
                        try {
                            return method.invoke(callback, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }
                }));
    }

    public boolean hasResumedActivity() {
        return resumedActivity != null;
    }

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public void setThirdPartyEnabled(boolean thirdPartyEnabled) {
        this.thirdPartyEnabled = thirdPartyEnabled;
    }

    public void release() {
        if (resumedActivity != null && Build.VERSION.SDK_INT >= 34) {
            resumedActivity.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenshotCallback);
        }
        resumedActivity = null;
    }

    public void reset() {
        release();
        trimmed = false;
    }
}
