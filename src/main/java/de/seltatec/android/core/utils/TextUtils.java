/*
 * Converts HTML to styled text in compact mode and replaces each bullet span it holds with one
 * using a fixed gap.
 */
package de.seltatec.android.core.utils;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;

import androidx.core.text.HtmlCompat;

public class TextUtils {

    public static SpannableStringBuilder createBulletList(String text, int marginLeft) {
        SpannableStringBuilder string = new SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        BulletSpan[] bullets = string.getSpans(0, string.length(), BulletSpan.class);

        for (int i = 0; i < bullets.length; i++) {
            BulletSpan bullet = bullets[i];

            int start = string.getSpanStart(bullet);
            int end = string.getSpanEnd(bullet);
            string.removeSpan(bullet);
            // BulletSpan(gapWidth, color): the gap becomes 24 px and the value passed as
            // marginLeft becomes the bullet colour; the span keeps the old bullet's range.
            string.setSpan(new BulletSpan(24, marginLeft), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return string;
    }
}
