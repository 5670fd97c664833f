/*
 * An IOException that carries a tag and a width and height alongside its message.
 */
package app.recording;

import java.io.IOException;
import java.util.Locale;

public class ApiException extends IOException {

    public final String tag;
    public final float width;
    public final float height;

    public ApiException(String message) {
        super(message);
        this.tag = "na";
        this.height = 0;
        this.width = 0;
    }

    public ApiException(String message, String tag, float width, float height) {
        // The message is used as a format string that receives tag, width and height in that
        // order, formatted with the device's default locale.
        super(String.format(Locale.getDefault(), message, tag, width, height));
        this.tag = tag;
        this.width = width;
        this.height = height;
    }
}
