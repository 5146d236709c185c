/*
 * Stand-in for VectorMaster's PathModel (com.sdsmdg.harjot:vectormaster, not served here): one named
 * path of a vector drawable, filled and stroked in colours that can be changed.
 */
package com.sdsmdg.harjot.vectormaster.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.PathParser;

/**
 * This stub keeps only the name, the path, the fill and stroke colours and the stroke width.
 * VectorMaster's PathModel also has alpha and trim-path settings, which this stub lacks.
 */
public class PathModel {

    private final String name;
    private final Path path;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PathModel(String name, String pathData, int fillColor, int strokeColor, float strokeWidth) {
        this.name = name;
        this.path = PathParser.createPathFromPathData(pathData);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(strokeColor);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    public String getName() {
        return name;
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
    }

    public void draw(Canvas canvas, Matrix scale) {
        Path scaled = new Path();
        path.transform(scale, scaled);
        canvas.drawPath(scaled, fillPaint);
        if (strokePaint.getStrokeWidth() > 0) {
            canvas.drawPath(scaled, strokePaint);
        }
    }
}
