/*
 * Masks sensitive elements of the single tracked WebView in recorded frames, with all state in
 * static fields shared by the caller, the main thread and the JavaScript bridge thread.
 * scanHiddenElements posts a main-thread task that injects a script. The script reports the
 * rectangles of elements matching the selectors to WebViewJsBridge.hideViews, which scales them
 * into visibleElements and releases the latch the caller waits on for up to 300 ms.
 * drawHiddenElements then paints padded rectangles for those elements and for cached ones, which
 * expire after viewTimeoutMillis unless the page is loading while hiding is enabled.
 */
package app.recording;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public abstract class WebViewTracker
{
    public static final String logTag = "WebViewTracker";

    /**
     * When true, cached elements outlive their timeout for as long as the WebView reports it is
     * still loading.
     */
    public static final AtomicBoolean hideEnabled = new AtomicBoolean(true);
    /**
     * Replaced by each scan. It is released either by the posted main-thread task on its early
     * paths or by the bridge answer for the latest scan.
     */
    public static CountDownLatch hideLatch;
    /**
     * Counts the scans. The injected script hands its scan's number back to hideViews, so a late
     * answer to an earlier scan does not release the latch of a newer one.
     */
    public static final AtomicInteger scanCount = new AtomicInteger(0);
    public static WeakReference<WebView> webViewRef; //for that moment we track only last webview

    public static String[] elementSelectors;
    public static String[] extraSelectors;

    /**
     * Serves both as the lifetime of cached elements and as the grace period getWebView allows a
     * hidden WebView or one outside the activity.
     */
    public static long viewTimeoutMillis = 110;
    /**
     * Zero means no grace period is running. Otherwise it holds the time the tracked WebView was
     * first seen hidden or outside the activity.
     */
    public static AtomicLong lastCheckTime = new AtomicLong(0L);

    /**
     * Set by evaluateHideScript to the WebView scale divided by its height-to-content ratio. The
     * bridge copies it into density while density is still 0.
     */
    public static float scaleRatio = 1f;
    public static float pageScale = 0;
    public static int contentHeight = 0;
    public static float density = 0;

    /**
     * Rectangles reported by the latest scan, keyed by each ViewBounds' hashCode, so a rectangle
     * with an equal hashCode replaces the earlier one. Cleared before each injection.
     */
    public static Map visibleElements = new ConcurrentHashMap<Integer, ViewBounds>();
    /**
     * Elements from earlier frames, keyed like visibleElements, each stored with the WebView
     * location and the time it was cached.
     */
    public static Map cachedElements = new ConcurrentHashMap<Integer, ScreenEvent>();

    public static String currentUrl = null;
    public static final AtomicBoolean pageLoaded = new AtomicBoolean(false);
    public static final AtomicBoolean scrollTrackingEnabled = new AtomicBoolean(true);

    public static void clearCachedElements() {
        cachedElements.clear();
    }

    public static void clearVisibleElements() {
        visibleElements.clear();
    }

    /**
     * If JavaScript is disabled, returns before touching the reference or the selectors, while a
     * null WebView still replaces both. The bridge is registered as UserX, the name the injected
     * script calls.
     */
    public static void attachWebView(WebView webView, String... elementSelectors) {
        if (webView != null) {
            if (!webView.getSettings().getJavaScriptEnabled()) {
                UserXLog.logError("USERX:WEBVIEW: Unable to set UserX JavaScript interface. JavaScript should be enabled for this WebView.");
                return;
            } else {
                webView.addJavascriptInterface(new WebViewJsBridge(), "UserX");

            }
        }
        webViewRef = new WeakReference(webView);
        WebViewTracker.elementSelectors = elementSelectors;
    }

    public static void setExtraSelectors(String[] selectors) {
        extraSelectors = selectors;
    }

    /**
     * Drops the tracked WebView and both element maps. Selectors, scale values and the scan
     * counter stay.
     */
    public static void reset() {
        webViewRef = null;
        clearVisibleElements();
        clearCachedElements();
    }

    /**
     * Blocks the calling thread for up to 300 ms, so it has to run off the main thread. There, the
     * posted task cannot start before the wait ends, and the latch times out.
     */
    public static void scanHiddenElements(final WebView webView) {
        try {
            // Bumped before the script is built, so the script carries this scan's number and
            // answers to older scans leave the new latch alone.
            scanCount.incrementAndGet();
            hideLatch = new CountDownLatch(1);
            new Handler(Recorder.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (webView != null) {
                            // Cached rectangles belong to the previous page, so a URL change drops
                            // them.
                            if (!DataUtils.isSameUrl(webView.getUrl(), getCurrentUrl())) {
                                clearCache();
                            }
                            setCurrentUrl(webView.getUrl());
                            // Here and in the full-progress branch, returning after injection
                            // leaves the latch for hideViews to release.
                            if (!pageLoaded.get()) {
                                clearVisibleElements();
                                WebViewTracker.injectScript(webView);
                                return;
                            }
                            // At full progress the whole view is masked and the script run again.
                            // Below that the view is blurred and the latch released at once, since
                            // no script answer will come.
                            if (webView.getProgress() >= 100) {
                                Recorder.getInstance().maskView(webView);

                                WebViewTracker.clearVisibleElements();
                                WebViewTracker.injectScript(webView);
                                return;
                            } else {
                                Recorder.getInstance().blurView(webView);
                            }
                        }
                        getHideLatch().countDown();
                    } catch (Throwable t) {
                        // Releasing on failure keeps the caller from waiting the full 300 ms.
                        getHideLatch().countDown();
                    }
                }
            });
            // A timeout is only logged, and the scan is not retried.
            if (!hideLatch.await(300, TimeUnit.MILLISECONDS)) {
                UserXLog.logError("USERX:WEBVIEW: Unable to get WebView hidden elements. Possible leak of personal data.");
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Returns the tracked WebView while it is visible in the given activity, or for a grace period
     * of viewTimeoutMillis after it first stops being so. With 110 ms, a view first seen hidden at
     * time 1000 is still returned at 1000 and 1050, and at 1110 the reference is dropped and null
     * returned. A null activity drops the reference at once.
     */
    public static WebView getWebView(Activity activity) {
        if (webViewRef == null || webViewRef.get() == null) return null;

        WebView webView = webViewRef.get();//only for one activity and always visible
        if (activity == null) {webViewRef = null;return null;}
        if (webView.getContext() == activity && webView.getVisibility() == View.VISIBLE) {
            // A visible view ends any grace period, so the next time it is hidden gets a new one.
            lastCheckTime.set(0L);
            return webView;
        } else if (lastCheckTime.get() == 0L) {
            lastCheckTime.set(System.currentTimeMillis());
            return webView;
        } else if (System.currentTimeMillis() - lastCheckTime.get() < viewTimeoutMillis) {
            return webView;
        } else {
            lastCheckTime.set(0L);
            webViewRef = null;
        }

        return null;
    }

    //region apply scaling and filter elements

    /**
     * Draws masks over the hidden WebView elements, shifted by the scroll offset.
     * In the first window, new visible elements are drawn and cached with the current WebView
     * location.
     */
    public static void drawHiddenElements(Activity activity, boolean firstWindow, int[] scrollOffset, Canvas canvas) {
        WebView webView = getWebView(activity);
        if (webView == null) return;
        //prepare bounds
        Rect webViewGlobalRect = new Rect();
        webView.getGlobalVisibleRect(webViewGlobalRect);

        long currentTime = System.currentTimeMillis();
        if (firstWindow && !visibleElements.isEmpty()) {
            // Read before this frame's elements are put into the cache, so the list holds only
            // earlier frames' entries, with expired ones already pruned.
            List<ScreenEvent> cachedEvents = getCachedElements(webView, currentTime);

            int[] webViewLocation = new int[2];
            webView.getLocationInWindow(webViewLocation);

            for (Object key : visibleElements.keySet()) {
                ViewBounds viewBounds = (ViewBounds) visibleElements.get(key);
                if (viewBounds != null) {
                    //cache new caclulated visible elements with scroll know
                    cachedElements.put(viewBounds.hashCode(), new ScreenEvent(webViewLocation, currentTime, viewBounds));
                    drawElement(webViewGlobalRect, viewBounds, scrollOffset, webViewLocation, canvas);
                }
            }
            for (ScreenEvent screenEvent : cachedEvents) {
                // Cached events whose hashCode is a current visible key are skipped, leaving them
                // to the loop above.
                if (!visibleElements.containsKey(screenEvent.hashCode())) {
                    drawElement(webViewGlobalRect, screenEvent.getBounds(), scrollOffset, webViewLocation, canvas);
                }
            }
        } else {
            List<ScreenEvent> cachedEvents = getCachedElements(webView, currentTime);
            for (ScreenEvent screenEvent : cachedEvents) {
                // Outside the first window, or with no fresh elements, each cached element is
                // drawn at the WebView location stored when it was cached.
                drawElement(webViewGlobalRect, screenEvent.getBounds(), scrollOffset, screenEvent.getLocation(), canvas);
            }
        }
    }

    /**
     * Returns unexpired cached events and removes the expired ones, collecting keys first and
     * removing them after the loop. With 110 ms, an event from time 1000 checked at 1120 is 120 ms
     * old and is removed unless the page is loading with hiding enabled.
     */
    public static List<ScreenEvent> getCachedElements(WebView webView, long currentTime) {
        List<Integer> cachedKeys = new ArrayList<>();
        List<ScreenEvent> cachedEvents = new ArrayList<>();
        boolean isLoading = isLoading(webView);
        for (Object elementKey : cachedElements.keySet()) {
            ScreenEvent event = (ScreenEvent) cachedElements.get(elementKey);
            if (event != null) {
                if (currentTime - event.getTime() >= viewTimeoutMillis && (!isLoading || !hideEnabled.get())) {
                    cachedKeys.add((Integer) elementKey);
                } else {
                    cachedEvents.add(event);
                }
            }
        }
        for (int key : cachedKeys) {
            cachedElements.remove(key);
        }

        return cachedEvents;
    }

    /**
     * Pads the element by 15 px on every side and shifts it vertically by minus the scroll Y plus
     * the location's Y. X is not shifted. For example, coordinates (100,200), size 50x20, scroll Y
     * 30 and location Y 80 give left 85, top 235, right 165, bottom 285.
     */
    public static void drawElement(Rect webViewGlobalRect, ViewBounds bounds, int[] scrollOffset, int[] location, Canvas canvas) {
        int[] coordinates = bounds.coordinates;
        int width = bounds.width;
        int height = bounds.height;
        float offsetValue = -scrollOffset[1];
        Rect adjustedRect = new Rect(
                coordinates[0] - 15,
                (int) (coordinates[1] + offsetValue + location[1] - 15),
                coordinates[0] + width + 15,
                (int) (coordinates[1] + height + offsetValue + location[1] + 15));

        // Clips the padded rectangle to the WebView's visible area. With no overlap, setIntersect
        // returns false and nothing is drawn.
        if (adjustedRect.setIntersect(webViewGlobalRect, adjustedRect)) {
            canvas.drawRect(adjustedRect, MaskPaints.getMaskPaint());
        }
    }

    //endregion

    //region JS injection trackers

    public static void injectScript(WebView webView) {
        evaluateHideScript(webView);
    }

    public static void evaluateHideScript(WebView webView) {

        int currentHeight = webView.getContentHeight();
        if (WebViewTracker.contentHeight != currentHeight) {
            WebViewTracker.contentHeight = currentHeight;
            scaleRatio = 1f;
            pageScale = 0;
        }
        // A 1000 px tall view with content height 2000 gives a ratio of 0.5, and a scale of 2 then
        // gives a scaleRatio of 4. A content height of 0 makes the float ratio infinite and
        // scaleRatio 0.
        float ratio = (webView.getHeight() * 1f) / WebViewTracker.contentHeight;
        float currentScale = webView.getScale();
        scaleRatio = currentScale / ratio;
        pageScale = currentScale;
        String selector = buildSelector();

        // Window flags keep the keydown and scroll hooks from being installed twice on one page.
        // Matches are reported as strings with single-quoted keys, which JSONObject accepts,
        // together with the scan number fixed when the script is built. Any error reports an empty
        // list so the latch is still released. Selectors are spliced into a single-quoted string
        // and must not contain single quotes.
        String script = "(function() {" +
                " try { " +
                "  if (!window.userxKeyDownListenerInstalled) {" +
                "      var originalCallback = document.activeElement.onkeydown;" +
                "      document.activeElement.onkeydown = function () {UserX.onKeyDown(); if (originalCallback) {originalCallback();} };" +
                "      window.userxKeyDownListenerInstalled = true;" +
                "   }" +
                "   if (!window.userxScrollCallbackInstalled) {" +
                "      window.onscroll = function(){UserX.onDocumentScroll(window.scrollX, window.scrollY)};" +
                "      window.userxScrollCallbackInstalled = true;" +
                "   }" +
                "   var elements = document.querySelectorAll('" + selector + "');" +
                "   var result = [];   for (i = 0; i < elements.length; i++) {" +
                "      var element = elements[i];" +
                "      if (element) {" +
                "         var rect = element.getBoundingClientRect();" +
                "         result.push(\"{'rectLeft':\" + rect.left + \",'rectTop':\" + rect.top + \",'rectWidth':\" + rect.width + \",'rectHeight':\" + rect.height + \"}\");" +
                "      }" +
                "   }" +
                "   UserX.hideViews(result, " + scanCount.get() + ");" +
                "} catch(err){" +
                "   UserX.hideViews([], " + scanCount.get() + ");" +
                "}" +
                "})()";
        // evaluateJavascript must be called on the UI thread, and scanHiddenElements reaches it
        // from a task posted to the main looper.
        webView.evaluateJavascript(script, null);
    }

    /**
     * Joins the element selectors and then the extra selectors with commas, falling back to a
     * default list when both are null or empty. For example, {"#pin"} and {".card", ".cvv"} give
     * "#pin,.card,.cvv".
     */
    public static String buildSelector() {
        String result = null;
        if(elementSelectors !=null && elementSelectors.length>0){
            result = TextUtils.join(",", elementSelectors);
        }

        if(extraSelectors !=null && extraSelectors.length>0){
            if(result == null){
                result = TextUtils.join(",", extraSelectors);
            }else{
                result = result + "," + TextUtils.join(",", extraSelectors);
            }
        }

        if(result == null){
            result = "input,textarea,button,.userx-mask";
        }
        return result;
    }

    //endregion

    //region webview communication bridge

    /**
     * Method to communicate with Java Script
     */
    public static class WebViewJsBridge {
        /**
         * Bridge methods are called from a WebView background thread, not the UI thread. The latch
         * is counted down on both the success path and the error path, when the answer is to the
         * latest scan.
         */
        @JavascriptInterface
        public void hideViews(String[] elementsJson, int scan) {
            try {
                // Each entry is parsed as JSON, its values are truncated to int, and entries of
                // zero or negative width or height are skipped. A malformed entry throws, which
                // keeps earlier entries and skips the rest.
                if (elementsJson != null && elementsJson.length != 0) {
                    for (String elementJson : elementsJson) {
                        JSONObject jsonObject = new JSONObject(elementJson);

                        int rectWidth = (int) jsonObject.optDouble("rectWidth", 0);
                        int rectHeight = (int) jsonObject.optDouble("rectHeight", 0);
                        int rectLeft = (int) jsonObject.optDouble("rectLeft", 0);
                        int rectTop = (int) jsonObject.optDouble("rectTop", 0);

                        if (rectWidth > 0 && rectHeight > 0) {
                            addScaledRect(rectLeft, rectTop, rectWidth, rectHeight);
                        }
                    }
                }
                if (scan == scanCount.get()) getHideLatch().countDown();
            } catch (Throwable t) {
                if (scan == scanCount.get()) getHideLatch().countDown();
                t.printStackTrace();
            }
        }

        @JavascriptInterface
        public void onKeyDown() {
            UserXLog.logInfoTagged(logTag, "onKeyDown in WebView detected!");
            InputWatcher.sendKeyboardClick();
        }

        @JavascriptInterface
        public void onDocumentScroll(float x, float y) {
            // Only while scroll tracking is disabled, the recorder's last scroll time is set 350
            // ms ahead of now.
            if (!isScrollTrackingEnabled()) {
                Recorder.getInstance().getVideoRecorder().setLastScrollTime(TimeUtils.elapsedRealtime() + 350);
            }
        }

        /**
         * Multiplies each value by the AppConfig density and then by pageScale, which it first
         * sets to 1, so the second step leaves the values unchanged. Compound assignment truncates
         * to int after each step, so with density 2.75 a left of 13 becomes 35.
         */
        public void addScaledRect(int left, int top, int width, int height) {
            float density = AppConfig.getDensity();

            left *= density;
            top *= density;
            width *= density;
            height *= density;

            float ratio = getDensity();
            if (ratio == 0) {
                ratio = getScaleRatio();
                setDensity(ratio);
            }
            setPageScale(1);
            left *= getPageScale();
            top *= getPageScale();
            width *= getPageScale();
            height *= getPageScale();
            addVisibleElement(left, top, width, height);
        }
    }

    public static CountDownLatch getHideLatch() {
        return hideLatch;
    }

    //endregion

    //region getters/setters

    public static void clearCache() {
        clearCachedElements();
    }

    public static float setDensity(float density) {
        return WebViewTracker.density = density;
    }

    public static float setPageScale(float scale) {
        return WebViewTracker.pageScale = scale;
    }

    public static void addVisibleElement(int rectLeft, int rectTop, int rectWidth, int rectHeight){
        putVisibleElement(rectLeft, rectTop, rectWidth, rectHeight);
    }

    public static void putVisibleElement(int rectLeft, int rectTop, int rectWidth, int rectHeight) {
        ViewBounds viewBounds = new ViewBounds(new int[]{rectLeft, rectTop}, 0, rectWidth, rectHeight);
        visibleElements.put(viewBounds.hashCode(), viewBounds);
    }

    /**
     * Reads the progress on the view's thread and waits at most 50 ms. If the read has not run by
     * then, progress stays 0 and the page counts as loading, as it does when called on the main
     * thread, where the post cannot run during the wait. An interruption returns false.
     */
    public static boolean isLoading(WebView webView) {
        try {
            AtomicInteger progress = new AtomicInteger(0);
            CountDownLatch latch = new CountDownLatch(1);
            webView.post(new Runnable() {
                @Override
                public void run() {
                    progress.set(webView.getProgress());
                    latch.countDown();
                }
            });
            latch.await(50, TimeUnit.MILLISECONDS);
            return progress.get() != 100;
        } catch (Exception e) {
            UserXLog.logException(logTag, e);
            return false;
        }
    }

    //endregion

    public static float getScaleRatio() {
        return scaleRatio;
    }

    public static float getPageScale() {
        return pageScale;
    }

    public static float getDensity() {
        return density;
    }

    public static String getLogTag() {
        return logTag;
    }

    public static String setCurrentUrl(String newUrl) {
        return WebViewTracker.currentUrl = newUrl;
    }

    public static String getCurrentUrl() {
        return WebViewTracker.currentUrl;
    }

    public static boolean isScrollTrackingEnabled() {
        return scrollTrackingEnabled.get();
    }
}
