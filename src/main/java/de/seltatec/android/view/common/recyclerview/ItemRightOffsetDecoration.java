/*
 * Item decoration that gives every item the same right inset in pixels and no inset on the other
 * sides. The second constructor reads that inset from a dimension resource.
 */
package de.seltatec.android.view.common.recyclerview;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

public class ItemRightOffsetDecoration extends RecyclerView.ItemDecoration {

    private int offset;
    public ItemRightOffsetDecoration(int offsetRight){
        super();
        this.offset=offsetRight;
    }

    public ItemRightOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // set replaces whatever the superclass wrote, so left, top and bottom are always zero.
        outRect.set(0,0,this.offset,0);
    }
}
