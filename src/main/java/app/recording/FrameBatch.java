/*
 * Holds the timed points captured for one batch id, with flags saying whether capturing has
 * finished and whether the batch was sent; equality depends on the id alone.
 */
package app.recording;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a batch of point frames with the same id and a status whether
 * this batch is already finished with capturing point frames.
 */
public class FrameBatch {
    public int id;
    public boolean finished = false;
    public List items;
    public boolean sent = false;

    public FrameBatch(int id) {
        this.id = id;
        this.items = new ArrayList();
    }

    public FrameBatch(int id, TimedPoint item) {
        this.id = id;
        this.items = new ArrayList();
        items.add(item);
    }

    public void addItem(int x, int y, long millis) {
        items.add(new TimedPoint(x, y, millis));
    }

    public void setItems(List items) {
        this.items = items;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public List getItems() {
        return items;
    }

    /**
     * Throws IndexOutOfBoundsException when the list is empty, so check hasItems first.
     */
    public TimedPoint getFirstItem() {
        return (TimedPoint) items.get(0);
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    /**
     * True for a null list or exactly one point; an empty list gives false.
     */
    public boolean hasAtMostOneItem() {
        return items == null || items.size() == 1;
    }

    /**
     * Equality and hash use only id, so two batches with the same id match in a set or map
     * whatever their points or flags.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        FrameBatch frameBatch = (FrameBatch) obj;
        return id == frameBatch.id;
    }
}
