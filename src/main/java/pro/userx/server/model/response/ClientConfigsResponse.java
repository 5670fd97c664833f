/*
 * Carries the console's settings for the app as final fields, set once in the constructor. Getters
 * exist for only three of them: whether the app is blocked, for how long, and whether trigger mode
 * is allowed.
 */
package pro.userx.server.model.response;

/**
 * The settings that the console sends for this app.
 */
public class ClientConfigsResponse {
    public final boolean allowSaveVideo;
    public final SendingMethod sendingMethod;
    /**
     * Stored as a plain int with no range check here, so zero or negative values pass through
     * unchanged.
     */
    public final int fps;
    public final boolean crashlyticsEnabled;
    public final boolean googleAnalyticsEnabled;
    public final boolean needToUploadAppIcon;
    public final boolean allowRecordSession;
    public final boolean manualVideoRecordEnabled;
    public final boolean debug;
    public final boolean screensCompareDisabled;
    public final boolean blocked;
    public final long blockingDuration;
    public final boolean allowTriggerMode;

    /**
     * Takes thirteen parameters in field order. Many neighbouring slots share the boolean type, so
     * swapping two arguments still compiles and callers must keep this exact order.
     */
    public ClientConfigsResponse(boolean allowSaveVideo, SendingMethod sendingMethod, int fps,
                                 boolean crashlyticsEnabled, boolean googleAnalyticsEnabled,
                                 boolean needToUploadAppIcon, boolean allowRecordSession,
                                 boolean manualVideoRecordEnabled, boolean debug,
                                 boolean screensCompareDisabled, boolean blocked,
                                 long blockingDuration, boolean allowTriggerMode) {
        this.allowSaveVideo = allowSaveVideo;
        this.sendingMethod = sendingMethod;
        this.fps = fps;
        this.crashlyticsEnabled = crashlyticsEnabled;
        this.googleAnalyticsEnabled = googleAnalyticsEnabled;
        this.needToUploadAppIcon = needToUploadAppIcon;
        this.allowRecordSession = allowRecordSession;
        this.manualVideoRecordEnabled = manualVideoRecordEnabled;
        this.debug = debug;
        this.screensCompareDisabled = screensCompareDisabled;
        this.blocked = blocked;
        this.blockingDuration = blockingDuration;
        this.allowTriggerMode = allowTriggerMode;
    }

    public boolean isBlocked() {
        return blocked;
    }

    /**
     * Returned as received, with no conversion and no check against blocked.
     */
    public long getBlockingDuration() {
        return blockingDuration;
    }

    public boolean isAllowTriggerMode() {
        return allowTriggerMode;
    }
}
