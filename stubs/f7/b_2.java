// Stand-in for the Flutter engine's log helper (the engine is not part of this project).
package f7;

import android.util.Log;

public final class b_2 {

    private b_2() {
    }

    /**
     * Logs at info level.
     */
    public static void f(String tag, String message) {
        Log.i(tag, message);
    }
}
