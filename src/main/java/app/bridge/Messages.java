package app.bridge;

import android.util.Log;

import java.util.ArrayList;

/**
 * Types shared by the reply adapters of the plugin channel.
 */
public class Messages {

    /**
     * Answer of one call: success with its result, or failure with its error.
     */
    public interface Reply {
        void success(Object result);

        void onFailure(Throwable error);
    }

    /**
     * The list a channel error reply carries: message, error class and details.
     */
    public static ArrayList<Object> wrapError(Throwable error) {
        ArrayList<Object> errorList = new ArrayList<>(3);
        errorList.add(error.toString());
        errorList.add(error.getClass().getSimpleName());
        errorList.add("Cause: " + error.getCause() + ", Stacktrace: " + Log.getStackTraceString(error));
        return errorList;
    }

    public static final class BinaryData {
        public final byte[] bytes;

        public BinaryData(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    public static final class TokenData {
        public final String token;

        public TokenData(String token) {
            this.token = token;
        }
    }
}
