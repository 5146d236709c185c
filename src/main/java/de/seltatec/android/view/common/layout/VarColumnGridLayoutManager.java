/*
 * Grid layout manager that sets its span count from its current width before each layout pass, so
 * the column count follows the width as it changes. It starts with one span, takes the column
 * width and fallback count from its constructor, and turns off predictive item animations.
 */
package de.seltatec.android.view.common.layout;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Die Spaltenzahl richtet sich nach der verfügbaren Breite; passt höchstens eine Spalte, wird minSpanCount verwendet.
 */
public class VarColumnGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private int minSpanCount;

    public VarColumnGridLayoutManager(Context context, int columnWidth, int minSpanCount) {
        super(context,1);
        this.columnWidth = columnWidth;
        this.minSpanCount = minSpanCount;

    }

    private void updateSpanCount() {
        // Integer division. For example, a width of 1000 with columnWidth 300 gives 3 spans, and a
        // width of 500 gives 1, which becomes minSpanCount. columnWidth must be non-zero, or this
        // division throws.
        int s =getWidth()/columnWidth;
        if(s<=1){
            s=minSpanCount;
        }

        setSpanCount(s);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
