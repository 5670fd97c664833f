package app.recording;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Map views that frames show as snapshots, since their content is not drawn with their window. A
 * map is registered as its view, as the fragment that holds it, or as the id of its view in the
 * current activity. Its snapshot is refreshed no more often than its interval.
 */
public abstract class MapSnapshots {
    /**
     * The default of the shorthand calls' drawing flag.
     */
    public static boolean enabled = true;
    public static final List<MapEntry> googleMaps = new ArrayList<>();
    public static final List<MapEntry> yandexMaps = new ArrayList<>();

    public static class MapEntry {
        public final int viewId;
        public final WeakReference<Object> target;
        public final long intervalMillis;
        public final boolean drawn;
        public Bitmap snapshot;
        public long snapshotTime;

        public MapEntry(int viewId, Object target, long intervalMillis, boolean drawn) {
            this.viewId = viewId;
            this.target = new WeakReference<>(target);
            this.intervalMillis = intervalMillis;
            this.drawn = drawn;
        }

        public View findView(Activity activity) {
            if (viewId != 0) {
                return activity == null ? null : activity.findViewById(viewId);
            }
            Object object = target.get();
            return object == null || object instanceof View ? (View) object : (View) ReflectionUtils.invokeMethod(object, "getView");
        }

        /**
         * Draws the snapshot where the view shows in its window, taking a new one when the last is
         * older than the interval.
         */
        public void draw(Activity activity, View root, Canvas canvas) {
            View view = findView(activity);
            if (!drawn || view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0
                    || view.getRootView() != root) {
                return;
            }
            long now = TimeUtils.elapsedRealtime();
            if (snapshot == null || snapshot.getWidth() != view.getWidth() || snapshot.getHeight() != view.getHeight()
                    || now - snapshotTime >= intervalMillis) {
                snapshot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(snapshot));
                snapshotTime = now;
            }
            int[] location = new int[2];
            view.getLocationInWindow(location);
            canvas.drawBitmap(snapshot, location[0], location[1], null);
        }
    }

    public static void setGoogleMap(int viewId, Object map, long intervalMillis) {
        add(googleMaps, new MapEntry(viewId, map, intervalMillis, true));
    }

    public static void setGoogleMapFragment(Object fragment, Object map, long intervalMillis) {
        add(googleMaps, new MapEntry(0, fragment, intervalMillis, true));
    }

    public static void setGoogleMapView(Object view, long intervalMillis) {
        add(googleMaps, new MapEntry(0, view, intervalMillis, true));
    }

    public static void setYandexMapView(Object view, long intervalMillis, boolean drawn) {
        add(yandexMaps, new MapEntry(0, view, intervalMillis, drawn));
    }

    public static void add(List<MapEntry> maps, MapEntry entry) {
        synchronized (maps) {
            maps.add(entry);
        }
    }

    /**
     * Draws the maps that lie in this root view's window.
     */
    public static void drawOverlay(View root, Canvas canvas) {
        Activity activity = MetricsReader.activityOf(root);
        synchronized (googleMaps) {
            for (MapEntry entry : googleMaps) {
                entry.draw(activity, root, canvas);
            }
        }
    }

    /**
     * Draws the maps that lie in the activity's own window.
     */
    public static void drawYandexMap(Activity activity, Canvas canvas) {
        synchronized (yandexMaps) {
            for (MapEntry entry : yandexMaps) {
                entry.draw(activity, activity.getWindow().getDecorView(), canvas);
            }
        }
    }

    /**
     * Drops the snapshots; the maps stay registered.
     */
    public static void reset() {
        for (List<MapEntry> maps : new List[]{googleMaps, yandexMaps}) {
            synchronized (maps) {
                for (MapEntry entry : maps) {
                    entry.snapshot = null;
                }
            }
        }
    }
}
