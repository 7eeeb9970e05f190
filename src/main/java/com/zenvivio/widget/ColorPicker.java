/*
 * Draws a square colour wheel and turns touches into colours. onSizeChanged builds a shader that
 * lays a white-to-clear radial fade over a hue sweep. onDraw paints that shader plus a ring marker
 * at the current hue and saturation, and onTouchEvent converts the touch point back into hue and
 * saturation. Both setColor and touches write the shared hsv array, whose value component is
 * always kept at 1. Touch colours all reach the listener, with a throttled flag instead of being
 * dropped.
 */
package com.zenvivio.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel: hue runs round the circle, saturation from the white centre out to the rim. A touch
 * picks the colour under the finger. Colours picked while dragging faster than every THROTTLE_MS are
 * reported as throttled; the colour where the finger lifts is never throttled.
 */
public class ColorPicker extends View {

    public interface ColorChangedListener {
        void onColorChanged(int color, boolean throttled);
    }

    private static final long THROTTLE_MS = 100;

    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Hue in degrees 0..360, saturation 0..1, value pinned at 1; it starts as white, with the
     * marker at the centre.
     */
    private final float[] hsv = {0f, 0f, 1f};
    private ColorChangedListener listener;
    /**
     * Uptime of the last unthrottled report, so within a drag an unthrottled report goes out at
     * most once per THROTTLE_MS.
     */
    private long lastReport;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        markerPaint.setColor(Color.DKGRAY);
    }

    public void setColorChangedListener(ColorChangedListener listener) {
        this.listener = listener;
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        // The wheel only shows full-value colours, so darkness is dropped and only hue and
        // saturation place the marker.
        hsv[2] = 1f;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the width and caps it by the height unless the height is unconstrained, giving a
        // square; for example, 400 wide with at most 300 high measures 300 by 300.
        int size = Math.min(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? Integer.MAX_VALUE : MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int[] hues = new int[13];
        for (int i = 0; i < hues.length; i++)
            hues[i] = Color.HSVToColor(new float[]{(i * 30) % 360, 1f, 1f});
        float r = radius();
        Shader sweep = new SweepGradient(w / 2f, h / 2f, hues, null);
        // Fades from white at the centre to transparent at the rim, so saturation rises with
        // distance. The radius is kept at least 1 because RadialGradient rejects a radius of zero
        // or less.
        Shader white = new RadialGradient(w / 2f, h / 2f, Math.max(r, 1f), Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        wheelPaint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
    }

    private float radius() {
        // Leaves room for the marker, whose radius is three stroke widths; at density 2 (stroke 6)
        // a 300-pixel view gives 150 - 18 = 132.
        return Math.min(getWidth(), getHeight()) / 2f - markerPaint.getStrokeWidth() * 3;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r, wheelPaint);
        double angle = Math.toRadians(hsv[0]);
        canvas.drawCircle(cx + (float) (Math.cos(angle) * hsv[1] * r), cy + (float) (Math.sin(angle) * hsv[1] * r),
                markerPaint.getStrokeWidth() * 3, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        int action = event.getActionMasked();
        // Other actions, such as cancel, are consumed but change nothing.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP)
            return true;
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        float r = radius();
        // atan2 works with screen y pointing down and is shifted into 0..360: a touch straight
        // above the centre gives -90 + 360 = 270, and onDraw's cos/sin puts the marker back there.
        hsv[0] = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
        // Touches outside the rim clamp to full saturation; a non-positive radius gives 0 instead
        // of dividing by it.
        hsv[1] = r <= 0 ? 0f : Math.min(1f, (float) Math.hypot(dx, dy) / r);
        hsv[2] = 1f;
        invalidate();
        long now = SystemClock.uptimeMillis();
        // A lift is never throttled, so the final colour always arrives with throttled false;
        // other events within 100 ms of the last unthrottled one come through flagged.
        boolean throttled = action != MotionEvent.ACTION_UP && now - lastReport < THROTTLE_MS;
        if (!throttled)
            lastReport = now;
        if (listener != null)
            listener.onColorChanged(Color.HSVToColor(hsv), throttled);
        return true;
    }
}
