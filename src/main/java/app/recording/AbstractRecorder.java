package app.recording;

/**
 * Takes the frames of the screen video.
 */
public abstract class AbstractRecorder {

    public abstract void startRecording();

    public abstract void onFrame(long timestamp);

    public abstract void stop();

    public abstract void release();

    public abstract void setLastScrollTime(long lastScrollTime);
}
