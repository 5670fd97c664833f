package pro.userx.userattributes;

/**
 * One user attribute: a key with a string, number or boolean value.
 */
public class Attribute {
    public final String key;
    public final Object value;

    public Attribute(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
