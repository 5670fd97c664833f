package app.recording;

public class ScreenEvent {
    /**
     * The location array is stored and returned as the same array, not a copy.
     */
    public int[] location;
    public long time;
    public ViewBounds bounds;

    public ScreenEvent(int[] location, long time, ViewBounds bounds) {
        this.location = location;
        this.time = time;
        this.bounds = bounds;
    }

    public long getTime() {
        return time;
    }

    public ViewBounds getBounds() {
        return bounds;
    }

    public int[] getLocation() {
        return location;
    }

    /**
     * Equality and hashCode use only bounds, so events with the same bounds but different location
     * or time are equal and collapse in sets and maps.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScreenEvent that = (ScreenEvent) o;
        return bounds != null ? bounds.equals(that.bounds) : that.bounds == null;
    }

    @Override
    public int hashCode() {
        return bounds != null ? bounds.hashCode() : 0;
    }
}
