/*
 * Holds recording-session flags in atomic booleans that threads can read and flip without locks.
 * It combines them with stored preferences and Recorder's shared flags to decide whether video is
 * recorded and whether trigger recording may start.
 */
package app.recording;

import java.util.concurrent.atomic.AtomicBoolean;

public class RecordState {

    public final AtomicBoolean manualSession = new AtomicBoolean(false);

    public final AtomicBoolean recording = new AtomicBoolean(false);

    public final AtomicBoolean paused = new AtomicBoolean(false);

    public final AtomicBoolean tracking = new AtomicBoolean(false);

    public final AtomicBoolean triggerArmed = new AtomicBoolean(false);

    public final AtomicBoolean pendingStart = new AtomicBoolean(false);

    public void setManualSession(boolean value) {
        this.manualSession.set(value);
    }

    public boolean isManualSession() {
        return this.manualSession.get();
    }

    /**
     * Needs both a manual session and recording; the paused flag is not consulted.
     */
    public boolean isReady() {
        return this.manualSession.get() && this.recording.get();
    }

    /**
     * Reads Recorder's flags, not this object's fields, and checks them in order. Forced manual
     * video records only while recording and not paused; otherwise a paused manual setup stops;
     * allowed saving records when not recording or when manual video is off; anything else needs
     * manual video plus recording. With the defaults (saving allowed, manual on) the result is
     * true unless paused; with saving off it is true only during manual recording.
     */
    public boolean shouldRecord() {
        AtomicBoolean recordFlag = Recorder.getScreenRecordingFlag();
        // A missing flag counts as not recording.
        boolean recording = recordFlag != null && recordFlag.get();

        boolean allowSaveVideo = PrefsStore.isAllowSaveVideo();
        boolean manualVideo = PrefsStore.isManualVideoRecordEnabled();
        boolean paused = Recorder.getPausedFlag().get();

        if (AppConfig.isForceManualVideo()) {
            return recording && !paused;
        }

        if (manualVideo && paused) {
            return false;
        }

        if (allowSaveVideo && !recording) {
            return true;
        }
        if (allowSaveVideo && !manualVideo) {
            return true;
        }
        return manualVideo && recording;
    }

    public void setTracking(boolean tracking) {
        this.tracking.set(tracking);
    }

    public boolean isTracking() {
        return this.tracking.get();
    }

    public void setTriggerArmed(boolean armed) {
        this.triggerArmed.set(armed);
    }

    public void setPendingStart(boolean pending) {
        this.pendingStart.set(pending);
    }

    public boolean isPendingStart() {
        return this.pendingStart.get();
    }

    /**
     * Both methods keep recording and paused opposite, writing the two flags one after the other.
     */
    public void resumeRecording() {
        recording.set(true);
        paused.set(false);
    }

    public void pauseRecording() {
        recording.set(false);
        paused.set(true);
    }

    /**
     * Never possible in a manual session.
     */
    public boolean canStartTriggerRecording() {
        if (isManualSession()) return false;
        // The checks run in this order, so the server-permission log line appears only when
        // trigger mode is armed outside a manual session.
        if (!this.triggerArmed.get()) return false;
        if (!PrefsStore.isTriggerModeAllowed()) {
            UserXLog.logInfoTagged("RecordRuleService", "sdk initialized in trigger mode "
                    + "but server does not allow");
            return false;
        }
        return true;
    }

    public boolean isTriggerRecordingAllowed() {
        return PrefsStore.isAllowRecordSession() && isManualSession();
    }
}
