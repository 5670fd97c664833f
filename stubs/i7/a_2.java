// Stand-in for the Flutter engine's binary messenger (the engine is not part of this project).
package i7;

import java.nio.ByteBuffer;

/**
 * Sends encoded messages to the Dart side over a named channel.
 */
public interface a_2 {
    void a(String channel, ByteBuffer message);
}
