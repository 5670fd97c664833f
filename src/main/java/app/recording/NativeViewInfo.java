package app.recording;

import pro.userx.Bounds;

/**
 * The view a gesture touched: its id, class and title, whether it answered, whether it sits in a
 * dynamic list, its bounds and its index in that list.
 */
public class NativeViewInfo {
    public final String viewId;
    public final String viewClass;
    public final String viewTitle;
    public final boolean unresponsive;
    public final boolean insideDynamicList;
    public final Bounds bounds;
    public final int index;

    public NativeViewInfo(String viewId, String viewClass, String viewTitle, boolean unresponsive,
                          boolean insideDynamicList, Bounds bounds, int index) {
        this.viewId = viewId;
        this.viewClass = viewClass;
        this.viewTitle = viewTitle;
        this.unresponsive = unresponsive;
        this.insideDynamicList = insideDynamicList;
        this.bounds = bounds;
        this.index = index;
    }

    public static NativeViewInfo empty() {
        return new NativeViewInfo("", "", "", false, false, new Bounds(0, 0, 0, 0), 0);
    }
}
