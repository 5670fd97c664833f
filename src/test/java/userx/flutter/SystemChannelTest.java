/*
 * Checks that SystemChannel.sendMemoryPressure sends one UTF-8 JSON message on the channel
 * flutter/system to the object given to its constructor; the override of a stores the channel and
 * decoded text in a two-slot array that the assertions read.
 */
package userx.flutter;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemChannelTest {

    @Test
    public void memoryPressureReachesTheMessengerEncoded() {
        final String[] received = new String[2];
        new SystemChannel(new i7.a_2() {
            @Override
            public void a(String channel, ByteBuffer message) {
                // remaining() sizes the copy from the buffer's position to its limit.
                byte[] bytes = new byte[message.remaining()];
                message.get(bytes);
                received[0] = channel;
                received[1] = new String(bytes, StandardCharsets.UTF_8);
            }
        }).sendMemoryPressure();
        assertEquals("flutter/system", received[0]);
        assertEquals("{\"type\":\"memoryPressure\"}", received[1]);
    }
}
