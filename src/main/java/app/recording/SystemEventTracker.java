/*
 * Turns system callbacks such as key presses, memory trims, screenshots, battery and network
 * readings and manual recording toggles into named EventLogger events. The capture, screenshot,
 * battery and network hooks log only while ActivityTracker reports a current activity. Two static
 * atomics carry state between calls: the last back press time, which onKeyEvent writes and
 * onHomePressed reads, and a one-shot flag for the low space event.
 */
package app.recording;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pro.userx.server.model.request.NetworkType;

public abstract class SystemEventTracker {

	public static final AtomicLong lastBackPressMillis = new AtomicLong(0);
	public static final AtomicBoolean notEnoughSpaceReported = new AtomicBoolean(false);

	/**
	 * Returns true only when EventLogger already holds events and the trim level was logged as one
	 * more; otherwise nothing is logged.
	 */
	public static boolean onTrimMemory(int level) {
		if (EventLogger.getEventCount() > 0) {
			EventLogger.logEvent("ON_TRIM_MEMORY", "level", String.valueOf(level));
			return true;
		}
		return false;
	}

	public static void onHomePressed() {
		if (Recorder.isAnalyticsEnabled()) {
			// A home press within 1000 ms of a back press is not logged: back at 5000 and home at
			// 5800 gives 800, so nothing, while home at 6100 gives 1100 and logs. Only the debug
			// log is written, never an event.
			if (System.currentTimeMillis() - lastBackPressMillis.get() > 1000) {
				UserXLog.logInfoTagged("SystemEventsService", "onHomePressed");
			}
		}
	}

	public static void onKeyEvent(KeyEvent keyEvent) {
		if (!Recorder.isAnalyticsEnabled()) {
			return;
		}
		if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
			return;
		}
		String eventName = null;
		if (Recorder.isAnalyticsEnabled() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			UserXLog.logInfoTagged("SystemEventsService", "onSystemKeyClicked: KEYCODE_BACK");
			lastBackPressMillis.set(System.currentTimeMillis());
			eventName = "BACK";
		} else if (Recorder.isAnalyticsEnabled() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			UserXLog.logInfoTagged("SystemEventsService", "onSystemKeyClicked: KEYCODE_VOLUME_UP");
			eventName = "VOLUME_UP";
		} else if (Recorder.isAnalyticsEnabled() && keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			UserXLog.logInfoTagged("SystemEventsService", "onSystemKeyClicked: KEYCODE_VOLUME_DOWN");
			eventName = "VOLUME_DOWN";
		}
		if (eventName != null) {
			EventLogger.logEvent("KEY_PRESSED", "key", eventName);
		}
	}

	public static void onScreenCaptureSkipped() {
		// Nothing in this class clears the flag, so once logged the low space event is not logged
		// again from here.
		if (!notEnoughSpaceReported.get() && ActivityTracker.findCurrentActivity() != null) {
			notEnoughSpaceReported.set(true);
			EventLogger.logEvent("SKIP_SCREEN_CAPTURE", "clause", "NOT_ENOUGH_SPACE");
		}
	}

	public static void onScreenshotTaken() {
		UserXLog.logInfoTagged("SystemEventsService", "onScreenShotTaken");
		if (ActivityTracker.findCurrentActivity() != null) {
			EventLogger.logSimpleEvent("SCREENSHOT_TAKEN");
		}
	}

	public static void onBatteryLevel(int batteryLevel) {
		if (ActivityTracker.findCurrentActivity() != null) {
			Map<String, String> params = new HashMap<>();
			params.put("level", String.valueOf(batteryLevel));
			// The state is always sent as UNKNOWN; only the level comes from the caller.
			params.put("state", "UNKNOWN");
			EventLogger.logEventWithParams("BATTERY_STATUS", params);
		}
	}

	public static void onNetworkType(NetworkType networkType) {
		if (ActivityTracker.findCurrentActivity() != null) {
			EventLogger.logEvent("USERX_NETWORK_TYPE", "value", networkType.getValue());
		}
	}

	public static void onManualSessionStart() {
		EventLogger.logEvent("MANUAL_SESSION_RECORDING", "action", "START");
	}

	public static void onManualVideoStart() {
		EventLogger.logEvent("MANUAL_VIDEO_RECORDING", "action", "START");
	}

	public static void onManualSessionStop() {
		EventLogger.logEvent("MANUAL_SESSION_RECORDING", "action", "STOP");
	}

	public static void onManualVideoStop() {
		EventLogger.logEvent("MANUAL_VIDEO_RECORDING", "action", "STOP");
	}
}
