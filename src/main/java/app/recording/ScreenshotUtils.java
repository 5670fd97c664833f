/*
 * Captures the current activity's windows into one reused bitmap that is scaled down by the video
 * quality, then masks registered views, secure windows and the keyboard area. captureScreenshot
 * wraps captureActivity, which runs drawRootsToBitmap either on the calling thread or, for a
 * first-launch render, on the main looper while the caller blocks on a latch. drawRootsToBitmap
 * sizes mainBitmap from the window frames and first tries a Flutter surface copy. If that copy
 * does not succeed, it detects the keyboard and calls drawAllRoots, which draws each window
 * through drawRoot and then adds the keyboard placeholder and watermark. Static state is shared
 * across calls: the reused bitmaps, per-window previous masks, keyboard flags and registered
 * SurfaceViews, and reset clears the bitmaps and surface views.
 */
package app.recording;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pro.userx.server.model.response.VideoQuality;

/**
 * Holds only static members and state; being abstract, it cannot be instantiated.
 */
public abstract class ScreenshotUtils {
    /**
     * Zero means not yet computed; detectKeyboard sets it once to 100 dp in pixels and keeps that
     * value until something resets it to zero.
     */
    public static final AtomicInteger keyboardThreshold = new AtomicInteger(0);
    /**
     * Reused output bitmap, resized with reconfigure when the window size changes; callers receive
     * this same object, so the next capture overwrites pixels a caller may still hold.
     */
    public static Bitmap mainBitmap = null;
    /**
     * Full-resolution scratch target for window PixelCopy in drawRoot; it is erased to transparent
     * after each use.
     */
    public static Bitmap pixelCopyBitmap = null;
    /**
     * One shared watcher instance is attached to every EditText, so removing it before adding it
     * keeps a single registration per field.
     */
    public static final InputWatcher textWatcher = new InputWatcher();
    /**
     * True from the capture that first sees the keyboard until the capture that sees it hidden, so
     * EditTexts are scanned once per keyboard appearance.
     */
    public static final AtomicBoolean textWatcherInjected = new AtomicBoolean(false);
    /**
     * Last keyboard visibility stored by getKeyboardInfo and read by isKeyboardVisible.
     */
    public static final AtomicBoolean keyboardVisible = new AtomicBoolean(false);
    public static SurfaceView cachedSurfaceView = null;
    /**
     * Filled by addSurfaceView; drawSurfaceViews drops entries that are no longer visible, and
     * reset empties it.
     */
    public static List<SurfaceView> userSurfaceViews = Collections.synchronizedList(new ArrayList<>());
    /**
     * Masks from the previous frame, per window root view; drawRoot paints a window's own once,
     * then replaces them with that window's current masks when keep-previous is enabled.
     */
    public static final Map<View, List<Rect>> extraRects = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String TAG = "ScreenshotUtils";

    /**
     * Returns the shared mainBitmap, or null when no activity can be found or drawing fails.
     */
    public static Bitmap captureActivity(List<WindowInfo> viewsList,
                                         Activity activity,
                                         boolean checkForKeyboard,
                                         boolean showMask,
                                         VideoQuality videoQuality,
                                         boolean isFirstLaunchRender,
                                         boolean checkForSecureWindow) throws InterruptedException {
        // A null activity falls back to the tracker's current one; if there is none either,
        // nothing is drawn and null is returned.
        if (activity == null) {
            activity = ActivityTracker.findCurrentActivity();
            if (activity == null) return null;
        }

        // A one-element array lets the runnable posted to the main looper hand its result back to
        // this thread.
        Bitmap[] bitmaps = {null};
        Activity finalActivity = activity;

        // The WebView scan runs on the calling thread before either drawing path, so it precedes
        // drawRoot's WebViewTracker.drawHiddenElements call.
        WebView webView = WebViewTracker.getWebView(activity);
        if (webView != null) {
            WebViewTracker.scanHiddenElements(webView);
        }

        // The caller blocks on an await with no timeout, so this path must not run on the main
        // thread: the posted runnable could never run and the await would never return.
        if (isFirstLaunchRender) {

            CountDownLatch latch = new CountDownLatch(1);
            Handler mainHandler = new Handler(Recorder.getContext().getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        drawRootViewsOnMainThread(viewsList, finalActivity, bitmaps, videoQuality, checkForKeyboard, showMask, checkForSecureWindow);
                    } catch (Throwable e) {
                        UserXLog.logException(TAG, e);
                        bitmaps[0] = null;
                    }
                    // Reached even when drawing throws, because every Throwable is caught above,
                    // so the waiting thread is always released.
                    latch.countDown();
                }
            });
            latch.await();

        } else {
            // Every other capture draws directly on the calling thread.
            try {
                drawRootsToBitmap(viewsList, activity, bitmaps, videoQuality, checkForKeyboard, showMask, checkForSecureWindow);

            } catch (Throwable e) {
                UserXLog.logException(TAG, e);
                bitmaps[0] = null;
            }
        }

        // Either null or the shared mainBitmap; drawRoot catches its own errors, so a window that
        // fails to draw still yields the bitmap.
        return bitmaps[0];
    }

    /**
     * Returns the mask rectangle of a view in its window's coordinates, or null when the view is
     * not shown, not attached, or belongs to a different window than the root.
     */
    public static Rect computeViewRect(WindowInfo rootInfo, View view, Canvas canvas, Rect windowFrame, int rootScrollY) {
        if (!view.isShown()) return null;
        if (!view.isAttachedToWindow()) return null;

        View root = rootInfo.getView();

        // compare if viewRoot is not same
        if (view.getWindowId() != null && root.getWindowId() != null) {
            if (!view.getWindowId().equals(root.getWindowId())) {
                return null;
            }
        }

        int[] location = new int[2];
        view.getLocationInWindow(location);

        Rect rect = new Rect(location[0], location[1],
                location[0] + view.getWidth(),
                location[1] + view.getHeight());

        Rect frame = rootInfo.getFrame();
        int heightDiff = Math.max(frame.top - windowFrame.top, frame.bottom - windowFrame.bottom);
        if (heightDiff > 100) {
            int delta = rect.bottom - rect.top;
            rect.top = location[1];
            rect.bottom = rect.top + delta;
        }

        // Adds the root's mRootScrollY, read by reflection, so the mask moves with the scrolled
        // window content.
        rect.top += rootScrollY;
        rect.bottom += rootScrollY;

        // Padding grows all four sides; for example, padding 8 turns (10,20,110,70) into
        // (2,12,118,78).
        int overlaySize = Recorder.getMaskPadding();
        if (overlaySize > 0) {
            rect.top -= overlaySize;
            rect.bottom += overlaySize;

            rect.left -= overlaySize;
            rect.right += overlaySize;
        }

        return rect;
    }

    /**
     * Reads the visible display frame and root scroll once per window, then maps every live weak
     * reference; cleared references and rejected views are skipped.
     */
    public static List<Rect> collectVisibleRects(List<WeakReference<View>> viewsList, WindowInfo rootInfo, Canvas canvas) {
        List<Rect> result = new ArrayList<>();
        Rect windowFrame = new Rect();
        rootInfo.getView().getWindowVisibleDisplayFrame(windowFrame);
        int rootScrollY = ReflectionUtils.getIntFieldValue("mRootScrollY", rootInfo.getView());

        for (WeakReference<View> ref : viewsList) {
            View view = ref.get();
            if (view == null) continue;

            Rect rect = computeViewRect(rootInfo, view, canvas, windowFrame, rootScrollY);
            if (rect != null) result.add(rect);
        }
        return result;
    }

    /**
     * Order matters: updateTextWatcher compares the new visibility with textWatcherInjected before
     * the shared flag is updated.
     */
    public static KeyboardInfo getKeyboardInfo(Activity activity, boolean checkForKeyboard) {

        KeyboardInfo keyboardInfo = detectKeyboard(activity, checkForKeyboard);

        updateTextWatcher(activity, keyboardInfo);

        keyboardVisible.set(keyboardInfo.isVisible());

        return keyboardInfo;
    }

    /**
     * Copies each visible registered SurfaceView through PixelCopy into a fresh bitmap and draws
     * it with the areas covered by other views cleared; views that fail the visibility test are
     * removed after the loop rather than during iteration.
     */
    public static void drawSurfaceViews(Activity activity, Canvas canvas) {
        List<SurfaceView> released = new ArrayList<>();
        for (SurfaceView view : userSurfaceViews) {
            if (!isSurfaceViewVisible(activity, view)) {
                released.add(view);
            } else {
                try {
                    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

                    AtomicBoolean bitmapTaked = new AtomicBoolean(false);
                    // The generation id serves as a completion signal: if it has already risen
                    // when request returns, the copy counts as done without waiting.
                    int genVersionBefore = bitmap.getGenerationId();
                    CountDownLatch latch = new CountDownLatch(1);
                    PixelCopy.request(view, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int i) {
                            bitmapTaked.set(true);
                            latch.countDown();
                        }
                    }, new Handler(Looper.getMainLooper()));

                    // Waits at most 50 ms. An unchanged generation after the wait forces failure;
                    // otherwise success still depends on the callback having set the flag.
                    if (bitmap.getGenerationId() <= genVersionBefore) {
                        latch.await(50, TimeUnit.MILLISECONDS);
                        if (bitmap.getGenerationId() == genVersionBefore) {
                            bitmapTaked.set(false);
                        }
                    } else {
                        bitmapTaked.set(true);
                    }

                    if (bitmapTaked.get()) {
                        drawOccludedView(view, bitmap, canvas);
                    } else {
                        UserXLog.logInfoTagged(TAG, "drawUserDefinedSurfaceViews, bitmapTaked is false");
                    }

                } catch (Exception ex) {
                    UserXLog.logWarning(TAG, "Unable to draw user defined surface view!");
                }
            }
        }
        // Removal happens after iteration so that the list is not modified while the loop is
        // walking it.
        if (userSurfaceViews.removeAll(released)) {
            UserXLog.logInfoTagged(TAG, "released " + released.size() + " user defined surface views");
        }
    }

    /**
     * On the change to visible, attaches the watcher to every EditText under the activity root. On
     * the change to hidden, it only clears the flag, and the listeners stay attached.
     */
    public static void updateTextWatcher(Activity activity, KeyboardInfo keyboardInfo) {
        if (!Recorder.isTextWatcherEnabled()) return;
        try {
            if (keyboardInfo.isVisible() && !textWatcherInjected.get()) {
                // The flag is set before the scan, so a failed scan is not retried until the
                // keyboard has hidden and shown again.
                textWatcherInjected.set(true);

                View rootView = ActivityTracker.getRootView(activity);
                if (rootView != null) {
                    List<EditText> editText = new ArrayList<>();
                    MetricsReader.collectViewsOfType(rootView, EditText.class, editText);
                    for (EditText et : editText) {
                        et.removeTextChangedListener(textWatcher);
                        et.addTextChangedListener(textWatcher);
                    }
                }
                UserXLog.logInfoTagged(TAG, "Text watcher injected");
            } else if (!keyboardInfo.isVisible() && textWatcherInjected.get()) {
                textWatcherInjected.set(false);
                UserXLog.logInfoTagged(TAG, "Release text watcher");
            }

        } catch (Exception ex) {
            UserXLog.logErrorWithThrowable("ScreenshotUtils", "error in getKeyboardInfo!", ex);
        }
    }

    /**
     * The 1/scale canvas scale lets coordinates be given in screen pixels. It draws a gray band 50
     * px high at alpha 150 across the screen width, with the current time at baseline 40, starting
     * 250 px left of center; at scale 2 the band covers 25 bitmap rows.
     */
    public static void drawWatermark(Bitmap bitmap, float savedBitmapScale) {
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / savedBitmapScale, 1f / savedBitmapScale);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.GRAY);
        paint.setAlpha(150);
        canvas.drawRect(0, 0, DisplayUtils.getScreenWidth(), 50, paint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(40);
        String text = TimeUtils.formatCurrentTime();

        canvas.drawText(text, DisplayUtils.getScreenWidth() / 2 - 250, 40, textPaint);
    }

    /**
     * Registered views stay until a draw finds them not visible or reset clears the list.
     */
    public static void addSurfaceView(SurfaceView surfaceView) {
        userSurfaceViews.add(surfaceView);
    }

    /**
     * offset receives the view's global top-left. At each ancestor level, every child other than
     * the one on the path up is checked, whether it is drawn before or after that child, and its
     * overlap with the view is cleared in the copied bitmap.
     */
    public static void drawOccludedView(View view, Bitmap originalBitmap, Canvas canvas) {
        Rect visibleRect = new Rect();
        Point offset = new Point();
        view.getGlobalVisibleRect(visibleRect, offset);
        Canvas tempCanvas = new Canvas(originalBitmap);

        View currentView = view;
        ViewParent parent = view.getParent();
        while (parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup) parent;
            int startIndex = 0;
            int endIndex = parentViewGroup.getChildCount();
            for (int i = startIndex; i < endIndex; i++) {
                View child = parentViewGroup.getChildAt(i);
                if (child != currentView) {
                    Rect childRect = new Rect();
                    child.getGlobalVisibleRect(childRect);
                    // Shifts sibling bounds, and the visible rect below, into the view's own
                    // frame, so the intersection can be cleared in bitmap-local coordinates.
                    childRect.left -= offset.x;
                    childRect.right -= offset.x;
                    childRect.top -= offset.y;
                    childRect.bottom -= offset.y;

                    Rect clampedRect = new Rect(visibleRect);
                    // Shifts the view's visible rect by the same offset as the sibling bounds, so
                    // both are in bitmap-local coordinates.
                    clampedRect.offset(-offset.x, -offset.y);
                    boolean hasIntersection = clampedRect.intersect(childRect);
                    if (hasIntersection) {
                        tempCanvas.drawRect(clampedRect, MaskPaints.getClearPaint());
                    }
                }
            }

            // Moves up one level so that siblings of each ancestor are also treated as covering
            // the view.
            currentView = parentViewGroup;
            parent = parentViewGroup.getParent();
        }

        // Draws the bitmap's top-left at the view's global visible rect, onto a canvas already
        // translated and scaled by drawRoot.
        canvas.drawBitmap(originalBitmap, visibleRect.left, visibleRect.top, null);
    }

    /**
     * Delegates unchanged; captureActivity calls it from the runnable posted to the main looper.
     */
    public static void drawRootViewsOnMainThread(List<WindowInfo> viewsList, Activity lastResumeActivity, Bitmap[] bitmaps, VideoQuality videoQuality,
                                                 boolean checkForKeyboard, boolean showMask, boolean checkForSecureWindow) {
        drawRootsToBitmap(viewsList, lastResumeActivity, bitmaps, videoQuality, checkForKeyboard, showMask, checkForSecureWindow);
    }

    /**
     * Covers the bottom keyboardHeight screen pixels across the full width and adds a label. For
     * example, with screenH 2000 and a keyboard of 800, the rect spans rows 1200 to 2000 and the
     * text baseline is at 2000 - 333 = 1667.
     */
    public static void drawKeyboardPlaceholder(KeyboardInfo keyboardInfo, Bitmap bitmap, float savedBitmapScale) {
        if (!keyboardInfo.isVisible()) return;
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / savedBitmapScale, 1f / savedBitmapScale);
        int screenW = keyboardInfo.getScreenWidth();
        int screenH = keyboardInfo.getScreenHeight();
        canvas.drawRect(0, screenH - keyboardInfo.getKeyboardHeight(), screenW, screenH, MaskPaints.getKeyboardPaint());
        canvas.drawText("Keyboard", (screenW / 2) - 100, screenH - (screenH / 6), MaskPaints.getKeyboardTextPaint());
    }

    /**
     * Returns the value stored by the last getKeyboardInfo call, not a fresh detection.
     */
    public static boolean isKeyboardVisible() {
        return keyboardVisible.get();
    }

    /**
     * On API 26+, finds the Flutter SurfaceView by class name under the activity root and copies
     * its surface straight into mainBitmap. A true result makes drawRootsToBitmap skip all other
     * drawing, including masks, keyboard placeholder and watermark.
     */
    public static boolean copyFlutterSurface(Activity activity) {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Class fsvClass = ReflectionUtils.loadClass("io.flutter.embedding.android.FlutterSurfaceView");
                if (fsvClass != null) {
                    View fsv = MetricsReader.findViewOfType(ActivityTracker.getRootView(activity), fsvClass);
                    if (fsv == null) return false;
                    // mainBitmap must be non-null here; drawRootsToBitmap creates it before
                    // calling this method.
                    int genVersionBefore = mainBitmap.getGenerationId();

                    CountDownLatch latch = new CountDownLatch(1);
                    PixelCopy.request((SurfaceView) fsv, mainBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                        @Override
                        public void onPixelCopyFinished(int i) {
                            latch.countDown();
                        }
                    }, new Handler(Looper.getMainLooper()));

                    // A generation already bumped when request returns means the copy finished and
                    // no wait is needed.
                    if (mainBitmap.getGenerationId() > genVersionBefore) {
                        return true;
                    }

                    // Waits up to 50 ms; success is judged only by whether the generation changed,
                    // not by the callback.
                    latch.await(50, TimeUnit.MILLISECONDS);
                    if (mainBitmap.getGenerationId() == genVersionBefore) {
                        return false;
                    } else {
                        return true;
                    }
                }
            } catch (Exception ex) {
            }
        }
        return false;
    }


    /**
     * Visible means attached, created with exactly this activity as its context, and VISIBLE
     * itself; the visibility of its parents is not checked.
     */
    public static boolean isSurfaceViewVisible(Activity activity, SurfaceView view) {
        return view.isAttachedToWindow() && view.getContext() == activity && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Draws the windows in list order, reading FLAG_SECURE from each root's window by reflection
     * when requested, and passes first=true only for the first window. The keyboard placeholder
     * and watermark go on top of all windows.
     */
    public static boolean drawAllRoots(Activity lastActivity,
                                       List<WindowInfo> viewsList,
                                       Bitmap bitmap,
                                       KeyboardInfo keyboardInfo,
                                       boolean showMask,
                                       float savedBitmapScale,
                                       boolean checkForSecureWindow,
                                       Bitmap transparentBackgroundBitmap) {

        boolean drawRoots = false;
        int index = 0;
        for (WindowInfo rootInfo : viewsList) {

            boolean secureFlag = false;
            if (checkForSecureWindow) {
                Object mWindow = ReflectionUtils.getFieldValue("mWindow", rootInfo.getView());
                if (null == mWindow) {
                    // Falls back to the this$0 field when mWindow is absent; either value is used
                    // only if it is a Window.
                    mWindow = ReflectionUtils.getFieldValue("this$0", rootInfo.getView());
                }
                if (mWindow instanceof Window) {
                    Window window = (Window) mWindow;
                    secureFlag = (WindowManager.LayoutParams.FLAG_SECURE & window.getAttributes().flags) != 0;
                }
            }

            // The OR keeps the result true if any window drew, even when a later one fails.
            drawRoots |= drawRoot(lastActivity, rootInfo, bitmap, savedBitmapScale, secureFlag, transparentBackgroundBitmap, index == 0);
            index++;
        }

        drawKeyboardPlaceholder(keyboardInfo, bitmap, savedBitmapScale);
        if (showMask) {
            drawWatermark(bitmap, savedBitmapScale);
        }

        return drawRoots;
    }

    public static boolean drawRoot(Activity lastActivity, WindowInfo rootInfo, Bitmap bitmap, float savedBitmapScale, boolean isSecureWindow, Bitmap transparentBackgroundBitmap, boolean first) {
        try {
            // A dimming window first darkens everything drawn so far by dimAmount; for example,
            // 0.6 gives alpha 153.
            if ((rootInfo.getLayoutParams().flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) ==
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                int alpha = (int) (255f * rootInfo.getLayoutParams().dimAmount);
                Canvas canvasDim = new Canvas(bitmap);
                canvasDim.drawARGB(alpha, 0, 0, 0);
            }
            int[] location = new int[2];
            rootInfo.getView().getLocationInWindow(location);
            Canvas canvas = new Canvas(bitmap);

            // Translates to the window frame plus the root's y location in bitmap units, then
            // scales so that later coordinates are in window pixels; for example, frame.top 100 at
            // scale 2 gives a translation of 50.
            canvas.translate(rootInfo.getFrame().left / savedBitmapScale,
                    (rootInfo.getFrame().top + location[1]) / savedBitmapScale);
            float scaleCoefficient = 1 / savedBitmapScale;
            canvas.scale(scaleCoefficient, scaleCoefficient);

            boolean needDrawableCompat = false;

            // A secure window is replaced by a mask over the root's bounds; its content, view
            // masks, map snapshots and surface views are all skipped.
            if (isSecureWindow) {
                canvas.drawRect(location[0] + rootInfo.getView().getWidth(), rootInfo.getView().getHeight() + location[1], location[0], location[1], MaskPaints.getMaskPaint());
            } else {

                // The recorder's views are copied into a new list, and mask rects are computed
                // before any content is drawn.
                List<WeakReference<View>> viewsToCheck = new ArrayList<>(Recorder.getViews());
                final List<Rect> viewRects = collectVisibleRects(viewsToCheck, rootInfo, canvas);

                boolean onlyCompatibleMode = Recorder.isCompatibleModeOnly();
                // Compat drawing is forced by the recorder setting or by an API level below O.
                needDrawableCompat = onlyCompatibleMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.O;

                // A supplied background bitmap replaces both the background and the content
                // drawing; drawRootsToBitmap always passes null here.
                if (transparentBackgroundBitmap != null) {
                    canvas.drawBitmap(transparentBackgroundBitmap, 0, 0, null);
                } else {

                    Drawable background = rootInfo.getView().getBackground();
                    if (null != background) {
                        background.draw(canvas);
                    }

                    if (!needDrawableCompat && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // PixelCopy needs the root's Window from the mWindow field; without it,
                        // the root falls back to compat drawing.
                        Window window = (Window) ReflectionUtils.getFieldValue("mWindow", rootInfo.getView());
                        if (window == null) {
                            needDrawableCompat = true;
                        } else {
                            try {
                                int actualWidth = rootInfo.getView().getMeasuredWidth();
                                int actualHeight = rootInfo.getView().getMeasuredHeight();
                                // A root not yet measured uses its frame's right and bottom as the
                                // copy size.
                                if (actualWidth == 0 || actualHeight == 0) {
                                    actualWidth = rootInfo.getFrame().right;
                                    actualHeight = rootInfo.getFrame().bottom;
                                }
                                // The scratch bitmap is reused and only reconfigured when its size
                                // differs, taking mainBitmap's config; if reconfigure throws, a
                                // new bitmap is created.
                                if (pixelCopyBitmap == null) {
                                    pixelCopyBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888, true);
                                } else if (pixelCopyBitmap.getWidth() != actualWidth || pixelCopyBitmap.getHeight() != actualHeight) {
                                    try {
                                        pixelCopyBitmap.reconfigure(actualWidth,
                                                actualHeight, mainBitmap.getConfig());
                                    } catch (Exception ex) {
                                        pixelCopyBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
                                        UserXLog.logErrorWithThrowable(TAG, "bitmapCachedPixelCopy.reconfigure error! Create new bitmap.", ex);
                                    }
                                }
                                int genVersionBefore = pixelCopyBitmap.getGenerationId();
                                CountDownLatch latch = new CountDownLatch(1);
                                PixelCopy.request(window, pixelCopyBitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                                    @Override
                                    public void onPixelCopyFinished(int i) {
                                        latch.countDown();
                                    }
                                }, new Handler(Looper.getMainLooper()));

                                // the copy is done when the bitmap's generation changes; wait briefly otherwise
                                if (pixelCopyBitmap.getGenerationId() <= genVersionBefore) {
                                    // A copy still missing after 50 ms switches this window to
                                    // View.draw.
                                    latch.await(50, TimeUnit.MILLISECONDS);
                                    if (pixelCopyBitmap.getGenerationId() == genVersionBefore) {
                                        needDrawableCompat = true;
                                    }
                                }
                                if (!needDrawableCompat) {
                                    canvas.drawBitmap(pixelCopyBitmap, 0, 0, null);
                                }
                                // Clears the scratch bitmap to transparent after drawing, whether
                                // the copy was used or not.
                                pixelCopyBitmap.eraseColor(0);
                            } catch (Exception ex) {
                                needDrawableCompat = true;
                            }
                        }
                    }
                    // On API 26+, the fallback View.draw runs only if compat drawing is enabled;
                    // below 26 it always runs.
                    if (needDrawableCompat && Build.VERSION.SDK_INT >= 26)
                    {
                        needDrawableCompat = Recorder.isCompatDrawEnabled();
                    }

                    if (needDrawableCompat) {
                        try {
                            rootInfo.getView().draw(canvas);
                        } catch (Exception ex) {
                            UserXLog.logDebugError(TAG, "View.draw in compat logic error! Msg: " + ex.getMessage());
                        }

                    }
                }

                // WebView hidden elements are drawn after the content and before the masks; first
                // tells the tracker whether this is the first window.
                WebViewTracker.drawHiddenElements(lastActivity, first, location, canvas);

                // Masks for the current frame go over the content.
                for (Rect r : viewRects) {
                    canvas.drawRect(r, MaskPaints.getMaskPaint());
                }
                for (Rect r : extraRects.getOrDefault(rootInfo.getView(), new ArrayList<>())) {
                    canvas.drawRect(r, MaskPaints.getMaskPaint());
                }
                // This window's previous-frame masks are drawn once, then replaced, so with
                // keep-previous enabled a mask lingers for exactly one extra frame.
                extraRects.remove(rootInfo.getView());
                if (Recorder.isKeepPreviousMasksEnabled()) {
                    extraRects.put(rootInfo.getView(), viewRects);
                }

                // The map overlay is drawn only when the window went through View.draw rather than
                // PixelCopy.
                if (needDrawableCompat) {
                    MapSnapshots.drawOverlay(rootInfo.getView(), canvas);
                }

                MapSnapshots.drawYandexMap(lastActivity, canvas);

                // Surface views are drawn last, over the masks above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    drawSurfaceViews(lastActivity, canvas);
                }
            }

            // Returns true even if compat drawing failed, because that failure is caught and
            // logged inside.
            return true;
        } catch (Throwable e) {
            UserXLog.logErrorWithThrowable(TAG, "DrawRootsToBitmapError!", e);
        }
        return false;
    }

    /**
     * Turns any Throwable from captureActivity, including an interrupted wait, into a null result.
     */
    public static Bitmap captureScreenshot(List<WindowInfo> viewsList,
                                           Activity activity,
                                           boolean checkForKeyboard,
                                           boolean showMask,
                                           VideoQuality videoQuality,
                                           boolean isFirstLaunchRender,
                                           boolean checkForSecureWindow) {
        try {
            return captureActivity(viewsList, activity, checkForKeyboard, showMask, videoQuality, isFirstLaunchRender, checkForSecureWindow);
        } catch (Throwable e) {
            UserXLog.logDebugError(TAG, "Unable to take screenshot to bitmap of activity " + e.getMessage());
        }
        return null;
    }

    /**
     * Treats the keyboard as shown when the root view height minus the visible frame height
     * exceeds 100 dp. For example, at density 3 the threshold is 300 px, and a root of 2400 with a
     * visible height of 1500 gives a shown keyboard of 900.
     */
    public static KeyboardInfo detectKeyboard(Activity activity, boolean checkForKeyboard) {
        if (checkForKeyboard && activity != null) {
            if (keyboardThreshold.get() == 0) {
                keyboardThreshold.set(Math.round(DisplayUtils.dpToPx(activity, 100)));
            }

            View activityRoot = ActivityTracker.getRootView(activity);

            if (activityRoot == null) return KeyboardInfo.hidden();

            Rect frame = new Rect();
            activityRoot.getWindowVisibleDisplayFrame(frame);

            View rootView = activityRoot.getRootView();
            int heightDiff = rootView.getHeight() - frame.height();

            if (heightDiff > keyboardThreshold.get()) {
                return KeyboardInfo.shown(heightDiff, rootView.getHeight(), rootView.getWidth());
            } else {
                return KeyboardInfo.hidden();
            }
        }
        return KeyboardInfo.hidden();
    }

    /**
     * Drops the cached bitmaps and registered surface views; extraRects and the keyboard flags
     * keep their values.
     */
    public static void reset() {
        mainBitmap = null;
        pixelCopyBitmap = null;
        cachedSurfaceView = null;
        userSurfaceViews.clear();
    }

    public static void drawRootsToBitmap(List<WindowInfo> viewsList,
                                         Activity lastResumeActivity,
                                         Bitmap[] bitmaps,
                                         VideoQuality videoQuality,
                                         boolean checkForKeyboard,
                                         boolean showMask,
                                         boolean checkForSecureWindow) {
        // Without an activity, bitmaps[0] stays null.
        if (lastResumeActivity == null) return;
        // A null or empty list falls back to the activity's collected windows.
        viewsList = (viewsList == null || viewsList.isEmpty()) ? MetricsReader.collectWindows(lastResumeActivity) : viewsList;
        // The output size is the largest right and bottom edge over all window frames.
        int maxWidth = 0;
        int maxHeight = 0;
        for (WindowInfo r : viewsList) {
            if (r.getFrame().right > maxWidth) {
                maxWidth = r.getFrame().right;
            }
            if (r.getFrame().bottom > maxHeight) {
                maxHeight = r.getFrame().bottom;
            }
        }
        // the saved bitmap is never scaled below a width of 250 px
        float savedBitmapScale = Math.min((float) maxWidth / 250f, videoQuality.getValue());
        // For example, 1080 x 2400 at quality 2 gives min(4.32, 2) = 2 and a 540 x 1200 bitmap; at
        // quality 6 the scale is 4.32, giving 250 x 555. A zero width produces a zero size and
        // returns early.
        int saveW = (int) (maxWidth / savedBitmapScale);
        int saveH = (int) (maxHeight / savedBitmapScale);

        if (saveW == 0 || saveH == 0) return;
        // mainBitmap is reused and reconfigured in place when its size changes, and replaced only
        // if reconfigure throws.
        if (mainBitmap == null) {
            mainBitmap = Bitmap.createBitmap(saveW, saveH, Bitmap.Config.ARGB_8888);
        } else if (mainBitmap.getWidth() != saveW || mainBitmap.getHeight() != saveH) {
            try {
                mainBitmap.reconfigure(saveW, saveH, mainBitmap.getConfig());
            } catch (Exception ex) {
                mainBitmap = Bitmap.createBitmap(saveW, saveH, Bitmap.Config.ARGB_8888);
                UserXLog.logErrorWithThrowable(TAG, "bitmapCachedMain.reconfigure error! Create new bitmap.", ex);
            }
        }

        // The bitmap is published before drawing, so the caller receives it even if later steps
        // draw only part of it.
        bitmaps[0] = mainBitmap;

        // A successful Flutter copy ends the frame, and keyboard detection is skipped too.
        if (copyFlutterSurface(lastResumeActivity)) return;

        // Besides returning the keyboard state, this updates keyboardVisible and the text-watcher
        // injection.
        KeyboardInfo keyboardInfo = getKeyboardInfo(lastResumeActivity, checkForKeyboard);

        drawAllRoots(
                lastResumeActivity,
                viewsList,
                bitmaps[0],
                keyboardInfo,
                showMask,
                savedBitmapScale,
                checkForSecureWindow,
                null
        );
    }
}
