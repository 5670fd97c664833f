/*
 * Runs the SDK against the test console of the SdkTest base to check background work end to end:
 * config requests storing settings, account blocking, alarm and job services running their tasks,
 * session uploads with their deletion and retry rules, trigger mode and time sync. Most tests
 * start the console, initialize the SDK with a key, drive the app through activities and memory
 * trims, and then run the matching job. Files, preferences and what the console received are
 * checked afterwards.
 */
package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobService;

import pro.ixrivia.dmtmeditation.MainActivity;
import pro.userx.server.alarm.ApiAlarmService;
import pro.userx.server.job.ApiJobService;
import pro.userx.server.model.response.SendingMethod;

public class ConsoleTest extends SdkTest {
    @Test
    public void theConfigsJobStoresTheSettingsOfTheKey() throws Exception {
        // The key decides the settings the console answers with; for this key the test expects 2
        // fps, no video saving and any connection.
        startConsole();
        Recorder.getApi().initialize(app, "novideo-key", false);
        runJob(CONFIGS);
        assertEquals(2, PrefsStore.getFps());
        assertFalse(PrefsStore.isAllowSaveVideo());
        assertEquals(SendingMethod.ANY, PrefsStore.getSendingMethod());
        // A stamp above zero shows that the time of the config request was stored.
        assertTrue(PrefsStore.getLastConfigsRequestStamp() > 0);
    }

    @Test
    public void aBlockedKeyIsRefusedAtTheNextInit() throws Exception {
        startConsole();
        Recorder.getApi().initialize(app, "blocked-key", false);
        runJob(CONFIGS);
        assertEquals(3600000, PrefsStore.getAccountInactiveTime());
        // Clearing the initialized flag makes isInitialized afterwards depend on the second call
        // alone, which meets the inactive time stored by the first config request.
        Recorder.initialized.set(false);
        Recorder.getApi().initialize(app, "blocked-key", false);
        assertFalse(Recorder.isInitialized());
    }

    @Test
    public void theAlarmServiceRunsTheTaskOfItsIntent() throws Exception {
        startConsole();
        Recorder.getApi().initialize(app, "novideo-key", false);
        // ACTION names the task by its TaskType name; REQUEST is an empty JSON object.
        Intent intent = new Intent().putExtra("ACTION", TaskType.REQUEST_CONFIGS.name()).putExtra("REQUEST", "{}");
        // startCommand(0, 1) passes start id 1, which the service is expected to hand back to
        // stopSelf once its task has run.
        ApiAlarmService service = Robolectric.buildService(ApiAlarmService.class, intent).create().startCommand(0, 1).get();
        // Polls up to 250 × 20 ms, about 5 s, because the task finishes after startCommand has
        // returned.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertEquals(2, PrefsStore.getFps());
        assertEquals(1, shadowOf(service).getStopSelfId());
    }

    /**
     * Records the id of each job that the service reports finished.
     */
    @Implements(JobService.class)
    public static class ShadowFinishedJobs extends ShadowJobService {
        /**
         * Static and copy-on-write, so jobFinished calls from other threads can add ids while the
         * test's polling loop reads the list.
         */
        static final List<Integer> finished = new CopyOnWriteArrayList<>();

        @Implementation
        protected void jobFinished(JobParameters params, boolean wantsReschedule) {
            finished.add(params.getJobId());
        }
    }

    @Test
    @Config(shadows = ShadowFinishedJobs.class)
    public void twoJobsStartedTogetherAreEachFinished() throws Exception {
        startConsole();
        ApiJobService service = Robolectric.buildService(ApiJobService.class).create().get();
        // Both jobs are started before any wait, so their tasks overlap; each gets its TaskType
        // name under ACTION.
        for (int jobId : new int[]{CONFIGS, ICON}) {
            PersistableBundle extras = new PersistableBundle();
            extras.putString("ACTION", (jobId == CONFIGS ? TaskType.REQUEST_CONFIGS : TaskType.UPLOAD_ICON).name());
            // JobParameters is built through its full constructor with just the job id and the
            // extras filled in.
            service.onStartJob(new JobParameters(null, null, jobId, extras, new Bundle(), null, 0, false, false, false, null, null, null));
        }
        for (int i = 0; i < 250 && ShadowFinishedJobs.finished.size() < 2; i++) {
            Thread.sleep(20);
        }
        // Compared as sets because the two jobs may finish in either order.
        assertEquals(Set.of(CONFIGS, ICON), new HashSet<>(ShadowFinishedJobs.finished));
    }

    @Test
    public void framesTheConsoleRefusedAreDroppedWithTheSentStream() throws Exception {
        startConsole();
        Recorder.getApi().initialize(app, "novideo-key", false);
        runActivity();
        String session = EventLogger.getCurrentFolder();
        // 20 is ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN, the signal that the app's UI has left
        // the screen.
        app.onTrimMemory(20);
        runJob(SESSION);
        // The console's describe text lists what it received by session folder and file name: the
        // stream is there, the refused frames are not, and the local folder is gone as well.
        assertTrue(console.describe().contains(session + "/events.stream"));
        assertFalse(console.describe().contains(session + "/screens.bin"));
        assertFalse(new File(EventLogger.getFolderPath(session)).exists());
    }

    @Test
    public void aFailingConsoleLeavesTheSessionWholeAndTheVideoOnlyUploadItsFrames() throws Exception {
        startConsole();
        Recorder.getApi().initialize(app, "demo-key", false);
        runActivity();
        String session = EventLogger.getCurrentFolder();
        // With the console stopped, every upload of the first job fails.
        console.stop();
        app.onTrimMemory(20);
        runJob(SESSION);
        // After the failure, the raw stream and the frame chunk both stay on disk, and the
        // service's shouldContinue flag is off.
        assertTrue(new File(EventLogger.getRawStreamPath(session)).exists());
        assertTrue(new File(EventLogger.getChunkPath(session)).exists());
        assertFalse(ApiService.getShouldContinue().get());

        // The restarted console may have a new address, so the SDK is pointed at it through
        // userx.consoleUrl, and the flag the failure cleared is set again before the retry.
        System.setProperty("userx.consoleUrl", console.start());
        ApiService.setShouldContinue(true);
        // 40 is ComponentCallbacks2.TRIM_MEMORY_BACKGROUND.
        app.onTrimMemory(40);
        runJob(SESSION);
        // This run still sends nothing of the session; uploadStream then sends the stream
        // directly.
        assertFalse(console.describe().contains(session));
        new SessionUploader(app).uploadStream(session, false);
        app.onTrimMemory(40);
        runJob(SESSION);
        // With the stream on the console, the next run uploads the frames as well.
        assertTrue(console.describe().contains(session + "/screens.bin"));
    }

    @Test
    public void inTriggerModeOnlyASessionMarkedToUploadIsKept() throws Exception {
        startConsole();
        // The third argument turns on trigger mode, which the first session line records.
        Recorder.getApi().initialize(app, "demo-key", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String dropped = EventLogger.getCurrentFolder();
        assertTrue(sessionLines().get(0).getBoolean("triggerMode"));
        // Leaving the screen with nothing marked ends the first session, and the job deletes it
        // unsent.
        controller.pause().stop();
        app.onTrimMemory(20);
        runJob(SESSION);
        assertFalse(new File(EventLogger.getFolderPath(dropped)).exists());

        // Coming back starts a new session folder, whose second line is the ACTIVITY event.
        controller.start().resume();
        String marked = EventLogger.getCurrentFolder();
        assertEquals("ACTIVITY", sessionLines().get(1).getString("type"));
        // stopRecording is the only step this session has that the first lacked, and this session
        // is the one uploaded.
        Recorder.getApi().stopRecording();
        controller.pause().stop();
        app.onTrimMemory(20);
        runJob(SESSION);
        assertTrue(console.describe().contains(marked + "/events.stream"));
        assertFalse(console.describe().contains(dropped));
    }

    @Test
    public void sessionsOlderThanAWeekAreDeletedUnsent() throws Exception {
        startConsole();
        Recorder.getApi().initialize(app, "demo-key", false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // finishSession ends the current session and returns its folder name.
        String old = EventLogger.finishSession(app, false);
        File folder = new File(EventLogger.getFolderPath(old));
        // 8 × 24 × 3600 × 1000 = 691,200,000 ms, eight days back, past the one-week age; the L on
        // the last factor makes the product a long.
        assertTrue(folder.setLastModified(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L));
        app.onTrimMemory(20);
        runJob(SESSION);
        assertFalse(folder.exists());
        assertFalse(console.describe().contains(old));
    }

    @Test
    public void timeSyncUsesTheServerTimeOnceKnown() throws Exception {
        final long offset = 3_600_000;
        // Port 0 lets the system pick a free loopback port, read back below with getLocalPort.
        DatagramSocket sntp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Answers exactly one request, with receive and transmit times set 3_600_000 ms, one hour,
        // ahead of the local clock.
        Thread server = new Thread(() -> {
            try {
                NtpV3Impl request = new NtpV3Impl();
                sntp.receive(request.getDatagramPacket());
                NtpV3Impl answer = new NtpV3Impl();
                // In NTP, mode 4 marks a server reply and stratum 1 a primary source.
                answer.setMode(4);
                answer.setVersion(3);
                answer.setStratum(1);
                // Echoing the request's transmit time as the originate time lets the client match
                // the reply to its request.
                answer.setOriginateTimeStamp(request.getTransmitTimeStamp());
                answer.setReceiveTimeStamp(TimeStamp.getNtpTime(System.currentTimeMillis() + offset));
                answer.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis() + offset));
                DatagramPacket packet = answer.getDatagramPacket();
                packet.setSocketAddress(request.getDatagramPacket().getSocketAddress());
                sntp.send(packet);
            } catch (Exception ignore) {
            }
        });
        server.start();
        String ntpServer = System.getProperty("userx.ntpServer");
        System.setProperty("userx.ntpServer", "localhost:" + sntp.getLocalPort());
        try {
            // Before any sync, server time stays within a minute of the local clock.
            assertTrue(Math.abs(TimeUtils.getServerTime() - System.currentTimeMillis()) < 60_000);
            // The application is put into Recorder's weak reference before syncTime runs.
            Recorder.applicationRef = new java.lang.ref.WeakReference(app);
            TimerHelper.syncTime(false);
            // The reply arrives later; getServerTimeOrNull stays null until then, so the loop
            // waits up to 5 s.
            for (int i = 0; i < 250 && TimeUtils.getServerTimeOrNull() == null; i++) {
                Thread.sleep(20);
            }
            // Server time is now the local clock plus the one-hour offset, within a minute.
            assertTrue(Math.abs(TimeUtils.getServerTime() - System.currentTimeMillis() - offset) < 60_000);
        } finally {
            System.setProperty("userx.ntpServer", ntpServer);
            sntp.close();
        }
    }
}
