/*
 * Converts dp to pixels with the context's display density and reads the screen width in pixels
 * from the recorder's context.
 */
package app.recording;

import android.content.Context;
import android.util.TypedValue;

public abstract class DisplayUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        return Recorder.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
