package app.recording;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the SDK's tests. Robolectric gives each test a fresh Application but keeps the SDK's
 * static state between the tests of one sandbox, so it is set back here before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    protected Application app;
    protected Recorder recorder;

    @Before
    public void resetSdk() {
        app = RuntimeEnvironment.getApplication();
        recorder = (Recorder) Recorder.getApi();
        recorder.stopUploadThread();
        if (recorder.videoRecorder != null) {
            recorder.videoRecorder.finishRecording();
        }
        Recorder.initialized.set(false);
        Recorder.applicationRef = null;
        Recorder.screenRecordingFlag.set(false);
        Recorder.views.clear();
        recorder.pausedFlag.set(false);
        recorder.settings = SdkSettings.instance = new SdkSettings();
        RecordState state = recorder.sessionState;
        for (java.util.concurrent.atomic.AtomicBoolean flag : new java.util.concurrent.atomic.AtomicBoolean[]{
                state.initialized, state.recording, state.paused, state.manualMode, state.triggerArmed, state.pendingStart}) {
            flag.set(false);
        }
        recorder.activityCallbacks.reset();
        recorder.activityCallbacks.setThirdPartyEnabled(false);
        PrefsStore.instance = null;
        PrefsStore.getInstance(app);
        AppConfig.instance = null;
        AppConfig.getInstance(app);
        EventLogger.resetSession();
        EventLogger.traceEvents.clear();
        ActivityTracker.currentHolder = null;
        ActivityTracker.pendingHolder = null;
        ActivityTracker.activityId = null;
        ScreenObserver.current = null;
        ScreenObserver.heldScreen = null;
        ScreenObserver.ignoredClasses.clear();
        BackgroundEvents.clearPending();
        HttpRequest.cache = null;
        TimerHelper.getInstance().stopTimers();
        TimerHelper.getInstance().lastSampledValue = 0;
        ApiService.setShouldContinue(true);
        ScreenshotUtils.reset();
        ScreenshotUtils.keyboardVisible.set(false);
        ScreenshotUtils.textWatcherInjected.set(false);
        MapSnapshots.googleMaps.clear();
        MapSnapshots.yandexMaps.clear();
        WebViewTracker.reset();
        SystemEventTracker.notEnoughSpaceReported.set(false);
    }

    @After
    public void stopSdk() {
        recorder.stopUploadThread();
        TimerHelper.getInstance().stopTimers();
    }

    /**
     * The JSON lines of the current session's event stream.
     */
    protected List<JSONObject> sessionLines() throws Exception {
        return streamLines(EventLogger.getCurrentFolder());
    }

    protected List<JSONObject> streamLines(String folder) throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        File file = new File(EventLogger.getRawStreamPath(folder));
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                lines.add(new JSONObject(line));
            }
        }
        return lines;
    }

    /**
     * The session lines of one type, as "TYPE name-or-detail" strings.
     */
    protected List<JSONObject> linesOfType(String type) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject line : sessionLines()) {
            if (type.equals(line.getString("type"))) {
                result.add(line);
            }
        }
        return result;
    }
}
