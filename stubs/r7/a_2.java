// Stand-in for the Flutter engine's basic message channel (the engine is not part of this project).
package r7;

/**
 * A named channel that encodes messages with its codec and sends them through its messenger.
 */
public final class a_2 {
    public final i7.a_2 messenger;
    public final String name;
    public final f_2 codec;

    public a_2(i7.a_2 messenger, String name, f_2 codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /**
     * Sends one message, expecting no reply.
     */
    public void c(Object message) {
        messenger.a(name, codec.a(message));
    }

    /**
     * Hands a reply back to the caller of a channel message.
     */
    public interface e_2 {
        void a(Object reply);
    }
}
