/*
 * Lazily builds four shared fill paints, each on its first getter call, and returns that same
 * instance on every later call. fillPaint gives the solid-fill base each one starts from.
 */
package app.recording;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Paints for masks, cleared areas and the keyboard placeholder, created once.
 */
public abstract class MaskPaints {
    public static Paint maskPaint;
    public static Paint clearPaint;
    public static Paint keyboardPaint;
    public static Paint keyboardTextPaint;

    public static Paint getMaskPaint() {
        if (maskPaint == null) {
            maskPaint = fillPaint(Color.BLACK);
        }
        return maskPaint;
    }

    public static Paint getClearPaint() {
        if (clearPaint == null) {
            clearPaint = fillPaint(Color.TRANSPARENT);
            // CLEAR mode makes shapes drawn with this paint erase the pixels beneath them to
            // transparent, whatever the paint's color.
            clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        return clearPaint;
    }

    public static Paint getKeyboardPaint() {
        if (keyboardPaint == null) {
            keyboardPaint = fillPaint(Color.DKGRAY);
        }
        return keyboardPaint;
    }

    public static Paint getKeyboardTextPaint() {
        if (keyboardTextPaint == null) {
            keyboardTextPaint = fillPaint(Color.WHITE);
            // Text size is in pixels, so the label stays 60 px at any screen density.
            keyboardTextPaint.setTextSize(60);
        }
        return keyboardTextPaint;
    }

    public static Paint fillPaint(int color) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        return paint;
    }
}
