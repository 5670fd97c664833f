/*
 * Holds one stream's name and start time; the duration is filled in later through setDuration,
 * after creation.
 */
package app.recording;

public class StreamEntry {

    public String name;

    public long startTime;

    /**
     * -1 means not yet resolved.
     */
    public long duration = -1;

    public StreamEntry(String name, long startTime){
        this.name = name;
        this.startTime = startTime;
    }

    public String getName() {
        return name;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }
}
