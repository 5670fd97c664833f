package app.recording;

public class StreamEntry {

    public String name;

    public long size;

    /**
     * -1 means not yet sent.
     */
    public long sentAt = -1;

    public StreamEntry(String name, long size){
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setSentAt(long sentAt) {
        this.sentAt = sentAt;
    }

    public long getSize() {
        return size;
    }

    public long getSentAt() {
        return sentAt;
    }
}
