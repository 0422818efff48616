/*
 * Draws a gray outline circle and, unless spinning, a green arc from the top that covers
 * value/maxValue of the circle, capped at full, with the rounded value and optional unit centred.
 * While spinning it draws a fixed-length arc that moves 6 × spinSpeed degrees each frame and
 * requests the next frame itself.
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circle progress view library, which no registry reached here serves: a circle
 * contour, a bar for value of max, the value with its unit, and a turning bar while spinning.
 */
public class CircleProgressView extends View {

    private final Paint contour = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spinBar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();
    private float maxValue = 100, value, spinSpeed = 1, spinningBarLength = 42, spinAngle;
    private String unit = "";
    private boolean showUnit, spinning;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contour.setStyle(Paint.Style.STROKE);
        contour.setStrokeWidth(4);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeWidth(24);
        spinBar.set(bar);
        contour.setColor(Color.GRAY);
        bar.setColor(Color.GREEN);
        spinBar.setColor(Color.GREEN);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(48);
    }

    public void setMaxValue(float maxValue) { this.maxValue = maxValue; invalidate(); }
    public void setValue(float value) { this.value = value; invalidate(); }
    public void setUnit(String unit) { this.unit = unit; invalidate(); }
    public void setShowUnit(boolean showUnit) { this.showUnit = showUnit; invalidate(); }
    public void setTextColor(int color) { text.setColor(color); invalidate(); }
    public void setContourColor(int color) { contour.setColor(color); invalidate(); }
    public void setBarColor(int color) { bar.setColor(color); invalidate(); }
    public void setSpinBarColor(int color) { spinBar.setColor(color); invalidate(); }
    public void setSpinSpeed(float spinSpeed) { this.spinSpeed = spinSpeed; }
    public void setSpinningBarLength(float length) { spinningBarLength = length; }
    public void spin() { spinning = true; invalidate(); }
    public void stopSpinning() { spinning = false; invalidate(); }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight()) - bar.getStrokeWidth();
        float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
        circle.set(left, top, left + size, top + size);
        canvas.drawOval(circle, contour);
        if (spinning) {
            canvas.drawArc(circle, spinAngle, spinningBarLength, false, spinBar);
            spinAngle = (spinAngle + spinSpeed * 6) % 360;
            postInvalidateOnAnimation();
        } else {
            canvas.drawArc(circle, -90, 360 * Math.min(value / maxValue, 1), false, bar);
            canvas.drawText(Math.round(value) + (showUnit ? unit : ""),
                    getWidth() / 2f, getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
        }
    }
}
