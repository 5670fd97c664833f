package app.recording;

/**
 * One frame appended to screens.bin: its tick, the folder, its size in bytes and its hash.
 */
public class ScreenshotRecord {
    public final long timestamp;
    public final String dirPath;
    public final int size;
    public final String hash;

    public ScreenshotRecord(long timestamp, String dirPath, int size, String hash) {
        this.timestamp = timestamp;
        this.dirPath = dirPath;
        this.size = size;
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }
}
