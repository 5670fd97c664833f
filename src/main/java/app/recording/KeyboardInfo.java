/*
 * Immutable value of the keyboard state; the factories shown and hidden build its two cases.
 */
package app.recording;

/**
 * Whether the soft keyboard shows, its height and the size of the screen it covers, in pixels.
 */
public class KeyboardInfo {
    public final boolean visible;
    public final int keyboardHeight;
    public final int screenHeight;
    public final int screenWidth;

    public KeyboardInfo(boolean visible, int keyboardHeight, int screenHeight, int screenWidth) {
        this.visible = visible;
        this.keyboardHeight = keyboardHeight;
        this.screenHeight = screenHeight;
        this.screenWidth = screenWidth;
    }

    /**
     * Arguments keep the constructor's order: keyboard height, then screen height, then screen
     * width.
     */
    public static KeyboardInfo shown(int keyboardHeight, int screenHeight, int screenWidth) {
        return new KeyboardInfo(true, keyboardHeight, screenHeight, screenWidth);
    }

    public static KeyboardInfo hidden() {
        // The hidden state carries zero for the height and both screen sizes, so the sizes mean
        // something only when visible is true.
        return new KeyboardInfo(false, 0, 0, 0);
    }

    public boolean isVisible() {
        return visible;
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }
}
