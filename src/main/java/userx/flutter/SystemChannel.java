package userx.flutter;

import java.util.HashMap;
import java.util.Map;

import f7.b_2;
import r7.f_2;

/**
 * Channel to the Flutter framework on "flutter/system", used to send system events such as
 * memory pressure warnings.
 */
public class SystemChannel {
  /** The system channel that this class sends events to. */
  public final r7.a_2 channel;

  /**
   * Constructs a {@code SystemChannel} on top of the given messenger.
   *
   * @param messenger messenger used to reach the Dart code listening on the system channel.
   */
  public SystemChannel(i7.a_2 messenger) {
    // The channel name has to match "flutter/system", the channel the framework listens on for
    // these events.
    channel = new r7.a_2(messenger, "flutter/system", f_2.a);
  }

  /**
   * Sends the framework a memory pressure warning.
   */
  public void sendMemoryPressure() {
    b_2.f("SystemChannel", "Sending memory pressure warning to Flutter.");
    // The message carries a single "type" entry, so the map is sized for one.
    Map<String, Object> message = new HashMap<>(1);
    message.put("type", "memoryPressure");
    channel.c(message);
  }
}
