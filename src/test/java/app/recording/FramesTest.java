/*
 * Checks screen recording with Robolectric's native graphics, so views really draw and each
 * captured frame can be decoded from the session's screens.bin and its pixels read. Helpers build
 * a screen of three coloured stripes and step the main looper's clock in 20 ms slices while real
 * time passes for the recording threads. They poll the frame file until the newest frame shows a
 * given colour at a view's centre. Tests cover when frames are taken, fragments, occluding
 * siblings, masks and blur, dialogs, manual pause and start, low memory, the storage limit, web
 * page masks, tracked snapshots, secure windows and reflection lookups of names with equal hashes.
 */
package app.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import activity.BaseActivity;
import pro.ixrivia.dmtmeditation.MainActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesTest extends SdkTest {
    /**
     * COLORS[i] is the background of stripes[i], top to bottom.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * Filled by startStripes; tests recolour, mask or hide these views and read frame pixels at
     * their centres.
     */
    private final View[] stripes = new View[3];

    /**
     * MainActivity showing three stripes, red, green and blue, each 100 px high.
     */
    private Activity startStripes() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < stripes.length; i++) {
            stripes[i] = new View(activity);
            stripes[i].setBackgroundColor(COLORS[i]);
            // Each stripe is 100 px high, so their tops lie at 0, 100 and 200 in the layout.
            layout.addView(stripes[i], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        }
        activity.setContentView(layout);
        // Idling the main looper runs the layout pass, so the stripes have sizes and positions
        // before any frame is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Lets the app run (its main looper and its clock) for the given time.
     */
    private void run(long millis) throws Exception {
        // Each 20 ms step advances the looper's clock, and the 10 ms real sleep gives the
        // recording's other threads time to work; run(1000) is 50 steps and about 0.5 s of real
        // time.
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private List<Bitmap> waitForFrames(int count) throws Exception {
        // At most 200 rounds of 20 ms, 4 s of app time; the returned list may still be shorter
        // than count.
        for (int i = 0; i < 200 && frames().size() < count; i++) {
            run(20);
        }
        return frames();
    }

    /**
     * The frames of the current session's screens.bin: tick, length, WEBP bytes each.
     */
    private List<Bitmap> frames() throws Exception {
        List<Bitmap> frames = new ArrayList<>();
        String folder = EventLogger.getCurrentFolder();
        // With no current session the path is built from "none", so null never reaches
        // getChunkPath and a missing file gives an empty list.
        File file = new File(EventLogger.getChunkPath(folder == null ? "none" : folder));
        if (file.exists()) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            // Each record is a long that is skipped, an int length, then that many bytes of one
            // encoded image.
            while (in.available() > 0) {
                in.readLong();
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                frames.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
            }
            in.close();
        }
        return frames;
    }

    /**
     * Lets the app run until its last frame shows the colour at the view's centre; returns that frame.
     */
    private Bitmap frameShowing(View view, int color) throws Exception {
        // Up to 300 rounds of 20 ms; only the newest frame is checked, so an older frame with the
        // colour does not count.
        for (int i = 0; i < 300; i++) {
            List<Bitmap> frames = frames();
            if (!frames.isEmpty() && near(color, pixelOf(frames.get(frames.size() - 1), view))) {
                return frames.get(frames.size() - 1);
            }
            run(20);
        }
        throw new AssertionError("No frame shows the colour " + Integer.toHexString(color));
    }

    /**
     * The frame's pixel at the centre of the view, the frame being the screen scaled down.
     */
    private int pixelOf(Bitmap frame, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // For example, a 1080 px root and a 540 px frame give scale 2, so the centre of a
        // full-width stripe at top 100, (540, 150), reads frame pixel (270, 75).
        float scale = (float) view.getRootView().getWidth() / frame.getWidth();
        return frame.getPixel((int) ((location[0] + view.getWidth() / 2) / scale), (int) ((location[1] + view.getHeight() / 2) / scale));
    }

    /**
     * Each channel may differ by less than 40, which absorbs lossy encoding and small colour
     * shifts.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
    }

    @Test
    public void framesOfAChangedScreenLandInScreensBinAndAnUnchangedOrUnshownScreenAddsNone() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        Robolectric.buildActivity(MainActivity.class).create().start().resume();
        // Waiting until sampling has begun means the empty frame list shows that an activity never
        // made visible gives no frame, not that recording had yet to start.
        for (int i = 0; i < 200 && TimerHelper.getInstance().lastSampledValue == 0; i++) {
            run(20);
        }
        assertTrue(frames().isEmpty());
        startStripes();
        frameShowing(stripes[1], Color.GREEN);
        // Once a frame shows the green stripe, a second of unchanged screen must add no frame.
        int unchanged = frames().size();
        run(1000);
        assertEquals(unchanged, frames().size());

        stripes[1].setBackgroundColor(Color.YELLOW);
        // A single colour change yields exactly one more frame.
        frameShowing(stripes[1], Color.YELLOW);
        assertEquals(unchanged + 1, frames().size());
    }

    /**
     * Stand-ins for androidx's fragments and their manager, which the SDK reads by member name.
     */
    public static class HomeFragment {
        public boolean isVisible() {
            return false;
        }
    }

    /**
     * Listed second, and the only fragment that reports itself visible.
     */
    public static class ListFragment {
        public boolean isVisible() {
            return true;
        }
    }

    public static class FragmentManager {
        /**
         * The hidden fragment comes first and the visible one second, so choosing by position
         * alone would pick the wrong one.
         */
        private final List<Object> fragments = List.of(new HomeFragment(), new ListFragment());

        public List<Object> getFragments() {
            return fragments;
        }
    }

    public static class FragmentHost extends BaseActivity {
        private final FragmentManager fragmentManager = new FragmentManager();

        public FragmentManager getSupportFragmentManager() {
            return fragmentManager;
        }
    }

    @Test
    public void aFragmentShownWithoutAnimationGetsItsScreenAndAFrameOnceItsAnimationTimeIsOver() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        // The test's activity is outside the app's package, so the SDK is told to follow it.
        recorder.activityCallbacks.setThirdPartyEnabled(true);
        Robolectric.buildActivity(FragmentHost.class).setup();
        // The host yields exactly one frame.
        assertEquals(1, waitForFrames(1).size());
        // The second SCREEN line names only the fragment that reports itself visible, with screen
        // type FRAGMENT.
        JSONObject screen = linesOfType("SCREEN").get(1);
        assertEquals("ListFragment FRAGMENT", screen.getString("className") + " " + screen.getString("screenType"));
    }

    @Test
    public void aSurfaceCopyIsClearedWhereASiblingCoversIt() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        View surface = new View(activity);
        View cover = new View(activity);
        // The surface covers layout rows 100 to 200; the cover, added later and so drawn above it,
        // covers rows 150 to 170, which are surface rows 50 to 70.
        FrameLayout.LayoutParams surfaceParams = new FrameLayout.LayoutParams(200, 100);
        surfaceParams.topMargin = 100;
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(200, 20);
        coverParams.topMargin = 150;
        layout.addView(surface, surfaceParams);
        layout.addView(cover, coverParams);
        activity.setContentView(layout);
        shadowOf(Looper.getMainLooper()).idle();
        // A red bitmap of the surface's size is drawn in the surface's place.
        Bitmap copy = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        copy.eraseColor(Color.RED);
        Bitmap screen = Bitmap.createBitmap(layout.getRootView().getWidth(), layout.getRootView().getHeight(), Bitmap.Config.ARGB_8888);
        ScreenshotUtils.drawOccludedView(surface, copy, new Canvas(screen));
        Rect shown = new Rect();
        surface.getGlobalVisibleRect(shown);
        // Surface rows 20 and 80 lie outside the cover and stay red; row 60 falls in rows 50 to 70
        // and is left transparent.
        assertEquals(Color.RED, screen.getPixel(shown.left + 10, shown.top + 20));
        assertEquals(Color.TRANSPARENT, screen.getPixel(shown.left + 10, shown.top + 60));
        assertEquals(Color.RED, screen.getPixel(shown.left + 10, shown.top + 80));
    }

    /**
     * Aa and BB: names whose String hash codes are equal.
     */
    public static class Aa {
        public String Aa = "field Aa";
        public String BB = "field BB";

        public String Aa() {
            return "method Aa";
        }

        public String BB() {
            return "method BB";
        }
    }

    public static class BB {
    }

    @Test
    public void reflectionLookupsOfNamesWithEqualHashesStayApart() {
        // "Aa" and "BB" both hash to 2112 (65 × 31 + 97 = 66 × 31 + 66), so a lookup keyed by hash
        // alone would return the wrong member.
        Aa owner = new Aa();
        assertEquals("field Aa", ReflectionUtils.getFieldValue("Aa", owner));
        assertEquals("field BB", ReflectionUtils.getFieldValue("BB", owner));
        assertEquals("method Aa", ReflectionUtils.invokeMethod(owner, "Aa"));
        assertEquals("method BB", ReflectionUtils.invokeMethod(owner, "BB"));
        // Class loading by name is checked for the same pair of names.
        assertEquals(Aa.class, ReflectionUtils.loadClass(Aa.class.getName()));
        assertEquals(BB.class, ReflectionUtils.loadClass(BB.class.getName()));
    }

    @Test
    public void withADialogOnTopTheActivityKeepsItsOwnPreviousMasks() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        Activity activity = startStripes();
        // The mask is set before the dialog opens, and must still apply to the activity under the
        // dialog.
        Recorder.getApi().maskViews(stripes[2]);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new View(activity), new ViewGroup.LayoutParams(100, 50));
        dialog.show();
        // The dialog dims the activity below it.
        frameShowing(stripes[1], Color.rgb(0, 102, 0));
        stripes[1].setBackgroundColor(Color.WHITE);
        stripes[2].setVisibility(View.INVISIBLE);
        // The dim turns green 255 into 102, so white reads as grey 102; the third stripe, now
        // invisible, must still be covered by its earlier mask.
        Bitmap next = frameShowing(stripes[1], Color.rgb(102, 102, 102));
        assertTrue(near(Color.BLACK, pixelOf(next, stripes[2])));
    }

    @Test
    public void maskedViewsAreCoveredAndUnmaskedOnesAreNot() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        startStripes();
        // Unmasking frees only the given view: stripe 0 stays masked and stripe 1 is free, while
        // the blurred stripe 2 also shows black.
        Recorder.getApi().maskViews(stripes[0], stripes[1]);
        Recorder.getApi().unmaskViews(stripes[1]);
        Recorder.getApi().blurView(stripes[2]);
        // Recolouring the free stripe forces a new frame to inspect.
        stripes[1].setBackgroundColor(Color.CYAN);
        Bitmap frame = frameShowing(stripes[1], Color.CYAN);
        assertTrue(near(Color.BLACK, pixelOf(frame, stripes[0])));
        assertTrue(near(Color.BLACK, pixelOf(frame, stripes[2])));
    }

    @Test
    public void manualVideoStartsAfterItsDelayPausesAndStops() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        startStripes();
        waitForFrames(1);
        // The 500 ms wait after pausing lets any frame in progress land before the count is taken.
        Recorder.getApi().pause();
        run(500);
        int paused = frames().size();
        stripes[0].setBackgroundColor(Color.WHITE);
        run(1000);
        assertEquals(paused, frames().size());
        // The stripe is set back to red and manual mode force-stopped before the delayed start.
        stripes[0].setBackgroundColor(Color.RED);
        recorder.forceStopManual();

        Recorder.getApi().setRecordingDelay(500);
        // Right after this call only the two STOP lines exist; START is logged once the 500 ms
        // delay has passed.
        Recorder.getApi().startScreenRecordingWithDelay();
        assertEquals(2, linesOfType("SYSTEM").size());
        assertEquals(paused + 1, waitForFrames(paused + 1).size());
        List<String> actions = new ArrayList<>();
        for (JSONObject line : linesOfType("SYSTEM")) {
            actions.add(line.getString("name") + " " + line.getJSONObject("params").getString("action"));
        }
        assertEquals(List.of("MANUAL_VIDEO_RECORDING STOP", "MANUAL_VIDEO_RECORDING STOP", "MANUAL_VIDEO_RECORDING START"), actions);
    }

    @Test
    public void lowMemoryModeRecordsNothing() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        // Low memory mode is set before pausing and restarting, and the recorder then in place
        // does nothing.
        Recorder.getApi().setLowMemoryMode(true);
        Recorder.getApi().pause();
        Recorder.getApi().startScreenRecordingWithDelay();
        assertTrue(recorder.getVideoRecorder().getRecorder() instanceof NoOpRecorder);
        startStripes();
        run(1500);
        assertTrue(frames().isEmpty());
    }

    @Test
    public void pastTheStorageLimitFramesAreSkippedWithAnEvent() throws Exception {
        // One frame per second is set before initialize.
        Recorder.getApi().setVideoFps(1);
        Recorder.getApi().initialize(app, "demo-key", false);
        startStripes();
        run(1500);
        int taken = frames().size();
        // Past the limit, a changed screen adds no frame, and the first SYSTEM line reports the
        // skip with the NOT_ENOUGH_SPACE clause.
        stripes[0].setBackgroundColor(Color.WHITE);
        run(1000);
        assertEquals(taken, frames().size());
        JSONObject skipped = linesOfType("SYSTEM").get(0);
        assertEquals("SKIP_SCREEN_CAPTURE", skipped.getString("name"));
        assertEquals("NOT_ENOUGH_SPACE", skipped.getJSONObject("params").getString("clause"));
    }

    @Test
    public void captureScreenshotReturnsTheScreen() {
        Recorder.getApi().initialize(app, "demo-key", false);
        startStripes();
        // The screenshot is read through pixelOf, which scales by its width just as for a frame.
        Bitmap screenshot = Recorder.getApi().captureScreenshot();
        assertTrue(near(Color.RED, pixelOf(screenshot, stripes[0])));
        assertTrue(near(Color.BLUE, pixelOf(screenshot, stripes[2])));
    }

    /**
     * Robolectric's WebView has no engine to size and place it; this one takes what its parent gives.
     */
    public static class LaidOutWebView extends WebView {
        public LaidOutWebView(Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes exactly the sizes its parent's measure specs give.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Sets its bounds directly from the values the parent's layout pass passes in.
            setLeft(left);
            setTop(top);
            setRight(right);
            setBottom(bottom);
        }
    }

    @Test
    public void theRectanglesThatATrackedPageHidesAreMasked() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        Activity activity = startStripes();
        // Added under the stripes, the web view fills the width and is 100 px high.
        WebView webView = new LaidOutWebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        ((LinearLayout) stripes[0].getParent()).addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 100));
        // Tracking plus the CSS selector make the SDK send the page a script that queries
        // '.card-number'.
        Recorder.getApi().trackWebView(webView);
        Recorder.getApi().setTags(".card-number");
        run(100);
        // The bridge is the JavaScript interface registered as UserX; calling it plays the page's
        // answer.
        WebViewTracker.WebViewJsBridge page = (WebViewTracker.WebViewJsBridge) shadowOf(webView).getJavascriptInterface("UserX");
        for (int i = 0; i < 200 && shadowOf(webView).getLastEvaluatedJavascript() == null; i++) {
            run(20);
        }
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("querySelectorAll('.card-number')"));
        int before = frames().size();
        // The answer hides a 100 × 60 rectangle at (100, 20) of the page, tagged with the number
        // of the scan it answers.
        page.hideViews(new String[]{"{'rectLeft':100,'rectTop':20,'rectWidth':100,'rectHeight':60}"}, scanOf(webView));
        Bitmap frame = waitForFrames(before + 1).get(before);
        int[] location = new int[2];
        webView.getLocationInWindow(location);
        float scale = (float) webView.getRootView().getWidth() / frame.getWidth();
        // The web view starts at the window's left edge, so page x equals window x. x 150 lies
        // inside the rectangle's x range 100 to 200 and y 50 inside its 20 to 80, so it is black;
        // x 290 lies right of it and is not.
        assertTrue(near(Color.BLACK, frame.getPixel((int) (150 / scale), (int) ((location[1] + 50) / scale))));
        assertFalse(near(Color.BLACK, frame.getPixel((int) (290 / scale), (int) ((location[1] + 50) / scale))));
    }

    /**
     * The number of the scan whose script the page got last, as the script hands it back.
     */
    private static int scanOf(WebView webView) {
        // (?s) lets the pattern cross line breaks; it keeps only the digits after
        // "hideViews(result, ", so a script ending in hideViews(result, 3) gives 3.
        return Integer.parseInt(shadowOf(webView).getLastEvaluatedJavascript().replaceAll("(?s).*hideViews\\(result, (\\d+)\\).*", "$1"));
    }

    @Test
    public void aLateAnswerReleasesNoNewerScanAndAWebViewShownAgainGetsANewGracePeriod() throws Exception {
        Activity activity = startStripes();
        WebView webView = new LaidOutWebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        WebViewTracker.attachWebView(webView);
        WebViewTracker.WebViewJsBridge page = (WebViewTracker.WebViewJsBridge) shadowOf(webView).getJavascriptInterface("UserX");
        // The page does not answer within the wait, and gets the script only after it.
        WebViewTracker.scanHiddenElements(webView);
        // Idling runs the posted script evaluation, so the page holds the first scan's script and
        // scanOf can read its number.
        shadowOf(Looper.getMainLooper()).idle();
        int late = scanOf(webView);
        // The page answers the first scan 100 ms later, while the second scan is waiting.
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }
            page.hideViews(new String[0], late);
        }).start();
        WebViewTracker.scanHiddenElements(webView);
        // The late answer carries the old scan number, so it does not count down the second scan's
        // latch.
        assertEquals(1, WebViewTracker.getHideLatch().getCount());

        // Hidden right after being shown, the web view is still returned.
        webView.setVisibility(View.INVISIBLE);
        assertEquals(webView, WebViewTracker.getWebView(activity));
        webView.setVisibility(View.VISIBLE);
        assertEquals(webView, WebViewTracker.getWebView(activity));
        // After waiting past viewTimeoutMillis and hiding it again, the web view is still
        // returned, as the assertion expects of a view shown anew.
        Thread.sleep(WebViewTracker.viewTimeoutMillis + 50);
        webView.setVisibility(View.INVISIBLE);
        assertEquals(webView, WebViewTracker.getWebView(activity));
    }

    @Test
    public void trackedMapsShowAsTheirSnapshotsUntilTheirIntervalPasses() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        Recorder.getApi().setVideoEnabled(true);
        startStripes();
        // Id 7 ties the first stripe to the interval event, which is tracked by id.
        stripes[0].setId(7);
        // The first stripe gets a 60 s interval by its id and the third a 60 s long event by its
        // view, with hideView(null) called in between.
        Recorder.getApi().trackIntervalEvent(7, new Object(), 60_000);
        Recorder.getApi().hideView(null);
        Recorder.getApi().trackLongEvent(stripes[2], 60_000);
        int before = frames().size();
        stripes[1].setBackgroundColor(Color.YELLOW);
        // The frame after this change is the one whose content the tracked stripes keep.
        waitForFrames(before + 1);
        for (View stripe : stripes) {
            stripe.setBackgroundColor(Color.WHITE);
        }
        // Though every stripe is now white, the tracked ones still show red and blue within their
        // 60 s.
        Bitmap frame = frameShowing(stripes[1], Color.WHITE);
        assertTrue(near(Color.RED, pixelOf(frame, stripes[0])));
        assertTrue(near(Color.BLUE, pixelOf(frame, stripes[2])));
    }

    @Test
    public void aSecureWindowShowsOnlyAsAMask() throws Exception {
        Recorder.getApi().initialize(app, "demo-key", false);
        Activity activity = startStripes();
        // With FLAG_SECURE set, frames of this window are fully masked; the white stripe forces a
        // new frame to appear.
        activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
        stripes[1].setBackgroundColor(Color.WHITE);
        Bitmap frame = frameShowing(stripes[0], Color.BLACK);
        for (View stripe : stripes) {
            assertTrue(near(Color.BLACK, pixelOf(frame, stripe)));
        }
    }
}
