package app.recording;

public class RecorderHolder {
    public AbstractRecorder recorder;

    /**
     * The recorder is created lazily on first use. A no-op recorder is chosen when low-memory mode
     * is on at that moment.
     */
    public final AbstractRecorder getRecorder() {
        if (recorder == null) {
            recorder = Recorder.isLowMemoryMode() ? new NoOpRecorder() : new FrameRecorder();
        }
        return recorder;
    }

    public void pushTimestamp(long timestamp) {
        getRecorder().onFrame(timestamp);
    }

    public final void resetRecorder() {
        recorder = null;
    }

    public void startRecording() {
        getRecorder().startRecording();
    }

    public void setLastScrollTime(long lastScrollTime) {
        getRecorder().setLastScrollTime(lastScrollTime);
    }

    public void stopRecording() {
        getRecorder().stop();
    }

    /**
     * Release comes before reset, so the next call builds a fresh recorder.
     */
    public void finishRecording() {
        getRecorder().release();
        resetRecorder();
    }
}
