package app.recording;

public class ScreenEvent {
    /**
     * The location array is stored and returned as the same array, not a copy.
     */
    public int[] location;
    public long time;
    public ViewBounds key;

    public ScreenEvent(int[] location, long time, ViewBounds key) {
        this.location = location;
        this.time = time;
        this.key = key;
    }

    public long getTime() {
        return time;
    }

    public ViewBounds getKey() {
        return key;
    }

    public int[] getLocation() {
        return location;
    }

    /**
     * Equality and hashCode use only key, so events with the same key but different location or
     * time are equal and collapse in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScreenEvent that = (ScreenEvent) o;
        return key != null ? key.equals(that.key) : that.key == null;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }
}
