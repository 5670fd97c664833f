package app.recording;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes a frame whenever the screen changes: at most PrefsStore.getFps() a second, only while
 * recording is allowed, not during a scroll nor while a fragment animates (the change is taken once
 * either is over), and not past the storage limit. A frame identical to the last one is not saved.
 */
public class FrameRecorder extends AbstractRecorder implements TimerHelper.ChangeListener {
    public String lastHash;
    public long lastFrameTime;
    public volatile long lastScrollTime;

    @Override
    public void startRecording() {
        TimerHelper.getInstance().startTimers(this);
    }

    @Override
    public void onChange() {
        onFrame(TimeUtils.elapsedRealtime());
    }

    @Override
    public synchronized void onFrame(long timestamp) {
        // A change that comes too early or during a scroll is taken once it may be, not dropped.
        long wait = Math.max(lastFrameTime + 1000 / PrefsStore.getFps(), lastScrollTime) - timestamp;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                return;
            }
            timestamp += wait;
        }
        if (!Recorder.getInstance().getSessionState().shouldRecord()) {
            return;
        }
        Activity activity = ActivityTracker.findCurrentActivity();
        if (activity == null) {
            return;
        }
        if (FragmentTracker.isAnimating(activity)) {
            // A change while a fragment animates is taken once its animation time is over.
            StreamEntry fragment = FragmentTracker.lastFragment;
            try {
                Thread.sleep(Math.max(0, fragment.getStartTime() + fragment.getDuration() - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
            onFrame(TimeUtils.elapsedRealtime());
            return;
        }
        if (FileUtils.getCacheSize() > Recorder.getStorageLimit()) {
            SystemEventTracker.onScreenCaptureSkipped();
            return;
        }
        List<WindowInfo> windows = new ArrayList<>();
        ScreenObserver.updateScreenFromViews(activity, windows);
        Bitmap bitmap = ScreenshotUtils.captureScreenshot(windows, activity, true, false, Recorder.getVideoQuality(), true, true);
        if (bitmap == null) {
            return;
        }
        ScreenshotRecord record = FileUtils.saveScreenshot(bitmap, lastHash);
        if (record != null) {
            lastHash = record.getHash();
        }
        lastFrameTime = timestamp;
    }

    @Override
    public void stop() {
        TimerHelper.getInstance().stopTimers();
    }

    @Override
    public void release() {
        stop();
        lastHash = null;
    }

    @Override
    public void setLastScrollTime(long lastScrollTime) {
        this.lastScrollTime = lastScrollTime;
    }
}
