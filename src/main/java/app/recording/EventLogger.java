/*
 * All session state sits in static fields guarded by lock: write and getScreensDirPath take it,
 * open a session lazily when none is open, and append under it, so a session's folder, counters
 * and device line are set up once even with several writers. A session ends in one of three ways:
 * finishSession records its meta line and returns the folder, deleteSession removes its files, and
 * resetSession only forgets it. The trace buffer has its own monitor, so tracing does not contend
 * with stream writes.
 */
package app.recording;

import android.content.Context;
import android.content.res.Configuration;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pro.userx.server.model.request.BaseApiRequest;
import pro.userx.server.model.request.DeviceScreenType;
import pro.userx.server.model.request.ScreenOrientation;
import pro.userx.streaming.events.ActivityStreamEvent;
import pro.userx.streaming.events.BaseStreamEvent;
import pro.userx.streaming.events.DeviceInfoStreamEvent;
import pro.userx.streaming.events.ScreenStreamEvent;
import pro.userx.streaming.events.StreamEventType;
import pro.userx.streaming.events.SystemEventStreamEvent;
import pro.userx.streaming.events.TouchStreamEvent;
import pro.userx.streaming.events.UserEventStreamEvent;
import pro.userx.streaming.events.UserIdStreamEvent;
import pro.userx.userattributes.Attribute;

/**
 * Writes the session stream. A session is a folder under the streams root, named by its start time
 * in ms, that holds the events (one JSON line each, DEVICE_INFO first), the frames (screens.bin)
 * and, once finished, its meta line. The first event opens a session, finishSession closes it.
 * Events are written only while the SDK is initialized, tracking a session and allowed to record.
 */
public abstract class EventLogger {
    /**
     * Guards currentFolder, sessionStartUptime and both counters; openSession and appendLine take
     * no lock themselves, so their callers hold this one.
     */
    public static final Object lock = new Object();
    /**
     * Pending trace lines, guarded by synchronizing on the list itself rather than on lock.
     */
    public static final List<String> traceEvents = new ArrayList<>();
    /**
     * Name of the open session's folder, its start time in ms as text; null while no session is
     * open.
     */
    public static String currentFolder;
    /**
     * Read from the uptime clock, unlike the folder name, which comes from server time; the meta
     * line carries both.
     */
    public static long sessionStartUptime;
    /**
     * Events added through write since the session opened; the device-info line is not counted.
     */
    public static int eventCount;
    public static int frameCount;

    public static String getStreamsRootPath() {
        return AppConfig.getCacheDirPath() + "/streams";
    }

    public static String getFolderPath(String folderName) {
        return getStreamsRootPath() + "/" + folderName;
    }

    /**
     * The events file of a folder; appendLine opens it in append mode, so each event adds one
     * line.
     */
    public static String getRawStreamPath(String folderName) {
        return getFolderPath(folderName) + "/events.stream";
    }

    public static String getChunkPath(String folderName) {
        return getFolderPath(folderName) + "/screens.bin";
    }

    /**
     * The folder of the current session, opened if there is none.
     */
    public static String getScreensDirPath() {
        // Holding lock keeps a concurrent write from opening a session at the same moment.
        synchronized (lock) {
            return getFolderPath(openSession());
        }
    }

    public static String getMetaDirPath() {
        return getFolderPath(currentFolder);
    }

    public static String getCurrentFolder() {
        return currentFolder;
    }

    public static int getEventCount() {
        // Gives 0 with no open session, since eventCount keeps its last value after finishSession.
        return currentFolder == null ? 0 : eventCount;
    }

    public static boolean isRecordingAllowed() {
        Recorder recorder = Recorder.getInstance();
        // Initialization and a non-null recorder are checked before the session state is read, so
        // the chain cannot dereference null.
        return Recorder.isInitialized() && recorder != null && recorder.getSessionState().isTracking()
                && Recorder.isSessionRecordingAllowed();
    }

    /**
     * Called under lock by getScreensDirPath and write.
     */
    public static String openSession() {
        if (currentFolder == null) {
            long startTime = TimeUtils.getServerTime();
            // A name already taken is bumped by one ms until free: with folders 1000 and 1001 on
            // disk and a server time of 1000, the session becomes 1002.
            while (new File(getFolderPath(String.valueOf(startTime))).exists()) {
                startTime++;
            }
            new File(getFolderPath(String.valueOf(startTime))).mkdirs();
            currentFolder = String.valueOf(startTime);
            sessionStartUptime = TimeUtils.elapsedRealtime();
            // The counters restart here rather than in finishSession.
            eventCount = 0;
            frameCount = 0;
            // The device-info line goes in through appendLine, not write, so it heads the new file
            // and is not counted in eventCount.
            appendLine(deviceInfo());
            UserXLog.logInfoTagged("EventLogger", "session opened: " + currentFolder);
        }
        return currentFolder;
    }

    public static DeviceInfoStreamEvent deviceInfo() {
        // Built fresh from a BaseApiRequest on the recorder's context, together with the external
        // id, third-party ids and whether trigger recording may start.
        BaseApiRequest facts = new BaseApiRequest(Recorder.getContext());
        return new DeviceInfoStreamEvent(facts.getApiKey(), facts.getAppPackage(), facts.getApiVersion(),
                facts.getSdkVersionCode(), facts.isRoot(), facts.getDeviceId(), facts.getDeviceIdV2(),
                facts.getDeviceManufacturer(), facts.getDeviceModel(), facts.getAppVersion(), facts.getAppBuild(),
                facts.getOsVersion(), facts.getScreenWidth(), facts.getScreenHeight(), facts.isTablet(),
                facts.getScreenWidthDp(), facts.getScreenHeightDp(), facts.getGaid(), facts.getUserId(),
                PrefsStore.getExternalId(), PrefsStore.getThirdPartyIds(),
                Recorder.getInstance().getSessionState().canStartTriggerRecording());
    }

    public static void appendLine(BaseStreamEvent event) {
        // The file is opened and closed for each line; an error is logged and swallowed, so the
        // caller goes on.
        try (FileWriter writer = new FileWriter(getRawStreamPath(currentFolder), true)) {
            writer.write(event.toJson());
            writer.write("\n");
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable("EventLogger", "Unable to write event!", e);
        }
    }

    public static void write(BaseStreamEvent event) {
        synchronized (lock) {
            // An event refused here neither opens a session nor is counted.
            if (!isRecordingAllowed()) {
                return;
            }
            openSession();
            appendLine(event);
            eventCount++;
        }
    }

    public static void logEvent(String name, String key, String value) {
        // Wraps the single key and value in a new map.
        Map<String, String> params = new HashMap<>();
        params.put(key, value);
        logEventWithParams(name, params);
    }

    public static void logSimpleEvent(String name) {
        // The event carries null params.
        logEventWithParams(name, null);
    }

    public static void logEventWithParams(String name, Map<String, String> params) {
        write(new SystemEventStreamEvent(0, name, params));
    }

    public static void logScreenChange(String className, String title, DeviceScreenType type, boolean manual) {
        write(new ScreenStreamEvent(className, title, type, manual));
    }

    public static void logActivity(String activityId, LifecycleEvent phase) {
        write(new ActivityStreamEvent(TimeUtils.elapsedRealtime(), activityId, phase));
    }

    public static void addClientParam(String name, Map<String, String> params) {
        write(new UserEventStreamEvent(0, name, params));
    }

    public static void logTouch(TouchEvent event) {
        // Any orientation other than landscape, undefined or square included, is written as
        // portrait.
        ScreenOrientation orientation = Recorder.getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
        write(new TouchStreamEvent(event.getTimestamp(), event.getData(), event.getTarget().getItems(),
                event.getState().viewClass, event.getState().viewTitle, event.getState().unresponsive,
                event.getState().insideDynamicList, orientation));
    }

    public static void setUserId(String userId) {
        write(new UserIdStreamEvent(userId));
    }

    public static void setUserAttributes(final Attribute... attributes) {
        // Serialized only when appendLine calls toJson, from the attributes captured here; a key
        // given twice keeps its last value, since JSONObject.put replaces it.
        write(new BaseStreamEvent(StreamEventType.USER_ATTRIBUTES, TimeUtils.elapsedRealtime()) {
            @Override
            public String toJson() throws JSONException {
                JSONObject values = new JSONObject();
                for (Attribute attribute : attributes) {
                    values.put(attribute.key, attribute.value);
                }
                return getJsonObject().put("attributes", values).toString();
            }
        });
    }

    public static void recordScreenshot(ScreenshotRecord record) {
        synchronized (lock) {
            // Counts the frame for the meta line's frames field; openSession sets it back to 0.
            frameCount++;
        }
    }

    /**
     * Closes the current session with its meta line and returns its folder name, or null when no
     * session is open.
     */
    public static String finishSession(Context context, boolean triggerMode) {
        synchronized (lock) {
            // Without an open session there is nothing to close, and no meta line is written.
            if (currentFolder == null) {
                return null;
            }
            // A JSONException skips only the meta line; the session is still closed below.
            try {
                JSONObject meta = new JSONObject();
                meta.put("sessionId", currentFolder);
                // Parsed back from the folder name, so a name bumped in openSession gives the
                // bumped time.
                meta.put("startTime", Long.parseLong(currentFolder));
                meta.put("startUptime", sessionStartUptime);
                meta.put("endUptime", TimeUtils.elapsedRealtime());
                meta.put("events", eventCount);
                meta.put("frames", frameCount);
                meta.put("activityId", ActivityTracker.getActivityId());
                meta.put("triggerMode", triggerMode);
                FileUtils.appendMetaLine(meta.toString());
            } catch (JSONException e) {
                UserXLog.logException("EventLogger", e);
            }
            String folder = currentFolder;
            // Clearing the folder makes the next write open a new session; the counters keep their
            // values until then.
            currentFolder = null;
            UserXLog.logInfoTagged("EventLogger", "session finished: " + folder);
            return folder;
        }
    }

    /**
     * Deletes the current session with all it holds.
     */
    public static void deleteSession() {
        synchronized (lock) {
            if (currentFolder != null) {
                // Removes the folder with its events and frames, then forgets it.
                FileUtils.deleteRecursive(getFolderPath(currentFolder));
                currentFolder = null;
            }
        }
    }

    /**
     * Forgets the current session, so that the next event opens a new one.
     */
    public static void resetSession() {
        synchronized (lock) {
            // Unlike deleteSession the folder stays on disk, and unlike finishSession no meta line
            // is written.
            currentFolder = null;
            eventCount = 0;
            frameCount = 0;
        }
    }

    /**
     * The SDK's own trace: a step noted with the time it happened, kept until flushEvents logs it.
     */
    public static void trace(String message) {
        addEvent(message);
    }

    public static void addEvent(String message) {
        synchronized (traceEvents) {
            // Each line starts with the local time in ms at the moment it was added.
            traceEvents.add(TimeUtils.localTimeMillis() + " " + message);
        }
    }

    public static void flushEvents() {
        synchronized (traceEvents) {
            // Lines are logged in the order they were added, then dropped.
            for (String event : traceEvents) {
                UserXLog.logDebug("Trace", event);
            }
            traceEvents.clear();
        }
    }
}
