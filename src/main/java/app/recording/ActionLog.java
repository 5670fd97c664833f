/*
 * Keeps a list of item names and a running total size. The list passed in is stored as given, so
 * addItem needs a list that accepts additions.
 */
package app.recording;

import java.util.List;

public class ActionLog {
    public List<String> items;
    public long totalSize;

    public ActionLog(List<String> items, long totalSize) {
        this.items = items;
        this.totalSize = totalSize;
    }

    public List<String> getItems() {
        return this.items;
    }

    public void addSize(long size) {
        this.totalSize += size;
    }

    public void addItem(String name) {
        this.items.add(name);
    }

    public long getTotalSize() {
        return this.totalSize;
    }
}
