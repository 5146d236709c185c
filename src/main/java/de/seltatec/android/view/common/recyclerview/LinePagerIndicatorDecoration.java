package de.seltatec.android.view.common.recyclerview;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws one short line per adapter item under the list and highlights the first fully visible
 * item. The highlight is split between that item and the next one while scrolling.
 */
public class LinePagerIndicatorDecoration extends RecyclerView.ItemDecoration {

    /**
     * Read once per process from the system display metrics, so the sizes below do not follow the
     * context's own resources.
     */
    private static final float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * 指示器高度
     */
    private final int indicatorHeight = (int) (density * 16);

    /**
     * 指示器stroke宽度，这里的是直径
     */
    private final float strokeWidth = density * 2;

    /**
     * 指示器线段的长度
     */
    private final float dotWidth = density * 16;

    /**
     * 指示器之间的间隔
     */
    private final float dotSpacing = density * 4;

    /**
     * 指示器所使用的插值器
     */
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * 所有指示器共用一个Paint来绘制
     */
    private final Paint paint;

    private int activeColor = 0xFFFFFFFF;
    private int inactiveColor = 0x66FFFFFF;

    public LinePagerIndicatorDecoration() {
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Reserves indicatorHeight pixels under every item, and the indicator is drawn into that
        // space.
        outRect.bottom = indicatorHeight;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        // Assumes an adapter is set; getAdapter() returning null would throw here.
        int itemCount = parent.getAdapter().getItemCount();

        // center horizontally, calculate width and subtract half from center
        float totalLength = this.dotWidth * itemCount;
        float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        // With density 2 and 3 items the width is 3*32 + 2*8 = 112, so on a width of 400 the start
        // is (400-112)/2 = 144.
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // center vertically in the allotted space
        float indicatorPosY = parent.getHeight() - indicatorHeight / 2F;

        drawInactiveIndicators(c, indicatorStartX, indicatorPosY, itemCount);

        // find active page (which should be highlighted)
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) parent.getLayoutManager();
        int activePosition = linearLayoutManager.findFirstVisibleItemPosition();
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // find offset of active page (if the user is scrolling)
        View activeChild = linearLayoutManager.findViewByPosition(activePosition);
        // findViewByPosition returns the view at that position; a null result would throw here.
        int left = activeChild.getLeft();
        int width = activeChild.getWidth();

        /* on swipe the active item will be positioned from [-width, 0]
         * interpolate offset for smooth animation
         */
        float progress = interpolator.getInterpolation(left * -1 / (float) width);

        drawSelectedIndicator(c, indicatorStartX, indicatorPosY, activePosition, progress, itemCount);
    }

    private void drawInactiveIndicators(Canvas c, float indicatorStartX, float indicatorPosY, int itemCount) {
        paint.setColor(inactiveColor);
        // width of item indicator including padding
        float itemWidth = dotWidth + dotSpacing;

        for (int i = 0; i < itemCount; i++) {
            c.drawLine(indicatorStartX, indicatorPosY, indicatorStartX + dotWidth, indicatorPosY, paint);
            indicatorStartX += itemWidth;
        }
    }

    private void drawSelectedIndicator(Canvas c, float indicatorStartX, float indicatorPosY,
                                       int highlightPosition, float progress, int itemCount) {
        paint.setColor(activeColor);

        // width of item indicator including padding
        final float itemWidth = dotWidth + dotSpacing;

        // Only an exact 0 counts as no swipe; any other value draws the split form.
        if (progress == 0F) {
            // no swipe, draw a normal indicator
            float highlightStart = indicatorStartX + itemWidth * highlightPosition;
            c.drawLine(highlightStart, indicatorPosY,
                    highlightStart + dotWidth, indicatorPosY, paint);
        } else {
            float highlightStart = indicatorStartX + itemWidth * highlightPosition;
            // calculate partial highlight
            float partialLength = dotWidth * progress;

            // draw the cut off highlight
            c.drawLine(highlightStart + partialLength, indicatorPosY,
                    highlightStart + dotWidth, indicatorPosY, paint);

            // draw the highlight overlapping to the next item as well
            if (highlightPosition < itemCount - 1) {
                highlightStart += itemWidth;
                // The next line fills from its left end, so the two pieces together always add up
                // to one dotWidth.
                c.drawLine(highlightStart, indicatorPosY,
                        highlightStart + partialLength, indicatorPosY, paint);
            }
        }
    }
}
