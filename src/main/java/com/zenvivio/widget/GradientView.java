/*
 * Draws a horizontal bar with a marker and reports touches as a colour plus a brightness.
 * setIsBrightnessGradient chooses the bar: either the fixed warm-to-cool white gradient or a
 * black-to-colour ramp. updateShader rebuilds the bar whenever the mode, the colour or the width
 * changes. pos is the only marker state; setPos clamps it, and brightness is always derived as 1 -
 * pos.
 */
package com.zenvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A white-temperature slider: a horizontal gradient from warm white (left) to cool white (right) with a
 * marker. The marker's position pos runs 0..1 from left to right; the brightness it stands for is
 * 1 - pos (1 the warmest). Without the brightness gradient it shows black to the current colour.
 */
public class GradientView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(GradientView view, int color, float brightness);
    }

    private static final int COOL = 0xFFDDE8FF;
    private static final int WARM = 0xFFFFB057;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangedListener listener;
    private boolean brightnessGradient;
    /**
     * Marker position from 0 at the left to 1 at the right.
     */
    private float pos;
    private int color = Color.WHITE;

    public GradientView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.DKGRAY);
        setMinimumHeight((int) (40 * getResources().getDisplayMetrics().density));
    }

    /** The colour of a brightness 0..1: 0 the coolest white, 1 the warmest. */
    public static int brightnessToColor(float brightness) {
        // Clamps, then interpolates each channel linearly from COOL to WARM with truncation; b =
        // 0.5 gives red 221 + 34 * 0.5 = 238, green 232 - 56 * 0.5 = 204 and blue 255 - 168 * 0.5
        // = 171.
        float b = Math.max(0f, Math.min(1f, brightness));
        return Color.rgb((int) (Color.red(COOL) + (Color.red(WARM) - Color.red(COOL)) * b),
                (int) (Color.green(COOL) + (Color.green(WARM) - Color.green(COOL)) * b),
                (int) (Color.blue(COOL) + (Color.blue(WARM) - Color.blue(COOL)) * b));
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setIsBrightnessGradient(boolean brightnessGradient) {
        this.brightnessGradient = brightnessGradient;
        updateShader();
        invalidate();
    }

    public void setPos(float pos) {
        this.pos = Math.max(0f, Math.min(1f, pos));
        invalidate();
    }

    /** Sets the colour shown; with updatePos the marker moves to where the brightness lies. */
    public void setColor(int color, boolean updatePos, float brightness) {
        this.color = color;
        // A brightness of 0.25 puts the marker at pos 0.75, three quarters of the way toward the
        // cool end.
        if (updatePos)
            setPos(1f - brightness);
        // In black-to-colour mode the new colour has to be built into a fresh shader.
        updateShader();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateShader();
    }

    private void updateShader() {
        // Before layout there is no width to span. onSizeChanged calls this again, so settings
        // made earlier still take effect.
        if (getWidth() == 0)
            return;
        barPaint.setShader(brightnessGradient
                ? new LinearGradient(0, 0, getWidth(), 0, WARM, COOL, Shader.TileMode.CLAMP)
                : new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, color, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke width doubles as the inset that keeps the marker's outline inside the view.
        float inset = markerPaint.getStrokeWidth();
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, barPaint);
        // Maps pos onto the bar between the insets; a width of 200 with inset 6 and pos 0.5 gives
        // 6 + 0.5 * 188 = 100.
        float x = inset + pos * (getWidth() - 2 * inset);
        canvas.drawRect(x - inset * 2, inset / 2, x + inset * 2, getHeight() - inset / 2, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getWidth() == 0)
            return false;
        // Every touch action, moves and lift included, sets the marker; setPos clamps drags past
        // either end to 0 or 1.
        setPos(event.getX() / getWidth());
        float brightness = 1f - pos;
        // Only the brightness gradient derives a new colour; in black-to-colour mode the listener
        // gets the unchanged colour with the new brightness.
        color = brightnessGradient ? brightnessToColor(brightness) : color;
        if (listener != null)
            listener.onColorChanged(this, color, brightness);
        // Returning true keeps move events coming for the rest of the gesture.
        return true;
    }
}
