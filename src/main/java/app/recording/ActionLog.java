package app.recording;

import java.util.List;

/**
 * Items are added to the given list directly, so that list must accept additions.
 */
public class ActionLog {
    public List<String> items;
    public long totalTime;

    public ActionLog(List<String> items, long totalTime) {
        this.items = items;
        this.totalTime = totalTime;
    }

    public List<String> getItems() {
        return this.items;
    }

    public void addTime(long val) {
        this.totalTime += val;
    }

    public void addItem(String name) {
        this.items.add(name);
    }

    public long getTotalTime() {
        return this.totalTime;
    }
}
