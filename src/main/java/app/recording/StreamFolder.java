package app.recording;

/**
 * A session folder under the streams root: its name, whether it holds 3 MB or more, and its
 * start time in ms (the name read as a number).
 */
public class StreamFolder {
    public final String name;
    public final boolean large;
    public final long timestamp;

    public StreamFolder(String name, boolean large, long timestamp) {
        this.name = name;
        this.large = large;
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
