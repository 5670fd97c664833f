// Stand-in for the Flutter engine's JSON message codec (the engine is not part of this project).
package r7;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Encodes a message (map, list, string, number, boolean or null) as UTF-8 JSON.
 */
public final class f_2 {
    public static final f_2 a = new f_2();

    private f_2() {
    }

    public ByteBuffer a(Object message) {
        if (message == null) {
            return null;
        }
        byte[] bytes = JSONObject.wrap(message).toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }
}
