/*
 * Turns text edits into synthetic keyboard taps. After each change, if the on-screen keyboard is
 * visible, one shared touch batch is restamped with the current time and queued to the recorder as
 * a tap on a fixed Keyboard view description. The before and during hooks do nothing.
 */
package app.recording;

import android.text.Editable;
import android.text.TextWatcher;

import pro.userx.Bounds;

public class InputWatcher implements TextWatcher {

    private static final String TAG = "UserXTextWatcher";

    /**
     * One instance is shared by every call. sendKeyboardClick overwrites its first point's tick
     * each time instead of building a new batch.
     */
    public static final FrameBatch keyboardTouch = new FrameBatch(0, new TimedPoint(0, 0, 0));

    public static final NativeViewInfo keyboardEvent =
            new NativeViewInfo("", "Keyboard", "", false, false, new Bounds(0, 0, 0, 0), 0);

    @Override
    public void afterTextChanged(Editable editable) {
        try {
            if (ScreenshotUtils.isKeyboardVisible()) {
                UserXLog.logInfoTagged(TAG, "looks like keyboard clicked, send CLICK event");
                sendKeyboardClick();
            }
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable(TAG, "Error in " + TAG + "!", e);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // empty
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // empty
    }

    /**
     * Every exception here is logged and swallowed, including a ClassCastException when
     * Recorder.getApi() returns something other than a Recorder.
     */
    public static void sendKeyboardClick() {
        try {
            keyboardTouch.getFirstItem().setTick(TimeUtils.elapsedRealtime());
            ((Recorder) Recorder.getApi()).enqueueTouch(keyboardTouch, keyboardEvent, GestureType.TAP);
        } catch (Exception e) {
            UserXLog.logErrorWithThrowable(TAG, "Error in sendInputKeyEvent!", e);
        }
    }
}
