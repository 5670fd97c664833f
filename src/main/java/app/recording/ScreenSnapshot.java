package app.recording;

import java.util.List;

/**
 * Holds list references as given; nothing here copies them.
 */
public class ScreenSnapshot {
    public List elements;
    public List texts;
    public List screens;
    public List clickableViews;
    public long startTime;
    public long endTime;

    public ScreenSnapshot(List elements, List texts, List screens, List clickableViews, long startTime, long endTime) {
        this.elements = elements;
        this.texts = texts;
        this.screens = screens;
        this.clickableViews = clickableViews;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public List getClickableViews() {
        return this.clickableViews;
    }

    public List getScreens() {
        return this.screens;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public List getElements() {
        return this.elements;
    }

    public List getTexts() {
        return this.texts;
    }
}
