package pro.userx.server.model.response;

/**
 * The value is the factor by which frames are scaled down, so a higher quality has a lower value.
 */
public enum VideoQuality {
    LOW(5), MEDIUM(2), HIGH(1);

    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
