/*
 * Declares the public operations of the recording SDK facade. They cover setup with an Application
 * and user id, recording and upload settings, screen and event tracking, view masking and session
 * URLs. The interface holds signatures only, so all behavior comes from the implementing class.
 * Several operations come in overloaded forms, such as init and initialize, the two
 * trackNamedEvent methods and the two setScreenName methods.
 */
package app.recording;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.userattributes.Attribute;

public interface UserXApi {

	void init(Application application, String userId);

	/**
	 * Its signature differs from init only by the persistent flag, which setPersistent also sets
	 * on its own.
	 */
	void initialize(Application application, String userId, boolean persistent);

	void setLowMemoryMode(boolean lowMemory);

	void setTimeoutMillis(long timeout);

	void setAnalyticsEnabled(boolean enabled);

	void setVideoQualityMedium();

	void pause();

	void stop();

	void refresh();

	String getSessionUrl();

	void flush();

	void resetIndexedEvents();

	void setTag(String tag);

	void setVideoQualityHigh();

	String getSdkVersion();

	void setUserId(String userId);

	Bitmap captureScreenshot();

	void setPersistent(boolean persistent);

	void setSendingEnabled(boolean enabled);

	/**
	 * Takes Object rather than View, so any object compiles as an argument, as in the other
	 * tracking methods with Object parameters.
	 */
	void trackNamedEvent(Object view);

	void tagView(Object object, Object tag);

	void setEndpoint(String endpoint);

	void setDebug(boolean debug);

	void trackWithDuration(Object object, long sleep);

	void trackTimedEvent(Object object, Object name, long sleep);

	void setViewLimit(int limit, Object object);

	void setVideoLimit(int videoLimit);

	void setVideoFps(int fps);

	void trackIntervalEvent(int interval, Object object, long fps);

	void trackNamedEvent(Object object, String event);

	void setScreenshotsEnabled(boolean capture);

	void trackScreen(final Object mode);

	void setCustomFlag(String key, boolean value);

	void setAutoSync(boolean autoSync);

	void forceUpload();

	boolean isRecording();

	void setRecordingEnabled(boolean showcase);

	void setMaxStorageBytes(long maxStorageBytes);

	void setRecordingDelay(long syncInterval);

	void trackCustomScreen(String mode, String name, String label);

	void sendCustomEvent(String screenName, String label, String value);

	void setScreenName(String tag);

	void linkScreens(Class firstScreenClass, String firstTag, Class secondScreenClass, String secondTag);

	void setCrashReporting(boolean onCrashReport);

	void trackLongEvent(Object mode, long duration);

	void setVideoEnabled(boolean videoEnabled);

	void setViewTag(Class contextClass, String screenName);

	/**
	 * Varargs methods such as this accept an array or no values at all, so implementations must
	 * cope with an empty array.
	 */
	void trackWebView(WebView webView, String... tags);

	void ignoreScreens(Class... screens);

	void setUserAttributes(Attribute... attributes);

	void hideView(Object object);

	void maskSurface(SurfaceView surfaceView);

	void setNetworkCapture(boolean enabled);

	void setImageQuality(int imageQuality);

	void enableAnalytics(boolean captureEnabled);

	void setLoggingEnabled(boolean enabled);

	void maskViews(View... views);

	void unmaskViews(View... views);

	void maskView(View view);

	void unmaskView(View view);

	void setUploadOnWifi(boolean state);

	void startScreenRecordingWithDelay();

	void stopRecording();

	void setTags(String... tags);

	void setEnabled(boolean enabled);

	void setScreenName(Class screen);

	void setThirdPartyId(ThirdPartyId thirdParty, String id);

	void trackScreenEvent(Object screen, long item, boolean pinch);

	void setAnonymous(boolean showcase);

	void setDelay(long duration);

	void trackIndexedEvent(Object object, int event);

	void blurView(View view);

	void clearCache();

	void trackEvent(String type);

	/**
	 * Takes a raw HashMap, so key and value types are not checked at compile time.
	 */
	void trackEventWithParams(String name, HashMap parameters);

	String getDeviceSessionsUrl();

	void setRotationEnabled(boolean state);

    void setMaskingEnabled(boolean state);
}
