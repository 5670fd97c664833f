package app.recording;

import java.util.List;

/**
 * The window manager's lists of root views (ViewRootImpl) and their layout params. The lists are
 * the window manager's own, so they follow windows as they are added and removed.
 */
public class EventSummary {
    public final Object windowManagerGlobal;
    public final Object views;
    public final Object layoutParamsList;

    public EventSummary(Object windowManagerGlobal, Object views, Object layoutParamsList) {
        this.windowManagerGlobal = windowManagerGlobal;
        this.views = views;
        this.layoutParamsList = layoutParamsList;
    }

    /**
     * Stale when the lists could not be read.
     */
    public boolean isStale() {
        return !(views instanceof List) || !(layoutParamsList instanceof List);
    }

    public List<?> getViews() {
        return (List<?>) views;
    }

    public List<?> getLayoutParamsList() {
        return (List<?>) layoutParamsList;
    }
}
