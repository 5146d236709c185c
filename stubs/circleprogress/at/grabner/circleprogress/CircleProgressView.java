/*
 * Stand-in for CircleProgressView (at.grabner.circleprogress, Circle-Progress-View by Jakob
 * Grabner), which is not served here: a view that draws a filled circle and the arc of its value
 * (0-100). Only the members the app calls.
 */
package at.grabner.circleprogress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float value;
    private ValueAnimator animator;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.TRANSPARENT);
        barPaint.setColor(0xFF0B5A8C);
        barPaint.setStyle(Paint.Style.STROKE);
    }

    public void setValue(float value) {
        if (animator != null) {
            animator.cancel();
        }
        this.value = value;
        invalidate();
    }

    /**
     * Moves from the current value to the new one in a short animation.
     */
    public void setValueAnimated(float value) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(this.value, value);
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            this.value = (Float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void setFillCircleColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        barPaint.setStrokeWidth(stroke);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawOval(bounds, fillPaint);
        canvas.drawArc(bounds, -90, 360 * value / 100f, false, barPaint);
    }
}
