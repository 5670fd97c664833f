/*
 * Mutable record of a name and a label, stamped with a long timestamp; it performs no checks.
 */
package app.recording;

public class TimestampedName {
    public long timestamp;
    public String name;
    public String label;

    public TimestampedName(long timestamp, String name, String label) {
        this.timestamp = timestamp;
        this.name = name;
        this.label = label;
    }
}
