/*
 * Describes one rectangular region of a page, with its page index, bounds and order in the cache
 * queues. Two parts are equal when page and all four bound coordinates match; the order value is
 * ignored.
 */
package de.seltatec.android.view.reader.pdfreader.components;

import android.graphics.RectF;

public class PagePart {

    //bounds
    private RectF bounds;

    //page info
    private int page;

    //order in the cache queues
    private int order;

    //getters
    public int getOrder() {
        return order;
    }
    public int getPage() {
        return page;
    }
    public RectF getBounds(){return bounds;}

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PagePart))
            return false;

        PagePart part = (PagePart) obj;
        return part.getPage() == page && part.getBounds().left == bounds.left &&
                part.getBounds().right == bounds.right && part.getBounds().top == bounds.top
                && part.getBounds().bottom == bounds.bottom;
    }

}
