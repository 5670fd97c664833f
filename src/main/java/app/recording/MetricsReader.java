package app.recording;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the windows of an activity and their view trees.
 */
public abstract class MetricsReader {

    /**
     * The activity's windows (its own, its dialogs' and its popups'), bottom first, each with its
     * frame on the screen.
     */
    public static List<WindowInfo> collectWindows(Activity activity) {
        List<WindowInfo> result = new ArrayList<>();
        EventSummary summary = ActivityTracker.getWindowRootHolder();
        if (activity == null || summary == null || summary.isStale()) {
            return result;
        }
        Object[] roots = summary.getViews().toArray();
        Object[] params = summary.getLayoutParamsList().toArray();
        for (int i = 0; i < roots.length && i < params.length; i++) {
            View view = (View) ReflectionUtils.getFieldValue("mView", roots[i]);
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                continue;
            }
            if (activityOf(view) != activity) {
                continue;
            }
            Rect frame = (Rect) ReflectionUtils.getFieldValue("mWinFrame", roots[i]);
            if (frame == null || frame.isEmpty()) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                frame = new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            }
            result.add(new WindowInfo(view, new Rect(frame), (WindowManager.LayoutParams) params[i]));
        }
        return result;
    }

    /**
     * The activity of a window's root view. A decor view has the application as its context, and
     * its window the activity.
     */
    public static Activity activityOf(View root) {
        Object window = ReflectionUtils.getFieldValue("mWindow", root);
        return ActivityTracker.getActivity(window instanceof Window ? ((Window) window).getContext() : root.getContext());
    }

    /**
     * A number that changes when what the activity's windows show changes: the windows' view trees
     * with their places, sizes, states, texts and images.
     */
    public static long computeMetric(Activity activity) {
        long metric = 17;
        for (WindowInfo info : collectWindows(activity)) {
            metric = metric * 31 + viewMetric(info.getView());
        }
        return metric;
    }

    public static long viewMetric(View view) {
        long metric = Arrays.hashCode(new Object[]{view.getClass(), view.getLeft(), view.getTop(), view.getWidth(),
                view.getHeight(), view.getScrollX(), view.getScrollY(), view.getVisibility(), view.getAlpha(),
                view.getTranslationX(), view.getTranslationY(), Arrays.hashCode(view.getDrawableState())});
        metric = metric * 31 + drawableMetric(view.getBackground());
        if (view instanceof TextView) {
            metric = metric * 31 + ((TextView) view).getText().toString().hashCode();
        }
        if (view instanceof ImageView) {
            metric = metric * 31 + drawableMetric(((ImageView) view).getDrawable());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                metric = metric * 31 + viewMetric(group.getChildAt(i));
            }
        }
        return metric;
    }

    public static long drawableMetric(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        return System.identityHashCode(drawable);
    }

    public static void countViews(View view, AtomicInteger counter) {
        counter.incrementAndGet();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                countViews(group.getChildAt(i), counter);
            }
        }
    }

    /**
     * The first view of the given type in the tree, searched depth first; null when there is none.
     */
    public static View findViewOfType(View view, Class<?> type) {
        if (view == null || type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findViewOfType(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static <T> void collectViewsOfType(View view, Class<T> type, List<T> result) {
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViewsOfType(group.getChildAt(i), type, result);
            }
        }
    }

    /**
     * True for the root view of a popup window (a popup menu, a spinner's list).
     */
    public static boolean isPopupView(View view) {
        return view != null && view.getClass().getName().startsWith("android.widget.PopupWindow$");
    }
}
