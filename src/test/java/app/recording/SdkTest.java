/*
 * Base class for the SDK's Robolectric tests. Before each test it puts the SDK's static and
 * per-instance state back to a fresh start. After each test it stops the upload thread, the timers
 * and any console server. Its helpers start a local console server and point the SDK at it, run a
 * pending scheduled job through ApiJobService, start MainActivity until a frame chunk is on disk,
 * and read the session's event stream back as JSON lines.
 */
package app.recording;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pro.ixrivia.dmtmeditation.MainActivity;
import pro.userx.server.job.ApiJobService;
import console.ConsoleServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
        // The API object is cast to Recorder so that the package fields reset below can be
        // reached.
        recorder = (Recorder) Recorder.getApi();
        // The upload thread and any running video recording left by the previous test are ended
        // before the flags below are cleared.
        recorder.stopUploadThread();
        if (recorder.videoRecorder != null) {
            recorder.videoRecorder.finishRecording();
        }
        Recorder.initialized.set(false);
        Recorder.applicationRef = null;
        Recorder.screenRecordingFlag.set(false);
        Recorder.views.clear();
        recorder.pausedFlag.set(false);
        // One new settings object is stored in both places, so the recorder and
        // SdkSettings.instance share it.
        recorder.settings = SdkSettings.instance = new SdkSettings();
        RecordState state = recorder.sessionState;
        // Each of the six session flags is cleared, so no session counts as manual, recording,
        // paused or pending when a test starts.
        for (java.util.concurrent.atomic.AtomicBoolean flag : new java.util.concurrent.atomic.AtomicBoolean[]{
                state.manualSession, state.recording, state.paused, state.tracking, state.triggerArmed, state.pendingStart}) {
            flag.set(false);
        }
        recorder.activityCallbacks.reset();
        recorder.activityCallbacks.setThirdPartyEnabled(false);
        // Each singleton is dropped and then built again from this test's Application, so none
        // keeps the previous test's context.
        PrefsStore.instance = null;
        PrefsStore.getInstance(app);
        AppConfig.instance = null;
        AppConfig.getInstance(app);
        EventLogger.resetSession();
        EventLogger.traceEvents.clear();
        ActivityTracker.currentHolder = null;
        ActivityTracker.destroyedHolder = null;
        ActivityTracker.activityId = null;
        ScreenObserver.current = null;
        ScreenObserver.heldScreen = null;
        ScreenObserver.ignoredClasses.clear();
        BackgroundEvents.clearPending();
        // With no cache, HttpRequest.hasServerTime() returns false until a new SNTP request
        // succeeds.
        HttpRequest.cache = null;
        TimerHelper.getInstance().stopTimers();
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
        // The upload thread and timers are stopped again so that nothing writes into the next
        // test's state.
        recorder.stopUploadThread();
        TimerHelper.getInstance().stopTimers();
        // console is null unless startConsole() ran in this test, and only then is the saved
        // console URL put back.
        if (console != null) {
            console.stop();
            System.setProperty("userx.consoleUrl", consoleUrl);
        }
    }

    /**
     * Ids of scheduled jobs, passed to runJob(); after initialize() the first pending job has the
     * CONFIGS id.
     */
    protected static final int CONFIGS = 2147483147;
    protected static final int ICON = 2147483146;
    protected static final int SESSION = 2147483145;
    protected ConsoleServer console;
    private String consoleUrl;

    /**
     * Starts the console stand-in with its own settings and points the SDK at it.
     */
    protected ConsoleServer startConsole() throws Exception {
        // The settings file path is relative to the working directory, and the received uploads go
        // to a new temporary folder.
        console = new ConsoleServer(new File("stubs/console/console-settings.json"), Files.createTempDirectory("console").toFile());
        // The earlier value is kept so that stopSdk() can restore it.
        consoleUrl = System.getProperty("userx.consoleUrl");
        System.setProperty("userx.consoleUrl", console.start());
        return console;
    }

    /**
     * Runs the scheduled job with this id as Android would: ApiJobService started with the job's
     * parameters, until the service reports it finished. The job is then no longer pending.
     */
    protected void runJob(int jobId) throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = null;
        // Polls for up to 250 tries of 20 ms, about 5 seconds, since the job may be scheduled from
        // another thread; if it never appears, job stays null and the test fails at
        // job.getExtras().
        for (int i = 0; i < 250 && job == null; i++) {
            job = scheduler.getPendingJob(jobId);
            Thread.sleep(job == null ? 20 : 0);
        }
        // Cancelling removes the job from the pending list, so a later runJob() with the same id
        // waits for a new schedule.
        scheduler.cancel(jobId);
        ApiJobService service = Robolectric.buildService(ApiJobService.class).create().get();
        // Only the job id and the pending job's extras carry data; the other parameters are nulls,
        // zeros and falses.
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), new Bundle(), null, 0, false, false, false, null, null, null));
        // Waits for up to 500 tries of 20 ms, about 10 seconds, for the service to call
        // jobFinished.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /**
     * Starts MainActivity and lets the app run until the SDK took a frame of it.
     */
    protected MainActivity runActivity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each try advances the main looper's clock by 20 ms and sleeps 10 ms of real time so
        // background work can run; after 300 tries the activity is returned even if no chunk file
        // appeared, and with no current folder String.valueOf gives "null" as the folder name.
        for (int i = 0; i < 300 && !new File(EventLogger.getChunkPath(String.valueOf(EventLogger.getCurrentFolder()))).exists(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        return activity;
    }

    /**
     * The JSON lines of the current session's event stream.
     */
    protected List<JSONObject> sessionLines() throws Exception {
        return streamLines(EventLogger.getCurrentFolder());
    }

    /**
     * Reads the raw stream of the given folder, one JSON object per line; a missing file gives an
     * empty list, and a line that is not JSON makes JSONObject throw.
     */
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
        // Keeps the lines whose type matches exactly, as JSON objects; a line without a type field
        // makes getString throw.
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject line : sessionLines()) {
            if (type.equals(line.getString("type"))) {
                result.add(line);
            }
        }
        return result;
    }
}
