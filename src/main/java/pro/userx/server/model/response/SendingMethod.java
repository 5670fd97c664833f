package pro.userx.server.model.response;

/**
 * Which connection uploads may use.
 */
public enum SendingMethod {
    ANY, WIFI;

    /**
     * An unknown or missing name reads as ANY.
     */
    public static SendingMethod parse(String name) {
        for (SendingMethod method : values()) {
            if (method.name().equals(name)) {
                return method;
            }
        }
        return ANY;
    }
}
