package de.seltatec.android.view.reader.pdfreader.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

public class PdfView extends RelativeLayout {

    //view and page state
    private RenderState state;

    //drawing
    private PaintFlagsDrawFilter drawFilter;

    //parts and cache
    CacheManager cacheManager;

    //panning
    private float translateX;
    private float translateY;

    //suspended
    private boolean suspended;

    protected PdfView() {
        super(null);
    }

    /**
     * Background is drawn even when suspended or not yet shown, so the view never stays blank.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) return;

        canvas.setDrawFilter(drawFilter);

        //background
        Drawable bg = getBackground();
        if (bg == null)
            canvas.drawColor(Color.WHITE);
        else
            bg.draw(canvas);

        //don't draw if suspended
        if (suspended) return;

        //don't draw if state isn't shown
        if (state != RenderState.SHOWN) return;

        // Parts are drawn in panned coordinates; the translation is undone at the end so later
        // drawing is not shifted.
        canvas.translate(translateX, translateY);

        //draw reserved parts first
        for (PagePart part : cacheManager.getReservedParts()) {
            drawPart(canvas, part);
        }

        //draw the rest
        for (PagePart part : cacheManager.getAllParts()) {
            drawPart(canvas, part);
        }

        canvas.translate(-translateX, -translateY);
    }

    private void drawPart(Canvas canvas, PagePart part) {
    }

    //region State

    private enum RenderState {
        DEFAULT, LOADED, SHOWN, ERROR
    }

    //endregion
}
