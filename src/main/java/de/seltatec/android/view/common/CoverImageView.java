/*
 * An ImageView whose measured height is always its measured width times imageRatio, ignoring the
 * height spec. For example, with the default ratio a width of 300 gives 300 × 1.36304 = 408.912,
 * truncated to 408.
 */
package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CoverImageView extends AppCompatImageView {

    // Height to width ratio of a cover image
    private float imageRatio = 1.36304f;

    public CoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        float height = measuredWidth * imageRatio;
        setMeasuredDimension(measuredWidth, (int) height);
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }
}
