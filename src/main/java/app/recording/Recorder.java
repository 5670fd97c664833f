/*
 * Acts as a process-wide singleton that starts session recording, decides when tracking and video
 * capture may run, and passes most setter calls to the shared settings object or to helper
 * trackers. startInitialization checks the key and any account inactivity period, then creates the
 * upload service and video holder and records the session mode. After that it registers lifecycle
 * and memory callbacks, and finishInitialization stores the key and registers the battery and
 * network receivers. Tracking must start before video, because startVideoRecording checks the
 * tracking flag that startTrackingSession sets. Touch events pass through a bounded queue that a
 * worker thread drains, and a memory trim at the UI-hidden level or above stops recording and
 * starts an upload.
 */
package app.recording;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pro.userx.server.model.request.ClientParamsRequest;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.VideoQuality;
import pro.userx.userattributes.Attribute;

public class Recorder implements UserXApi {

    static {
        // Runs when the class loads, before applicationRef is set, so getContext falls back to the
        // reflective application lookup. Any exception is printed and swallowed, so class loading
        // itself never fails here.
        try {
            PrefsStore.getInstance(getContext());
            AppConfig.getInstance(getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runnable that runs the icon and session upload for a captured context; onMemoryLevel hands
     * it to taskRunner so the upload happens off the callback thread.
     */
    public class ThreadRunner implements Runnable {
        private Context context;

        ThreadRunner(Context context) {
            this.context = context;
        }

        public void run() {
            uploadFromContext(Recorder.this, context);
        }
    }

    /**
     * Set to true when startScreenRecording is applied and to false when stopScreenRecording is
     * applied.
     */
    public static final AtomicBoolean screenRecordingFlag = new AtomicBoolean(false);
    /**
     * This class only ever sets it to true, once validation in startInitialization passes; while
     * it is set, every further initialization call is rejected as already initialized.
     */
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Assigned only by createInstance, so getInstance and every static accessor that goes through
     * it see null until then.
     */
    public static Recorder instance;
    /**
     * Weak, so holding the application here does not keep it reachable; getContext falls back to a
     * reflective lookup once it is cleared.
     */
    public static WeakReference applicationRef;
    /**
     * Weak references to views added by blurView and maskViews; maskView removes both the matching
     * entry and any entries whose view has been collected.
     */
    public static Vector views = new Vector<>();
    /**
     * Created lazily by startEventWorker with room for 1000 events and set to null by
     * stopUploadThread; enqueueTouch silently drops events while it is null.
     */
    public ArrayBlockingQueue eventQueue;
    public ApiService uploader;
    public RecorderHolder videoRecorder;
    public Thread worker;
    public SdkSettings settings = SdkSettings.getInstance();
    /**
     * Becomes true when stopScreenRecording is applied and false when startScreenRecording is
     * applied; forceStopManual acts only while it is true.
     */
    public AtomicBoolean pausedFlag = new AtomicBoolean(false);
    public final ActivityCallbacks activityCallbacks = new ActivityCallbacks();
    public final RecordState sessionState = new RecordState();
    /**
     * Runs ThreadRunner uploads started from onMemoryLevel so they do not block the memory
     * callback.
     */
    public final TaskExecutor taskRunner = new TaskExecutor(10);

    public Recorder() {
    }

    public static boolean isInitialized() {
        return initialized.get();
    }

    public static boolean isTextWatcherEnabled() {
        return getInstance().settings.isTextWatcherEnabled();
    }

    public static boolean isCompatDrawEnabled() {
        return getInstance().settings.isCompatDrawEnabled();
    }

    public static boolean isUploadOnWifi() {
        return instance.settings.isUploadOnWifi();
    }

    public static boolean isCrashlyticsEnabled() {
        return getInstance().settings.isCrashlyticsEnabled();
    }

    public static boolean isManualMode() {
        return getInstance().settings.isManualMode();
    }

    public static boolean isVideoRecordingEnabled() {
        return getInstance().settings.isVideoRecordingEnabled();
    }

    public static boolean isAnalyticsEnabled() {
        return getInstance().settings.isAnalyticsEnabled();
    }

    public static boolean isKeepPreviousMasksEnabled() {
        return getInstance().settings.isKeepPreviousMasksEnabled();
    }

    public static boolean isDebugEnabled() {
        return getInstance().settings.isDebugEnabled();
    }

    public static boolean isCompatibleModeOnly() {
        return getInstance().settings.isCompatibleModeOnly();
    }

    public static boolean isBlocked() {
        return getInstance().settings.isBlocked();
    }

    public static boolean isDebugLogging() {
        return getInstance().settings.isDebugLogging();
    }

    public static boolean isLowMemoryMode() {
        return getInstance().settings.isLowMemoryMode();
    }

    /**
     * Only in a sandbox configuration, overwrites the stored save-video and manual-video
     * preferences with the configuration defaults; initialization calls it after syncAccountState.
     */
    public static void applyDefaultConfigs() {
        if (AppConfig.isSandbox()) {
            UserXLog.logInfoTagged("UserX", "apply default configs");
            PrefsStore.setAllowSaveVideo(AppConfig.isSaveVideoDefault());
            PrefsStore.setManualVideoRecordEnabled(AppConfig.isManualVideoDefault());
        }
    }

    // True when session recording is allowed and no account inactivity period is set.
    public static boolean isSessionRecordingAllowed() {
        return !PrefsStore.isAllowRecordSession() ? false : PrefsStore.getAccountInactiveTime() == 0;
    }

    public static ActivityCallbacks getActivityCallbacksOf(Recorder recorder) {
        return recorder.activityCallbacks;
    }

    /**
     * Rejects an invalid key, an empty key, an account still inside its inactivity window, or a
     * second call, logging each case; otherwise it builds the recorder state in order and ends by
     * requesting remote configs.
     */
    public static void startInitialization(Application application, String apiKey, boolean manualModeEnabled, boolean armedRecording) {
        UserXLog.logInfo("Start initialization" + (manualModeEnabled ? ", manual mode" : "") + (armedRecording ? ", trigger mode" : ""));
        if (!DataUtils.isValidApiKey(apiKey)) {
            UserXLog.logInfo("ApiKey is not valid");
            return;
        }
        String errorMessage = null;
        if (TextUtils.isEmpty(apiKey)) {
            errorMessage = "ApiKey is empty";
        } else if (PrefsStore.getAccountInactiveTime() > 0 && PrefsStore.getVersionCode() == DataUtils.getAppVersionCode(getContext()) && PrefsStore.getAccountInactiveStartTime() + PrefsStore.getAccountInactiveTime() > TimeUtils.localTimeMillis()) {
            errorMessage = "The account is not active";
        } else if (initialized.get()) {
            errorMessage = "UserX already initialized";
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            UserXLog.logError(errorMessage);
            return;
        }
        // Callers such as setCustomFlag and setEndpoint pass null, so the application is then
        // found by reflection.
        application = application != null ? application : findCurrentApplication();
        Recorder recorder = getInstance();
        recorder.uploader = new ApiService(application);
        recorder.videoRecorder = new RecorderHolder();
        recorder.sessionState.setManualSession(manualModeEnabled);
        PrefsStore.setLastInitInManualMode(manualModeEnabled);
        recorder.sessionState.setTriggerArmed(armedRecording);
        // Set before the remaining steps; if a later step throws, the flag stays set and a retry
        // is refused as already initialized.
        initialized.set(true);
        // Runs after the inactivity check above, which still compared against the previously
        // stored version code, and then overwrites that code with the current one.
        syncAccountState();
        applyDefaultConfigs();
        // Starts tracking and video, and hooks memory trimming; the application reference is
        // stored only after this.
        recorder.registerCallbacks(application);
        applicationRef = new WeakReference(application);
        TimerHelper.syncTime(true);
        // Stores the key and registers the receivers; notifyUploader then needs the uploader
        // created a few lines above.
        finishInitialization(apiKey);
        getInstance().notifyUploader();
    }

    /**
     * When recording is allowed, the params are logged straight away only if init has finished and
     * an activity is current; otherwise they are kept as a background event. When recording is not
     * allowed they are dropped with a log line.
     */
    public static void addClientParams(ClientParamsRequest clientParams) {
        if (isSessionRecordingAllowed()) {
            UserXLog.logInfoTagged("UserX", "addClientParams: " + clientParams.getFirstArg());
            Activity activityInstance = ActivityTracker.findCurrentActivity();
            if (initialized.get() && activityInstance != null) {
                EventLogger.addClientParam(clientParams.getFirstArg(), clientParams.getSecondArg());
                return;
            }
            BackgroundEvents.writeBackgroundEvent(clientParams);
            return;
        }
        UserXLog.logInfoTagged("UserX", "addClientParams not allowed!");
    }

    public static void uploadFromContext(Recorder recorder, Context context) {
        recorder.uploadData(context);
    }

    /**
     * In trigger mode a session survives only if stopRecording() marked it pending; an unmarked
     * one is deleted before finishing. The pending mark is cleared every time, and upload
     * exceptions are logged rather than thrown.
     */
    public static void uploadSession(Context context) {
        ApiService.setShouldContinue(true);
        BackgroundEvents.clearPending();
        Recorder instance = getInstance();
        boolean triggerMode = instance.sessionState.canStartTriggerRecording();
        if (triggerMode) {
            UserXLog.logInfoTagged("UserX", "is in trigger mode");
            if (instance.sessionState.isPendingStart()) {
                UserXLog.logInfoTagged("UserX", "session marked to upload");
            } else {
                UserXLog.logInfoTagged("UserX", "not marked to upload, delete session and try to upload previous sessions");
                EventLogger.deleteSession();
            }
        }
        String activeSessionId = EventLogger.finishSession(context, triggerMode);
        instance.sessionState.setPendingStart(false);
        try {
            instance.uploader.uploadSession(activeSessionId);
        } catch (Exception e) {
            UserXLog.logException("UserX", e);
        }
    }

    public static void startDeferredScreenRecording(Recorder recorder) {
        recorder.startScreenRecording();
    }

    public static void flushUploads() {
        getInstance().uploader.uploadIcon();
    }

    /**
     * Everything runs inside one try block, so a failure is only logged, and initialized stays
     * true regardless.
     */
    public static void finishInitialization(String apiKey) {
        try {
            Context context = getContext();
            PrefsStore.getInstance(context);
            PrefsStore.setApiKey(apiKey);
            // Cancels any scheduled upload jobs before the receivers are registered.
            getInstance().uploader.cancelJobs();
            context.registerReceiver(new BatteryReceiver(), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            context.registerReceiver(new NetworkReceiver(), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            UserXLog.logInfo("End initialization");
            EventLogger.trace("UserX.init end");
        } catch (Exception e) {
            UserXLog.logException("UserX", e);
        }
    }

    public static Recorder obtainInstance() {
        return createInstance();
    }

    /**
     * In a production configuration, a version change since the last run re-enables the recording
     * defaults; the current version is then stored in every configuration.
     */
    public static void syncAccountState() {
        if (AppConfig.isProduction() && PrefsStore.getVersionCode() != DataUtils.getAppVersionCode(getContext())) {
            PrefsStore.enableRecordingDefaults();
        }
        PrefsStore.setVersionCode(DataUtils.getAppVersionCode(getContext()));
    }

    /**
     * Does nothing before an instance exists. It finishes video, interrupts the worker and drops
     * queued events, and it unregisters lifecycle callbacks only when asked; onMemoryLevel passes
     * false so tracking can resume later.
     */
    public static void stopRecording(boolean unregisterCallbacks) {
        UserXLog.logInfoTagged("UserX", "stopRecording requested");
        Recorder instance = getInstance();
        if (instance != null) {
            instance.getVideoRecorder().finishRecording();
            instance.stopUploadThread();
            if (unregisterCallbacks) {
                instance.unregisterCallbacks();
            }
        }
    }

    public static int getMaskPadding() {
        return getInstance().settings.getMaskPadding();
    }

    public static Recorder getInstance() {
        return instance;
    }

    public static UserXApi getApi() {
        return Holder.api;
    }

    public static void clearUploadCache() {
        EventLogger.deleteSession();
    }

    public static AtomicBoolean getScreenRecordingFlag() {
        return screenRecordingFlag;
    }

    /**
     * Calls ActivityThread.currentApplication through reflection; any failure, including a missing
     * class or method, yields null.
     */
    public static Application findCurrentApplication() {
        try {
            return (Application) ReflectionUtils.loadClass("android.app.ActivityThread").getMethod("currentApplication").invoke(null, new Object[0]);
        } catch (Exception e) {
            return null;
        }
    }

    public static AtomicBoolean getPausedFlag() {
        return getInstance().pausedFlag;
    }

    public static Application getContext() {
        // Prefers the stored weak reference and uses the reflective lookup when it was never set
        // or has been cleared.
        return (applicationRef == null || applicationRef.get() == null) ? findCurrentApplication() : (Application) applicationRef.get();
    }

    public static long getStorageLimit() {
        return getInstance().settings.getMaxStorageBytes();
    }

    public static Vector getViews() {
        return views;
    }

    public static String getDeviceId() {
        return DeviceUtils.getDeviceId();
    }

    public static long getMaxVideoSize() {
        return getInstance().settings.getSendingDelay();
    }

    public static long getFrameInterval() {
        return getInstance().settings.getSessionDurationLimit();
    }

    public static String getUserId() {
        return getInstance().settings.getUserId();
    }

    public static VideoQuality getVideoQuality() {
        return getInstance().settings.getVideoQuality();
    }

    /**
     * Replaces the singleton on every call; Holder calls it once, and any direct call afterwards
     * swaps in a fresh recorder with empty state.
     */
    public static Recorder createInstance() {
        instance = new Recorder();
        DeviceUtils.init();
        return instance;
    }

    /**
     * Writes the value to the in-memory settings and to persisted preferences, so it also applies
     * on the next launch.
     */
    @Override
    public void setVideoFps(int maxStorageBytes) {
        getInstance().settings.setMaxStorageBytes(maxStorageBytes);
        PrefsStore.setMaxSpaceSize(maxStorageBytes);
    }

    @Override
    public void setRecordingEnabled(boolean navigationEnabled) {
        ScreenObserver.setNavigationEnabled(navigationEnabled);
    }

    @Override
    public void setTimeoutMillis(long timeoutMillis) {
        settings.setSendingDelay(timeoutMillis);
    }

    @Override
    public void init(Application application, String apiKey) {
        EventLogger.trace("UserX.init start (manual mode)");
        startInitialization(application, apiKey, true, false);
    }

    @Override
    public void initialize(Application application, String apiKey, boolean armed) {
        EventLogger.trace("UserX.init start");
        startInitialization(application, apiKey, false, armed);
    }

    /**
     * The id is stored even before init; configs are re-requested only after init, because the
     * uploader exists only from then on.
     */
    @Override
    public void setUserId(String userId) {
        getInstance().settings.setUserId(userId);
        EventLogger.setUserId(userId);
        if (initialized.get()) {
            notifyUploader();
        }
    }

    @Override
    public void setThirdPartyId(ThirdPartyId type, String id) {
        PrefsStore.setThirdPartyId(type, id);
    }

    @Override
    public void trackWebView(WebView webView, String... tags) {
        if (isInitialized()) {
            WebViewTracker.attachWebView(webView, tags);
        }
    }

    @Override
    public void trackTimedEvent(Object fragment, Object map, long interval) {
        if (isInitialized()) {
            MapSnapshots.setGoogleMapFragment(fragment, map, interval);
        }
    }

    /**
     * Only removes entries: the given view and any collected views are pruned from the shared list
     * and nothing is added. blurView and maskViews call it first so that a view is never listed
     * twice.
     */
    @Override
    public void maskView(View view) {
        if (isInitialized()) {
            Iterator iterator = getViews().iterator();
            while (iterator.hasNext()) {
                View targetView = (View) ((WeakReference) iterator.next()).get();
                if (targetView == null || targetView == view) {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void setDebug(boolean popupEnabled) {
        ScreenObserver.setPopupEnabled(popupEnabled);
    }

    /**
     * Ignored before initialization, as are the other setters here guarded by isInitialized.
     */
    @Override
    public void setAnalyticsEnabled(boolean verboseEnabled) {
        if (isInitialized()) {
            getInstance().settings.setVerbose(verboseEnabled);
        }
    }

    @Override
    public void trackScreenEvent(Object mapView, long intervalMillis, boolean drawn) {
        MapSnapshots.setYandexMapView(mapView, intervalMillis, drawn);
    }

    @Override
    public void setImageQuality(int durationSeconds) {
        getInstance().settings.setSessionDurationLimit(durationSeconds);
    }

    public RecordState getSessionState() {
        return sessionState;
    }

    @Override
    public void setScreenshotsEnabled(boolean isEnabled) {
        if (isInitialized()) {
            getInstance().settings.setDebugEnabled(isEnabled);
        }
    }

    @Override
    public void setMaxStorageBytes(long maxSpaceSize) {
        FragmentTracker.defaultDuration = maxSpaceSize;
    }

    @Override
    public void setVideoQualityHigh() {
        getInstance().settings.setVideoQuality(VideoQuality.HIGH);
        PrefsStore.setVideoQuality(VideoQuality.HIGH.getValue());
    }

    public final void registerCallbacks(Application application) {
        startTrackingSession();
        startVideoRecording();
        // Registered once per initialization; only onTrimMemory does work, marking the activity
        // callbacks as trimmed before deciding whether to stop recording.
        application.registerComponentCallbacks(new ComponentCallbacks2() {
            public void onLowMemory() {
            }

            public void onTrimMemory(int memoryLevel) {
                Recorder.getActivityCallbacksOf(Recorder.this).setTrimmed(true);
                UserXLog.logInfoTagged("UserX", "onTrimMemory level: " + memoryLevel);
                Recorder.this.onMemoryLevel(memoryLevel);
            }

            public void onConfigurationChanged(Configuration newConfig) {
            }
        });
    }

    @Override
    public void trackScreen(Object mapView) {
        if (isInitialized()) {
            // Uses a fixed 1000 ms interval and keeps the current MapSnapshots.enabled value.
            trackScreenEvent(mapView, 1000L, MapSnapshots.enabled);
        }
    }

    /**
     * Uploads the app icon first when preferences flag it as needed, then finishes and uploads the
     * session.
     */
    public final void uploadData(Context context) {
        UserXLog.logInfoTagged("UserX", "initiated data upload");
        if (PrefsStore.isNeedToUploadAppIcon()) {
            flushUploads();
        }
        uploadSession(context);
    }

    @Override
    public void setAutoSync(boolean isEnabled) {
        settings.setVideoRecordingEnabled(isEnabled);
    }

    @Override
    public void tagView(Object fragment, Object map) {
        if (isInitialized()) {
            trackTimedEvent(fragment, map, 1000L);
        }
    }

    @Override
    public void setVideoLimit(int maskPadding) {
        settings.setMaskPadding(maskPadding);
    }

    /**
     * Reads the queue field once into a local, so a concurrent stopUploadThread that nulls the
     * field cannot cause a null dereference between the check and the put. put blocks while all
     * 1000 slots are full.
     */
    public void enqueueTouch(FrameBatch batch, NativeViewInfo viewInfo, GestureType gesture) throws InterruptedException {
        ArrayBlockingQueue queue = eventQueue;
        if (queue != null) {
            queue.put(new TouchEvent(UpdateKind.TOUCH, gesture, batch, viewInfo));
        }
    }

    @Override
    public void setLoggingEnabled(boolean compatDrawEnabled) {
        if (isInitialized()) {
            getInstance().settings.setCompatDrawEnabled(compatDrawEnabled);
        }
    }

    public void notifyUploader() {
        uploader.downloadConfigs();
    }

    @Override
    public void setDelay(long timeoutMillis) {
        WebViewTracker.viewTimeoutMillis = timeoutMillis;
    }

    /**
     * Unregisters first so that the same callbacks object is never registered twice, then resets
     * it. If no activity has been resumed yet but one is already showing, it replays
     * onActivityResumed so the visible screen is tracked.
     */
    public final void registerLifecycle(Application application) {
        application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        activityCallbacks.reset();
        application.registerActivityLifecycleCallbacks(activityCallbacks);
        activityCallbacks.setThirdPartyEnabled(settings.isThirdPartyEnabled());
        Activity activityInstance = ActivityTracker.findCurrentActivity();
        if (!activityCallbacks.hasResumedActivity() && activityInstance != null) {
            activityCallbacks.onActivityResumed(activityInstance);
        }
    }

    /**
     * Starts a manual session, but only when trigger recording is allowed. Recording resumes, then
     * tracking starts before video, because video refuses to start without the tracking flag.
     */
    @Override
    public void stop() {
        UserXLog.logInfoTagged("UserX", "manual session start requested");
        if (!sessionState.isTriggerRecordingAllowed()) {
            UserXLog.logInfoTagged("UserX", "startSession not allowed");
            return;
        }
        sessionState.resumeRecording();
        startTrackingSession();
        startVideoRecording();
        SystemEventTracker.onManualSessionStart();
    }

    @Override
    public void setCustomFlag(String apiKey, boolean isValid) {
        EventLogger.trace("UserX.init start");
        // The flag argument is not used; this always initializes in automatic mode with the
        // application found by reflection.
        startInitialization(null, apiKey, false, false);
    }

    @Override
    public void unmaskView(View view) {
        // Searches the given view for a SurfaceView and registers the first match with screenshot
        // handling; if none is found nothing happens.
        View surfaceView = MetricsReader.findViewOfType(view, SurfaceView.class);
        if (surfaceView != null) {
            ScreenshotUtils.addSurfaceView((SurfaceView) surfaceView);
        }
    }

    @Override
    public void setEnabled(boolean navigationEnabled) {
        WebViewTracker.pageLoaded.set(navigationEnabled);
    }

    @Override
    public void setSendingEnabled(boolean scrollTracking) {
        WebViewTracker.scrollTrackingEnabled.set(scrollTracking);
    }

    @Override
    public void setViewTag(Class activity, String view) {
        // A null view name falls back to the activity's simple class name.
        setScreenName(view == null ? activity.getSimpleName() : view);
    }

    /**
     * Ignored in manual session mode, before initialization, or when manual video recording is
     * disabled in preferences. When applied, it clears the pause flag and sets the recording flag
     * before startVideoRecording, which may still refuse through its own checks.
     */
    public final void startScreenRecording() {
        UserXLog.logInfoTagged("UserX", "startScreenRecording requested");
        if (sessionState.isManualSession()) {
            UserXLog.logInfoTagged("UserX", "Manual video recording not allowed in manual session mode");
        } else if (isInitialized() && getInstance() != null) {
            if (PrefsStore.isManualVideoRecordEnabled()) {
                SystemEventTracker.onManualVideoStart();
                UserXLog.logInfoTagged("UserX", "startScreenRecording applied");
                pausedFlag.set(false);
                screenRecordingFlag.set(true);
                startVideoRecording();
            }
        }
    }

    @Override
    public void setTag(String eventName) {
        // Sends the name as a client-params event with a zero value and no extra data, going
        // through the same permission and background fallback as trackEvent.
        addClientParams(new ClientParamsRequest(DataUtils.getClientId(getContext()), 0.0f, null, eventName));
    }

    @Override
    public void setTags(String... selectors) {
        WebViewTracker.setExtraSelectors(selectors);
    }

    /**
     * SystemEventTracker reports whether the stream holds events. That result decides between a
     * full session upload on the executor and a direct upload of all sessions on the calling
     * thread.
     */
    public void onMemoryLevel(int memoryLevel) {
        UserXLog.logInfoTagged("UserX", "onGoToBackground, memoryLevel: " + memoryLevel);
        boolean hasEvents = SystemEventTracker.onTrimMemory(memoryLevel);
        Context context = getContext();
        // This level and every higher one stop recording. The activity callbacks stay registered
        // (false) so the app can resume tracking.
        if (context != null && memoryLevel >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            stopRecording(false);
            ScreenshotUtils.reset();
            MapSnapshots.reset();
            ActivityTracker.clearHolder();
            ScreenObserver.clearCurrentScreen();
            if (hasEvents) {
                taskRunner.execute(new ThreadRunner(context));
                return;
            }
            UserXLog.logInfoTagged("UserX", "trimMemory with empty stream, upload session ignored");
            UserXLog.logInfoTagged("UserX", "trying to upload video only");
            try {
                uploader.uploadAllSessions(true);
            } catch (Exception e) {
                UserXLog.logException("UserX", e);
            }
        }
    }

    @Override
    public String getDeviceSessionsUrl() {
        return AppConfig.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + PrefsStore.getExternalId();
    }

    @Override
    public void setVideoEnabled(boolean isRecording) {
        getInstance().settings.setCompatibleModeOnly(isRecording);
    }

    /**
     * An existing queue is reused, so events still queued survive a restart. A new worker starts
     * when there is none, when the old one is interrupted, or when it has died; stopUploadThread
     * interrupts the worker but leaves the field set, so the next call here replaces it.
     */
    public final void startEventWorker() {
        if (eventQueue == null) {
            eventQueue = new ArrayBlockingQueue<>(1000);
        }
        Thread current = worker;
        if (current == null || current.isInterrupted() || !worker.isAlive()) {
            worker = new Thread(new QueueConsumer(eventQueue));
            worker.start();
        }
    }

    @Override
    public void trackCustomScreen(String value, String userId, String platform) {
        addClientParams(new ClientParamsRequest(DataUtils.getClientId(getContext()), 0.0f, null, value, userId, platform));
    }

    @Override
    public void setRecordingDelay(long delayMillis) {
        settings.setRecordingDelay(delayMillis);
    }

    /**
     * On success, the tracking flag is set before the worker starts and lifecycle callbacks are
     * registered, so a later startVideoRecording sees tracking as active.
     */
    public boolean startTrackingSession() {
        // && binds tighter than ||. Either automatic mode is on with recording allowed, or manual
        // mode is on with recording allowed and a manual start accepted.
        if (!sessionState.isManualSession() && isSessionRecordingAllowed() || isSessionRecordingAllowed() && sessionState.isManualSession() && sessionState.isReady()) {
            sessionState.setTracking(true);
            startEventWorker();
            registerLifecycle(findCurrentApplication());
            UserXLog.logInfoTagged("UserX", "tracking session started");
            return true;
        }
        UserXLog.logInfoTagged("UserX", "tracking session not allowed");
        return false;
    }

    /**
     * A positive delay posts the start to the main looper after that many milliseconds. A zero or
     * negative delay starts at once on the calling thread.
     */
    @Override
    public void startScreenRecordingWithDelay() {
        long delayMillis = settings.getRecordingDelay();
        if (delayMillis > 0L) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Recorder.startDeferredScreenRecording(Recorder.this);
                }
            }, delayMillis);
        } else {
            startScreenRecording();
        }
    }

    @Override
    public void setVideoQualityMedium() {
        getInstance().settings.setVideoQuality(VideoQuality.MEDIUM);
        PrefsStore.setVideoQuality(VideoQuality.MEDIUM.getValue());
    }

    @Override
    public void resetIndexedEvents() {
        JsonMapParser.clear();
    }

    @Override
    public void enableAnalytics(boolean analyticsEnabled) {
        if (isInitialized()) {
            getInstance().settings.setAnalyticsEnabled(analyticsEnabled);
        }
    }

    /**
     * Even when session rules allow it, video starts only if the session state's shouldRecord
     * check passes; each refusal logs its own reason and returns false.
     */
    public boolean startVideoRecording() {
        String message;
        // Video requires an active session recording; the recording and manual-start rule are the
        // same as in startTrackingSession().
        if (!sessionState.isTracking()) {
            message = "Unable to start video recording without session recording!";
        } else if (!sessionState.isManualSession() && isSessionRecordingAllowed() || isSessionRecordingAllowed() && sessionState.isManualSession() && sessionState.isReady()) {
            if (sessionState.shouldRecord()) {
                videoRecorder.startRecording();
                UserXLog.logInfoTagged("UserX", "video recording started");
                return true;
            }
            message = "video recording not allowed: allowScreenRecording is false";
        } else {
            message = "video recording not allowed: session recording not allowed or manual start event not accepted";
        }
        UserXLog.logInfoTagged("UserX", message);
        return false;
    }

    @Override
    public String getSdkVersion() {
        return getInstance().settings.getUserId();
    }

    @Override
    public void setRotationEnabled(boolean crashlyticsEnabled) {
        settings.setCrashlyticsEnabled(crashlyticsEnabled);
    }

    /**
     * Releases the callbacks object first; unregistering is skipped when no application can be
     * found.
     */
    public final void unregisterCallbacks() {
        activityCallbacks.release();
        Application application = findCurrentApplication();
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(activityCallbacks);
        }
    }

    @Override
    public void refresh() {
        // Stores the low quality both in memory and in preferences, the same way the medium and
        // high variants do.
        getInstance().settings.setVideoQuality(VideoQuality.LOW);
        PrefsStore.setVideoQuality(VideoQuality.LOW.getValue());
    }

    @Override
    public void sendCustomEvent(String userId, String userProperties, String platform) {
        addClientParams(new ClientParamsRequest(DataUtils.getClientId(getContext()), 0.0f, null, userId, userProperties, platform));
    }

    /**
     * Does nothing when no worker was ever started. Queued events are discarded, and the worker
     * field is kept so startEventWorker can detect the interrupted thread.
     */
    public final void stopUploadThread() {
        if (worker != null) {
            worker.interrupt();
            if (eventQueue != null) {
                eventQueue.clear();
                eventQueue = null;
            }
        }
    }

    @Override
    public Bitmap captureScreenshot() {
        return ScreenshotUtils.captureScreenshot(null, null, true, false, getVideoQuality(), false, true);
    }

    @Override
    public void setViewLimit(int viewId, Object map) {
        if (isInitialized()) {
            trackIntervalEvent(viewId, map, 1000L);
        }
    }

    @Override
    public void trackNamedEvent(Object screen, String name) {
        // An empty or null name falls back to the screen's runtime class name.
        setScreenName(TextUtils.isEmpty(name) ? screen.getClass().getSimpleName() : name);
    }

    @Override
    public void trackIndexedEvent(Object object, int index) {
        JsonMapParser.add(object, index);
    }

    @Override
    public void setUploadOnWifi(boolean isEnabled) {
        getInstance().settings.setThirdPartyEnabled(isEnabled);
    }

    /**
     * Marks the current session as pending, so uploadSession in trigger mode keeps and uploads it
     * instead of deleting it.
     */
    @Override
    public void stopRecording() {
        UserXLog.logInfoTagged("UserX", "mark session to upload");
        sessionState.setPendingStart(true);
    }

    @Override
    public void setNetworkCapture(boolean isEnabled) {
        getInstance().settings.setTextWatcherEnabled(isEnabled);
    }

    /**
     * Acts only after stopScreenRecording has set the pause flag. It repeats the stop without
     * reporting through it, and reports a manual video stop here only outside manual session mode.
     */
    public void forceStopManual() {
        Recorder instance = getInstance();
        if (instance.pausedFlag != null && instance.pausedFlag.get()) {
            UserXLog.logInfoTagged("UserX", "force manual stop");
            instance.stopScreenRecording(false);
            if (!sessionState.isManualSession()) {
                SystemEventTracker.onManualVideoStop();
            }
        }
    }

    @Override
    public void setEndpoint(String apiKey) {
        EventLogger.trace("UserX.init start (manual mode)");
        startInitialization(null, apiKey, true, false);
    }

    @Override
    public void trackLongEvent(Object mapView, long intervalMillis) {
        if (isInitialized()) {
            trackScreenEvent(mapView, intervalMillis, MapSnapshots.enabled);
        }
    }

    @Override
    public void setCrashReporting(boolean hideEnabled) {
        WebViewTracker.hideEnabled.set(hideEnabled);
    }

    @Override
    public String getSessionUrl() {
        // Returns null when there is no current activity or no activity id yet.
        if (ActivityTracker.findCurrentActivity() == null || ActivityTracker.getActivityId() == null) {
            return null;
        }
        return AppConfig.getConsoleUrl() + "console/videosessions/singleSession?activityId=" + ActivityTracker.getActivityId();
    }

    /**
     * Empties the whole shared list of registered views, but only after initialization.
     */
    @Override
    public void clearCache() {
        if (isInitialized()) {
            views.clear();
        }
    }

    public void resetTouch() {
        if (isInitialized()) {
            WebViewTracker.reset();
        }
    }

    @Override
    public void setPersistent(boolean sendOnWifi) {
        getInstance().settings.setUploadOnWifi(sendOnWifi);
    }

    /**
     * Mirrors startScreenRecording's guards. It finishes video, sets the pause flag, clears the
     * recording flag, and reports the stop only when the argument is true, as pause() passes.
     */
    public void stopScreenRecording(boolean requirePauseAllowed) {
        UserXLog.logInfoTagged("UserX", "stopScreenRecording requested");
        if (sessionState.isManualSession()) {
            UserXLog.logInfoTagged("UserX", "Manual video recording not allowed in manual session mode");
        } else if (isInitialized() && getInstance() != null && PrefsStore.isManualVideoRecordEnabled()) {
            videoRecorder.finishRecording();
            pausedFlag.set(true);
            screenRecordingFlag.set(false);
            UserXLog.logInfoTagged("UserX", "stopScreenRecording applied");
            if (requirePauseAllowed) {
                SystemEventTracker.onManualVideoStop();
            }
        }
    }

    @Override
    public void linkScreens(Class from, String namePrefix, Class to, String nameBase) {
        // Only the source screen and its name are used; the target screen and its name are
        // ignored.
        setViewTag(from, namePrefix);
    }

    @Override
    public void trackEventWithParams(String name, HashMap params) {
        addClientParams(new ClientParamsRequest(DataUtils.getClientId(getContext()), 0.0f, null, name, params));
    }

    @Override
    public void maskSurface(SurfaceView surfaceView) {
        if (surfaceView != null) {
            ScreenshotUtils.addSurfaceView(surfaceView);
        }
    }

    @Override
    public void setMaskingEnabled(boolean isEnabled) {
        getInstance().settings.setKeepPreviousMasksEnabled(isEnabled);
    }

    public ActivityCallbacks getActivityCallbacksInstance() {
        return activityCallbacks;
    }

    @Override
    public void trackEvent(String eventName) {
        addClientParams(new ClientParamsRequest(DataUtils.getClientId(getContext()), 0.0f, null, eventName));
    }

    @Override
    public void ignoreScreens(Class... screens) {
        ScreenObserver.setIgnoredScreens(screens);
    }

    /**
     * Pruning first keeps the view listed at most once; a null view only triggers pruning and is
     * never added.
     */
    @Override
    public void blurView(View view) {
        if (isInitialized()) {
            maskView(view);
            if (view != null) {
                views.add(new WeakReference(view));
            }
        }
    }

    @Override
    public void setAnonymous(boolean isAnonymous) {
        getInstance().settings.setManualMode(isAnonymous);
    }

    @Override
    public void trackIntervalEvent(int viewId, Object map, long interval) {
        if (isInitialized()) {
            MapSnapshots.setGoogleMap(viewId, map, interval);
        }
    }

    public RecorderHolder getVideoRecorder() {
        return videoRecorder;
    }

    @Override
    public void unmaskViews(View... views) {
        if (isInitialized()) {
            for (View maskView : views) {
                maskView(maskView);
            }
        }
    }

    @Override
    public void setScreenName(Class screen) {
        setScreenName(screen.getSimpleName());
    }

    @Override
    public void trackNamedEvent(Object player) {
        trackNamedEvent(player, null);
    }

    /**
     * unmaskViews prunes each view before it is re-added. A null element is added as an empty weak
     * reference, which the next maskView pass removes.
     */
    @Override
    public void maskViews(View... views) {
        if (isInitialized()) {
            unmaskViews(views);
            for (View view : views) {
                Recorder.views.add(new WeakReference(view));
            }
        }
    }

    /**
     * Stops a manual session, and is refused when trigger recording is not allowed.
     */
    @Override
    public void forceUpload() {
        UserXLog.logInfoTagged("UserX", "manual session stop requested");
        if (!sessionState.isTriggerRecordingAllowed()) {
            UserXLog.logInfoTagged("UserX", "stopSession not allowed");
            return;
        }
        // Order matters: the stop event is reported, recording is paused, and callbacks are
        // released before the session is finished and reset. The tracking flag is cleared last.
        SystemEventTracker.onManualSessionStop();
        sessionState.pauseRecording();
        stopRecording(true);
        EventLogger.finishSession(getContext(), false);
        EventLogger.resetSession();
        sessionState.setTracking(false);
    }

    @Override
    public void setLowMemoryMode(boolean lowMemoryMode) {
        if (isInitialized()) {
            getInstance().settings.setLowMemoryMode(lowMemoryMode);
        }
    }

    @Override
    public void trackWithDuration(Object mapView, long intervalMillis) {
        if (isInitialized()) {
            MapSnapshots.setGoogleMapView(mapView, intervalMillis);
        }
    }

    @Override
    public void setUserAttributes(Attribute... attributes) {
        // A null or empty attribute array is logged and ignored, so the stored attributes stay
        // unchanged.
        if (attributes == null || attributes.length == 0) {
            UserXLog.logInfoTagged("UserX", "received empty user attributes");
            return;
        }
        UserXLog.logInfoTagged("UserX", "received user attributes");
        EventLogger.setUserAttributes(attributes);
    }

    @Override
    public boolean isRecording() {
        return PrefsStore.isAllowSaveVideo();
    }

    @Override
    public void setScreenName(String screenName) {
        // Before initialization the name is held by ScreenObserver instead of being reported.
        if (!isInitialized()) {
            UserXLog.logInfoTagged("UserX", "Screen registration holded, UserX not initialed or no valid activity. Title: " + screenName);
            ScreenObserver.setHeldScreen(screenName);
            return;
        }
        ScreenObserver.reportManualScreen(screenName);
    }

    @Override
    public void flush() {
        settings.setDebugLogging(true);
    }

    @Override
    public void hideView(Object mapView) {
        if (isInitialized()) {
            trackWithDuration(mapView, 1000L);
        }
    }

    @Override
    public void pause() {
        stopScreenRecording(true);
    }

    // Lazily holds the API singleton.
    public abstract static class Holder {
        /**
         * Created on the first access of Holder.api; JVM class initialization runs this only once
         * and is thread-safe, and it builds the instance through createInstance.
         */
        public static final UserXApi api = Recorder.obtainInstance();
    }
}
