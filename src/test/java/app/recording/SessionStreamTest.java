/*
 * Tests of what the SDK writes into the current session's event stream, driven through the public
 * API and Robolectric activities. Each test starts from the state SdkTest resets, calls API
 * methods in a set order around starting an activity, and then compares the stream with an
 * expected list. That list is either a compact "TYPE detail" summary or selected lines and fields.
 * The order of calls matters: several tests check that calls made before initialization or before
 * any activity still show up, or are refused, once an activity resumes.
 */
package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import pro.ixrivia.dmtmeditation.MainActivity;
import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.userattributes.Attribute;

public class SessionStreamTest extends SdkTest {

    /**
     * setup() drives the activity to resumed, and idling the main looper runs the work the SDK
     * posted during those callbacks before the test reads the stream.
     */
    private ActivityController<MainActivity> startActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * For each line, the detail is the first field present among phase, className, name, value and
     * kind; for example {"type":"ACTIVITY","phase":"RESUME"} gives "ACTIVITY RESUME", and a line
     * with none of them, such as DEVICE_INFO, gives just its type.
     */
    private List<String> summary() throws Exception {
        List<String> result = new ArrayList<>();
        for (JSONObject line : sessionLines()) {
            String type = line.getString("type");
            String detail = line.optString("phase", line.optString("className", line.optString("name", line.optString("value", line.optString("kind")))));
            result.add(type + (detail.isEmpty() ? "" : " " + detail));
        }
        return result;
    }

    @Test
    public void automaticInitRecordsTheResumedActivityAndItsScreen() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        assertTrue(Recorder.isInitialized());
        JobScheduler scheduler = (JobScheduler) app.getSystemService(JobScheduler.class);
        // Initialization alone leaves a job with the CONFIGS id pending.
        assertEquals(2147483147, scheduler.getAllPendingJobs().get(0).getId());

        ActivityController<MainActivity> controller = startActivity();
        controller.pause();
        // Pausing the controller adds the ACTIVITY PAUSE line after the screen line.
        assertEquals(List.of("DEVICE_INFO", "ACTIVITY RESUME", "SCREEN MainActivity", "ACTIVITY PAUSE"), summary());
        JSONObject deviceInfo = sessionLines().get(0);
        assertEquals("demo-key", deviceInfo.getString("apiKey"));
        assertEquals("pro.ixrivia.dmtmeditation", deviceInfo.getString("appPackage"));
    }

    @Test
    public void initIsRefusedForAnInvalidKeyASecondInitAndAnInactiveAccount() {
        Recorder.getApi().initialize(app, "not a key!", false);
        assertFalse(Recorder.isInitialized());

        // The stored version code is set to the app's own, and the account is marked inactive for
        // 60,000 ms starting now, so the initialize call below is refused.
        PrefsStore.setVersionCode(DataUtils.getAppVersionCode(app));
        PrefsStore.setAccountInactiveTime(60_000);
        PrefsStore.setAccountInactiveStartTime(TimeUtils.localTimeMillis());
        Recorder.getApi().initialize(app, "demo-key", false);
        assertFalse(Recorder.isInitialized());

        // Moving the start 120,000 ms back puts it past the 60,000 ms window; the test expects
        // setCustomFlag to leave the SDK initialized after this.
        PrefsStore.setAccountInactiveStartTime(TimeUtils.localTimeMillis() - 120_000);
        Recorder.getApi().setCustomFlag("demo-key", true);
        assertTrue(Recorder.isInitialized());
        // A second init with another key keeps the first key stored and does not turn the session
        // into a manual one.
        Recorder.getApi().init(app, "other-key");
        assertEquals("demo-key", PrefsStore.getApiKey());
        assertFalse(recorder.getSessionState().isManualSession());
    }

    @Test
    public void manualSessionStartsWithStopAndEndsWithForceUpload() throws Exception {
        // After this call, events tracked before stop() open no session folder, and "before start"
        // is absent from the summary below.
        Recorder.getApi().setEndpoint("demo-key");
        startActivity();
        Recorder.getApi().trackEvent("before start");
        assertNull(EventLogger.getCurrentFolder());

        // stop() begins the session here, which the stream marks with SYSTEM
        // MANUAL_SESSION_RECORDING.
        Recorder.getApi().stop();
        Recorder.getApi().trackEvent("during");
        assertEquals(List.of("DEVICE_INFO", "ACTIVITY RESUME", "SCREEN MainActivity", "SYSTEM MANUAL_SESSION_RECORDING", "EVENT during"), summary());

        String folder = EventLogger.getCurrentFolder();
        // forceUpload() ends the session: the last line has action STOP, meta.stream is written in
        // the folder, and later events open no new folder.
        Recorder.getApi().forceUpload();
        assertNull(EventLogger.getCurrentFolder());
        List<JSONObject> lines = streamLines(folder);
        assertEquals("STOP", lines.get(lines.size() - 1).getJSONObject("params").getString("action"));
        assertTrue(new File(EventLogger.getFolderPath(folder), "meta.stream").exists());
        Recorder.getApi().trackEvent("after stop");
        assertNull(EventLogger.getCurrentFolder());
    }

    @Test
    public void screenNamesHeldIgnoredAndManual() throws Exception {
        // The screen name set before init, and MainActivity being ignored, make the resumed
        // activity's screen line read Splash.
        Recorder.getApi().setScreenName("Splash");
        Recorder.getApi().ignoreScreens(MainActivity.class);
        Recorder.getApi().initialize(app, "demo-key", false);
        startActivity();
        // The test expects a class's simple name as the screen name, giving SCREEN
        // SessionStreamTest.
        Recorder.getApi().setScreenName(SessionStreamTest.class);
        Recorder.getApi().setViewTag(MainActivity.class, null);
        // The expected line SCREEN StringBuilder shows the name is taken from the object's simple
        // class name.
        Recorder.getApi().trackNamedEvent(new StringBuilder());
        assertEquals(List.of("DEVICE_INFO", "ACTIVITY RESUME", "SCREEN Splash", "SCREEN SessionStreamTest",
                "SCREEN MainActivity", "SCREEN StringBuilder"), summary());
        // The first screen line, from the held name, carries manual set to true.
        assertTrue(linesOfType("SCREEN").get(0).getBoolean("manual"));
    }

    @Test
    public void userEventsWaitForAnActivityAndCarryTheirParams() throws Exception {
        // Both this event, tracked before init, and the tag set before any activity are expected
        // after the first activity's screen line, in call order.
        Recorder.getApi().trackEvent("early");
        Recorder.getApi().initialize(app, "demo-key", false);
        Recorder.getApi().setTag("no activity yet");
        assertNull(EventLogger.getCurrentFolder());
        startActivity();
        HashMap<String, String> params = new HashMap<>();
        params.put("plan", "pro");
        Recorder.getApi().trackEventWithParams("purchase", params);
        Recorder.getApi().sendCustomEvent("rating", "stars", "5");
        Recorder.getApi().trackCustomScreen("level", "number", "3");
        assertEquals(List.of("DEVICE_INFO", "ACTIVITY RESUME", "SCREEN MainActivity", "EVENT early", "EVENT no activity yet",
                "EVENT purchase", "EVENT rating", "EVENT level"), summary());
        List<JSONObject> events = linesOfType("EVENT");
        // Indexes 2 and 3 are the purchase and rating events, after the early and tag events.
        assertEquals("pro", events.get(2).getJSONObject("params").getString("plan"));
        assertEquals("5", events.get(3).getJSONObject("params").getString("stars"));
    }

    @Test
    public void identityReachesTheStreamAndDeviceInfo() throws Exception {
        // An id set before init and a user id set before any activity both appear in the
        // DEVICE_INFO line.
        Recorder.getApi().setThirdPartyId(ThirdPartyId.AMPLITUDE, "amp-1");
        Recorder.getApi().initialize(app, "demo-key", false);
        Recorder.getApi().setUserId("user-7");
        startActivity();
        Recorder.getApi().setUserAttributes(new Attribute("plan", "pro"), new Attribute("age", 33));
        JSONObject deviceInfo = sessionLines().get(0);
        assertEquals("user-7", deviceInfo.getString("userId"));
        assertEquals("amp-1", deviceInfo.getJSONObject("thirdPartyIds").getString("AMPLITUDE"));
        assertEquals(PrefsStore.getExternalId(), deviceInfo.getString("externalDeviceId"));
        assertEquals(DeviceUtils.getDeviceId(), deviceInfo.getString("deviceIdV2"));
        JSONObject attributes = linesOfType("USER_ATTRIBUTES").get(0).getJSONObject("attributes");
        // The integer attribute value stays a number in the stream and is read with getInt.
        assertEquals(33, attributes.getInt("age"));
        assertEquals("user-7", linesOfType("USER_ID").get(0).getString("value"));
    }

    @Test
    public void systemEventsAreRecorded() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        MainActivity activity = startActivity().get();
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name field is set by reflection so that the network type reads as WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // Level 42 on a scale of 100 is sent with no status extra, and the expected state is
        // UNKNOWN.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        // The observer object is reached through the activity's fields by reflection, and its
        // onScreenCaptured is called directly.
        Object observer = ReflectionUtils.getFieldValue("mObserver", ReflectionUtils.getFieldValue("mScreenCaptureCallbackHandler", activity));
        observer.getClass().getMethod("onScreenCaptured").invoke(observer);
        shadowOf(Looper.getMainLooper()).idle();
        app.onTrimMemory(15);
        List<String> events = new ArrayList<>();
        for (JSONObject line : linesOfType("SYSTEM")) {
            // optJSONObject gives null when a line has no params, which prints as "null", as for
            // SCREENSHOT_TAKEN.
            events.add(line.getString("name") + " " + line.optJSONObject("params"));
        }
        // All params values are expected as strings, for example level "42" and "15", not numbers.
        assertEquals(List.of("USERX_NETWORK_TYPE {\"value\":\"WIFI\"}", "BATTERY_STATUS {\"level\":\"42\",\"state\":\"UNKNOWN\"}",
                "KEY_PRESSED {\"key\":\"VOLUME_UP\"}", "SCREENSHOT_TAKEN null", "ON_TRIM_MEMORY {\"level\":\"15\"}"), events);
    }

    @Test
    public void textTypedWhileTheKeyboardShowsIsATap() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        MainActivity activity = startActivity().get();
        EditText editText = new EditText(activity);
        activity.setContentView(editText);
        ScreenshotUtils.updateTextWatcher(activity, KeyboardInfo.shown(800, 2400, 1080));
        // The keyboard is marked visible after the watcher is installed, so the text change below
        // is taken as typing on the keyboard.
        ScreenshotUtils.keyboardVisible.set(true);
        editText.setText("a");
        // The TOUCH line is written later, so this polls for up to 100 tries of 20 ms, about 2
        // seconds, before reading it.
        for (int i = 0; i < 100 && linesOfType("TOUCH").isEmpty(); i++) {
            Thread.sleep(20);
        }
        JSONObject touch = linesOfType("TOUCH").get(0);
        assertEquals("TAP", touch.getString("kind"));
        assertEquals("Keyboard", touch.getString("viewClass"));
    }

    @Test
    public void consoleLinksNameTheActivityAndTheDevice() {
        Recorder.getApi().initialize(app, "demo-key", false);
        startActivity();
        // Both links are the configured console URL plus a fixed path, with the current activity
        // id or the stored external id as the query value.
        assertEquals(AppConfig.getConsoleUrl() + "console/videosessions/singleSession?activityId=" + ActivityTracker.getActivityId(),
                Recorder.getApi().getSessionUrl());
        assertEquals(AppConfig.getConsoleUrl() + "console/videosessions/byDevice?externalId=" + PrefsStore.getExternalId(),
                Recorder.getApi().getDeviceSessionsUrl());
    }

    /**
     * Its class lies in app.recording, outside the app's package pro.ixrivia.dmtmeditation.
     */
    public static class LibraryActivity extends Activity {
    }

    @Test
    public void activitiesOfOtherPackagesAreFollowedOnlyWithThirdPartyTracking() throws Exception {
        // Third-party activity tracking is off after the reset, so resuming this activity opens no
        // session folder.
        Recorder.getApi().initialize(app, "demo-key", false);
        Robolectric.buildActivity(LibraryActivity.class).setup();
        assertNull(EventLogger.getCurrentFolder());
    }

    @Test
    public void settingsCallsTakeEffect() throws Exception {
        Recorder.getApi().setUploadOnWifi(true);
        Recorder.getApi().initialize(app, "demo-key", false);
        Recorder.getApi().enableAnalytics(false);
        // Here the same kind of activity is recorded, and the back key pressed below adds no
        // SYSTEM line to the expected summary.
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        activity.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("DEVICE_INFO", "ACTIVITY RESUME", "SCREEN LibraryActivity"), summary());
    }
}
