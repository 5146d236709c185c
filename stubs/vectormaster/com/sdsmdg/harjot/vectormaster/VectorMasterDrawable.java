/*
 * Stand-in for VectorMaster's VectorMasterDrawable (com.sdsmdg.harjot:vectormaster, not served here):
 * draws a vector drawable resource whose paths can be found by name and recoloured.
 */
package com.sdsmdg.harjot.vectormaster;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.sdsmdg.harjot.vectormaster.models.PathModel;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class VectorMasterDrawable extends Drawable {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final List<PathModel> paths = new ArrayList<>();
    private float width;
    private float height;
    private float viewportWidth;
    private float viewportHeight;

    public VectorMasterDrawable(Context context, int resId) {
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Only vector and path tags are read. Group and clip-path tags are skipped, so
                // group transforms and clipping are never applied, and path alpha and trim
                // attributes are ignored. VectorMaster, by contrast, models groups and clip paths
                // and applies all of these when drawing.
                if (parser.getName().equals("vector")) {
                    width = dimension(context, parser.getAttributeValue(ANDROID, "width"));
                    height = dimension(context, parser.getAttributeValue(ANDROID, "height"));
                    viewportWidth = number(parser.getAttributeValue(ANDROID, "viewportWidth"), width);
                    viewportHeight = number(parser.getAttributeValue(ANDROID, "viewportHeight"), height);
                } else if (parser.getName().equals("path")) {
                    paths.add(new PathModel(parser.getAttributeValue(ANDROID, "name"),
                            parser.getAttributeValue(ANDROID, "pathData"),
                            color(context, parser, "fillColor"), color(context, parser, "strokeColor"),
                            number(parser.getAttributeValue(ANDROID, "strokeWidth"), 0)));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("not a vector drawable: " + resId, e);
        }
    }

    private static float dimension(Context context, String value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number(value, 24), context.getResources().getDisplayMetrics());
    }

    private static float number(String value, float fallback) {
        if (value == null) {
            return fallback;
        }
        return Float.parseFloat(value.replaceAll("[^0-9.\\-]", ""));
    }

    private static int color(Context context, XmlResourceParser parser, String attribute) {
        int resource = parser.getAttributeResourceValue(ANDROID, attribute, 0);
        if (resource != 0) {
            return context.getColor(resource);
        }
        String value = parser.getAttributeValue(ANDROID, attribute);
        return value == null ? 0 : (int) Long.parseLong(value.substring(1), 16) | (value.length() <= 7 ? 0xFF000000 : 0);
    }

    public PathModel getPathModelByName(String name) {
        for (PathModel path : paths) {
            if (name.equals(path.getName())) {
                return path;
            }
        }
        return null;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) width;
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) height;
    }

    @Override
    public void draw(Canvas canvas) {
        Matrix scale = new Matrix();
        scale.setScale(getBounds().width() / viewportWidth, getBounds().height() / viewportHeight);
        scale.postTranslate(getBounds().left, getBounds().top);
        for (PathModel path : paths) {
            path.draw(canvas, scale);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
