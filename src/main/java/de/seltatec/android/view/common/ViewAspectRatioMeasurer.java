package de.seltatec.android.view.common;

import android.view.View;

/**
 * Works out a size with a width-to-height ratio, using measure specs the way View.onMeasure does.
 */
public class   ViewAspectRatioMeasurer {

        private double aspectRatio;


        /**
         * The measured dimensions.
         */
        private Integer measuredWidth = null;
        private Integer measuredHeight = null;

        /**
         * Return the measured height.
         * <p/>
         * You must call measure() first.
         */
        public int getMeasuredHeight() {
            if (measuredHeight == null) {
                throw new IllegalStateException(
                        "You need to run measure() before trying to get measured dimensions");
            }
            return measuredHeight;
        }

        /**
         * Return the measured width.
         * <p/>
         * You must call measure() first.
         */
        public int getMeasuredWidth() {
            if (measuredWidth == null) {
                throw new IllegalStateException(
                        "You need to run measure() before trying to get measured dimensions");
            }
            return measuredWidth;
        }

        /**
         * Measures width and height from the given measure specs, keeping the
         * aspect ratio passed to the constructor.
         */
        public void measure(int widthMeasureSpec, int heightMeasureSpec) {
            measureWithRatio(widthMeasureSpec, heightMeasureSpec, aspectRatio);
        }

        public void measureWithRatio(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {

            int widthSize;
            int heightSize;
            int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            // UNSPECIFIED is treated as no limit, so the other side decides the size.
            if (widthMode == View.MeasureSpec.UNSPECIFIED) {
                widthSize = Integer.MAX_VALUE;
            } else {
                widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            }
            if (heightMode == View.MeasureSpec.UNSPECIFIED) {
                heightSize = Integer.MAX_VALUE;
            } else {
                heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
            }

            // When both sides are EXACTLY the parent wins and the ratio is ignored.
            if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
                // Parent has told us how big to be. So be it.
                measuredWidth = widthSize;
                measuredHeight = heightSize;
            } else if (heightMode != View.MeasureSpec.EXACTLY) { // heightMode != EXACTLY

                if (widthMode == View.MeasureSpec.EXACTLY) {

                    // Width is fixed; fit the height to the ratio.
                    measuredHeight = (int) Math.min(heightSize, widthSize / aspectRatio);
                    measuredWidth = (int) (measuredHeight * aspectRatio);
                    return;
                }
                else {
                    // unrestricted widthMode
                    if ((double)widthSize > (double)heightSize * aspectRatio) {
                        measuredHeight = heightSize;
                        measuredWidth = (int) (measuredHeight * aspectRatio);
                        return;
                    }
                    else {
                        measuredWidth = widthSize;
                    }
                }

                measuredHeight = (int)(measuredWidth / aspectRatio);
            } else { // heightMode == EXACTLY, widthMode != EXACTLY

                // With an exact height the width is capped by its own limit, and the height is
                // taken again from that width, so it can drop below the exact value.
                measuredWidth = (int)Math.min(widthSize, heightSize * aspectRatio);
                measuredHeight = (int)(measuredWidth / aspectRatio);
            }

        }

        public ViewAspectRatioMeasurer(double aspectRatio) {
            this.aspectRatio = aspectRatio;
        }
    }
