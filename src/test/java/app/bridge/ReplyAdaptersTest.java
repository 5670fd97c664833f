/*
 * Checks adapters that hand a channel reply a list. On success, the result is put before the
 * entries already given. On failure, a three-item error list goes out in their place and the given
 * list stays empty. The anonymous reply collects everything sent into sent, in order, so each
 * assertion reads the reply of one call by its index.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReplyAdaptersTest {
    private final List<Object> sent = new ArrayList<>();
    private final r7.a_2.e_2 channelReply = new r7.a_2.e_2() {
        @Override
        public void a(Object reply) {
            sent.add(reply);
        }
    };

    @Test
    public void successPrependsTheResultAndFailureSendsTheWrappedError() {
        ArrayList<Object> results = new ArrayList<Object>(Arrays.asList("earlier"));
        new PrependStringCallback(results, channelReply).success("token");
        assertEquals(Arrays.asList("token", "earlier"), sent.get(0));

        // A void callback's null result still goes out, as a one-item list holding null.
        new PrependVoidCallbackThird(new ArrayList<>(), channelReply).success(null);
        assertEquals(Arrays.asList((Object) null), sent.get(1));

        ArrayList<Object> untouched = new ArrayList<>();
        new PrependListCallback(untouched, channelReply).onFailure(new IllegalStateException("no session"));
        List<?> error = (List<?>) sent.get(2);
        assertEquals("java.lang.IllegalStateException: no session", error.get(0));
        assertEquals("IllegalStateException", error.get(1));
        assertTrue(((String) error.get(2)).contains("Stacktrace"));
        assertTrue(untouched.isEmpty());
    }
}
