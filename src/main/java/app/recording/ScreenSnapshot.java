/*
 * Holds lists of pending, prepared-for-send and sent entries plus groups, together with a prepared
 * size and a pending size. The constructor stores the lists as given, and the getters return those
 * same lists.
 */
package app.recording;

import java.util.List;

public class ScreenSnapshot {
    public List pending;
    public List preparedForSend;
    public List sentFiles;
    public List groups;
    /**
     * Both sizes are set only by the constructor; nothing here recomputes them from the lists.
     */
    public long preparedSize;
    public long pendingSize;

    public ScreenSnapshot(List pending, List preparedForSend, List sentFiles, List groups, long preparedSize, long pendingSize) {
        this.pending = pending;
        this.preparedForSend = preparedForSend;
        this.sentFiles = sentFiles;
        this.groups = groups;
        this.preparedSize = preparedSize;
        this.pendingSize = pendingSize;
    }

    public long getPendingSize() {
        return this.pendingSize;
    }

    public List getGroups() {
        return this.groups;
    }

    public List getSentFiles() {
        return this.sentFiles;
    }

    public long getPreparedSize() {
        return this.preparedSize;
    }

    public List getPending() {
        return this.pending;
    }

    public List getPreparedForSend() {
        return this.preparedForSend;
    }
}
