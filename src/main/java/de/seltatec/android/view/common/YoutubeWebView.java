/*
 * A WebView whose measured size keeps a 1.8 width-to-height ratio. For example, an exact width of
 * 900 with an unspecified height gives min(unbounded, 900/1.8) = 500 as the height.
 */
package de.seltatec.android.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class YoutubeWebView extends WebView {
     private ViewAspectRatioMeasurer measurer = new ViewAspectRatioMeasurer(1.8);

 public YoutubeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



     @Override
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
         measurer.measure(widthMeasureSpec, heightMeasureSpec);
         setMeasuredDimension(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
     }
}
