/*
 * Holds the SDK's runtime settings in one lazily created shared object. Its public fields carry
 * the defaults and are read and written either directly or through plain getters and setters.
 * getInstance builds the object on its first call and returns that same object afterwards, as long
 * as nothing reassigns the public static field.
 */
package app.recording;

import pro.userx.server.model.response.VideoQuality;

public class SdkSettings {

	/**
	 * Public and not final, so any code can replace or null it; a null value makes the next
	 * getInstance call build a fresh object with every default restored.
	 */
	public static SdkSettings instance;

	/**
	 * Seven boolean switches start on: textWatcherEnabled, analyticsEnabled, debugEnabled,
	 * keepPreviousMasksEnabled, compatDrawEnabled, uploadOnWifi and crashlyticsEnabled; the other
	 * eight start off.
	 */
	public boolean textWatcherEnabled = true;
	public boolean analyticsEnabled = true;
	public boolean debugEnabled = true;
	public boolean keepPreviousMasksEnabled = true;
	public VideoQuality videoQuality = VideoQuality.LOW;
	/**
	 * 104857600 bytes is 100 × 1024 × 1024.
	 */
	public long maxStorageBytes = 104857600L;
	/**
	 * Takes FragmentTracker.defaultDuration as it stands when the instance is built; this class
	 * has no accessor for it, so it is used through the public field.
	 */
	public long sizeLimit = FragmentTracker.defaultDuration;
	public long lastEventMillis = 0;
	public int maskPadding = 0;
	public boolean manualMode = false;
	public boolean verbose = false;
	public long sessionDurationLimit = -1;
	public boolean compatibleModeOnly = false;
	public boolean compatDrawEnabled = true;
	public boolean uploadOnWifi = true;
	public boolean blocked = false;
	public boolean videoRecordingEnabled = false;
	public boolean thirdPartyEnabled = false;
	public boolean debugLogging = false;
	public boolean crashlyticsEnabled = true;
	public long sendingDelay = 150;
	public boolean lowMemoryMode = false;
	public long recordingDelay = 0;


	/**
	 * Creates the object only while the field is null, so every later call returns the same object
	 * with whatever fields earlier callers changed.
	 */
	public static SdkSettings getInstance() {
		if (instance == null) {
			instance = new SdkSettings();
		}
		return instance;
	}

	public boolean isCompatDrawEnabled() {
		return compatDrawEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public boolean isUploadOnWifi() {
		return uploadOnWifi;
	}

	public void setCompatibleModeOnly(boolean compatibleModeOnly) {
		this.compatibleModeOnly = compatibleModeOnly;
	}

	public boolean isCrashlyticsEnabled() {
		return crashlyticsEnabled;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isManualMode() {
		return manualMode;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
	}

	public boolean isVideoRecordingEnabled() {
		return videoRecordingEnabled;
	}

	public boolean isAnalyticsEnabled() {
		return analyticsEnabled;
	}

	public boolean isThirdPartyEnabled() {
		return thirdPartyEnabled;
	}

	public boolean isKeepPreviousMasksEnabled() {
		return keepPreviousMasksEnabled;
	}

	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public boolean isCompatibleModeOnly() {
		return compatibleModeOnly;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDebugLogging() {
		return debugLogging;
	}

	public long getLastEventMillis() {
		return lastEventMillis;
	}

	public void setMaskPadding(int maskPadding) {
		this.maskPadding = maskPadding;
	}

	public void setLastEventMillis(long lastEventMillis) {
		this.lastEventMillis = lastEventMillis;
	}

	/**
	 * The user id is kept in PrefsStore, not in a field.
	 */
	public String getUserId() {
		return PrefsStore.getUserId();
	}

	/**
	 * Writes straight to PrefsStore and changes no field here, so getUserId returns whatever
	 * PrefsStore then holds.
	 */
	public void setUserId(String userId) {
		PrefsStore.setUserId(userId);
	}

	public VideoQuality getVideoQuality() {
		return videoQuality;
	}

	public void setVideoQuality(VideoQuality videoQuality) {
		this.videoQuality = videoQuality;
	}

	public boolean isTextWatcherEnabled() {
		return textWatcherEnabled;
	}

	public void setTextWatcherEnabled(boolean textWatcherEnabled) {
		this.textWatcherEnabled = textWatcherEnabled;
	}

	public long getSessionDurationLimit() {
		return sessionDurationLimit;
	}

	public void setSessionDurationLimit(long sessionDurationLimit) {
		this.sessionDurationLimit = sessionDurationLimit;
	}

	public void setCompatDrawEnabled(boolean compatDrawEnabled) {
		this.compatDrawEnabled = compatDrawEnabled;
	}

	public int getMaskPadding() {
		return maskPadding;
	}

	public void setMaxStorageBytes(long maxStorageBytes) {
		this.maxStorageBytes = maxStorageBytes;
	}

	public void setUploadOnWifi(boolean uploadOnWifi) {
		this.uploadOnWifi = uploadOnWifi;
	}

	public void setSendingDelay(long sendingDelay) {
		this.sendingDelay = sendingDelay;
	}

	public void setCrashlyticsEnabled(boolean crashlyticsEnabled) {
		this.crashlyticsEnabled = crashlyticsEnabled;
	}

	public long getMaxStorageBytes() {
		return maxStorageBytes;
	}

	public void setManualMode(boolean manualMode) {
		this.manualMode = manualMode;
	}

	public long getSendingDelay() {
		return sendingDelay;
	}

	public void setVideoRecordingEnabled(boolean videoRecordingEnabled) {
		this.videoRecordingEnabled = videoRecordingEnabled;
	}

	public void setAnalyticsEnabled(boolean isAnalyticsEnabled) {
		this.analyticsEnabled = isAnalyticsEnabled;
	}

	public void setThirdPartyEnabled(boolean thirdPartyEnabled) {
		this.thirdPartyEnabled = thirdPartyEnabled;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public void setKeepPreviousMasksEnabled(boolean keepPreviousMasksEnabled) {
		this.keepPreviousMasksEnabled = keepPreviousMasksEnabled;
	}


	public boolean isLowMemoryMode() {
		return lowMemoryMode;
	}

	public void setLowMemoryMode(boolean lowMemoryMode) {
		this.lowMemoryMode = lowMemoryMode;
	}

	public long getRecordingDelay() {
		return recordingDelay;
	}

	public void setRecordingDelay(long recordingDelay) {
		this.recordingDelay = recordingDelay;
	}
}
