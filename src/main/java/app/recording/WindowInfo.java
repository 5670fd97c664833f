/*
 * Immutable holder of one window's root view, its frame and its WindowManager layout parameters,
 * with checks on the window type.
 */
package app.recording;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;

public class WindowInfo {
    public final View view;
    public final Rect bounds;
    public final WindowManager.LayoutParams layoutParams;

    public WindowInfo(View view, Rect bounds, WindowManager.LayoutParams layoutParams) {
        this.view = view;
        this.bounds = bounds;
        this.layoutParams = layoutParams;
    }

    public Context getContext() {
        // Needs a non-null view and returns the context that view holds.
        return this.view.getContext();
    }

    public WindowManager.LayoutParams getLayoutParams() {
        return this.layoutParams;
    }

    public View getView() {
        return this.view;
    }

    public Rect getFrame() {
        return this.bounds;
    }

    /**
     * Matches the exact type only, so a base application window does not satisfy
     * isApplicationWindow, and the reverse holds too.
     */
    public boolean isBaseApplicationWindow() {
        return this.layoutParams.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
    }

    public boolean isApplicationWindow() {
        return this.layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION;
    }
}
