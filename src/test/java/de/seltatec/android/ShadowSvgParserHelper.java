package de.seltatec.android;

import com.larvalabs.svgandroid.ParserHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of svg-android's path data reader: it takes a String's characters from the
 * char[] field that held them on the devices it was written for; this JVM's String holds bytes
 * there, behind a closed module. Here the reader gets the characters as a copy. Set in
 * robolectric.properties, with the library's package instrumented.
 */
@Implements(value = ParserHelper.class, isInAndroidSdk = false)
public class ShadowSvgParserHelper {

    @RealObject
    private ParserHelper helper;

    /** The library's own table of powers of ten, without the String field it also looks up. */
    @Implementation
    protected static void __staticInitializer__() {
        // Powers 10^0 to 10^127. The library's initializer is replaced as a whole, so this is the
        // only place the table is filled.
        double[] pow10 = new double[128];
        for (int i = 0; i < pow10.length; i++) {
            pow10[i] = Math.pow(10, i);
        }
        ReflectionHelpers.setStaticField(ParserHelper.class, "pow10", pow10);
    }

    @Implementation
    protected void __constructor__(String text, int pos) {
        // The copy comes from toCharArray, so nothing done to it reaches the String. current is
        // the char at pos, so pos must lie inside the text; an empty text throws here.
        char[] chars = text.toCharArray();
        ReflectionHelpers.setField(helper, "s", chars);
        ReflectionHelpers.setField(helper, "n", chars.length);
        ReflectionHelpers.setField(helper, "current", chars[pos]);
        helper.pos = pos;
    }
}
