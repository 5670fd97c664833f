/*
 * Runs a one-off time sync request on the AsyncTask pool and a repeating change detector.
 * startTimers schedules a task that, while session recording is allowed, samples MetricsReader for
 * the current activity. It calls the listener whenever a sample differs from the one before, and
 * stopTimers cancels it.
 */
package app.recording;

import android.app.Application;
import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

public class TimerHelper {

    public static TimerHelper instance;

    public Timer timer;

    public TimerTask timerTask;

    public long lastTickMillis = 0;

    public long lastSampledValue = 0;

    /**
     * The lock is taken only while no instance exists, and the second null check inside keeps two
     * threads that both saw null from each creating one.
     */
    public static TimerHelper getInstance() {
        if (instance == null) {
            synchronized (TimerHelper.class) {
                if (instance == null) {
                    instance = new TimerHelper();
                }
            }
        }
        return instance;
    }

    public static void syncTime(final boolean fromStart) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    UserXLog.logInfoTagged("TimerHelper", "syncTime start");
                    long start = System.currentTimeMillis();
                    Application application = Recorder.getContext();
                    HttpRequest httpRequest = HttpRequest.create()
                            .setHost(AppConfig.getNtpServer())
                            .setTimeoutMillis(4000)
                            .setContext(application)
                            .setRetryMillis(3000);
                    // Verbose mode is switched on through a static HttpRequest call, not on this
                    // request, and nothing here turns it off again.
                    if (fromStart) {
                        HttpRequest.enableVerbose();
                    }
                    httpRequest.execute();
                    long syncTimeProcessingMillis = System.currentTimeMillis() - start;
                    // Events are flushed on success and in the catch alike, so a failed sync still
                    // flushes.
                    EventLogger.flushEvents();
                    UserXLog.logInfoTagged("TimerHelper", "syncTime finished, processingTime: " + syncTimeProcessingMillis);
                } catch (Exception e) {
                    EventLogger.flushEvents();
                    UserXLog.logDebugError("TimerHelper", "syncTime error, msg: " + e.getMessage());
                }
            }
        });
    }

    public void startTimers(final ChangeListener listener) {
        // Cancels any earlier timer first, so only one keeps running. Its last sample goes too, so
        // the first tick sees a change and the screen as it is becomes the first frame.
        stopTimers();
        lastSampledValue = 0;
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Catching every Throwable keeps the task from throwing, which would end the Timer
                // thread and every later tick.
                try {
                    // Unless Recorder.isSessionRecordingAllowed() is true, the tick does nothing
                    // and lastTickMillis is left unchanged.
                    if (!Recorder.isSessionRecordingAllowed()) {
                        return;
                    }
                    long currentTimeMillis = System.currentTimeMillis();
                    long timeElapsed = currentTimeMillis - lastTickMillis;
                    // A tick within 100 ms of the previous allowed tick skips sampling but still
                    // moves lastTickMillis forward; the 700 ms start delay means the first tick
                    // always samples.
                    if (timeElapsed > 100) {
                        long currentMetricResult = MetricsReader.computeMetric(ActivityTracker.findCurrentActivity());
                        if (lastSampledValue != currentMetricResult) {
                            listener.onChange();
                        }
                        lastSampledValue = currentMetricResult;
                    }
                    lastTickMillis = currentTimeMillis;
                } catch (Throwable err) {

                }
            }
        };
        timer = new Timer();
        // First run after 700 ms, then runs 300 ms apart; a fresh Timer is built each time because
        // a cancelled Timer cannot schedule again.
        timer.schedule(timerTask, 700, 300);
    }

    public void stopTimers() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }

    public interface ChangeListener {

        void onChange();
    }
}
