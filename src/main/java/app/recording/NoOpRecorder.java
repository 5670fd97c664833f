package app.recording;

/**
 * The recorder of low-memory mode: it records nothing.
 */
public class NoOpRecorder extends AbstractRecorder {

    @Override
    public void startRecording() {
    }

    @Override
    public void onFrame(long timestamp) {
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
    }

    @Override
    public void setLastScrollTime(long lastScrollTime) {
    }
}
