package pro.userx.server.model.request;

/**
 * The kind of the active network, by the type name that Android gives it.
 */
public enum NetworkType {
    WIFI("WIFI"), MOBILE("MOBILE"), ETHERNET("ETHERNET"), NONE("NONE"), UNKNOWN("UNKNOWN");

    private final String value;

    NetworkType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * No type name (no active network) gives NONE; a name that is none of the above gives UNKNOWN.
     */
    public static NetworkType fromValue(String typeName) {
        if (typeName == null) {
            return NONE;
        }
        for (NetworkType type : values()) {
            if (type.value.equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
