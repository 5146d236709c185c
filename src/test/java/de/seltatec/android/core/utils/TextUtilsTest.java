/*
 * Checks that TextUtils.createBulletList turns each list item of an HTML list into a BulletSpan
 * with the expected gap, and that the first span covers the first item's text.
 */
package de.seltatec.android.core.utils;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.BulletSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextUtilsTest {

    @Test
    public void eachListItemBecomesABulletWithTheWiderGap() {
        SpannableStringBuilder text = TextUtils.createBulletList("<ul><li>Eins</li><li>Zwei</li></ul>", 30);

        BulletSpan[] bullets = text.getSpans(0, text.length(), BulletSpan.class);
        assertEquals(2, bullets.length);
        for (BulletSpan bullet : bullets) {
            // Every span gets a gap of 24 for the argument 30, whatever order getSpans returns
            // them in.
            assertEquals(24, bullet.getGapWidth());
        }
        // Trimmed because the span's range may include the line break around the item.
        assertEquals("Eins", text.subSequence(text.getSpanStart(bullets[0]), text.getSpanEnd(bullets[0])).toString().trim());
    }
}
