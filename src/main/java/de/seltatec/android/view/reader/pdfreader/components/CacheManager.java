/*
 * Keeps page parts in two priority queues ordered by each part's order value, plus a separate list
 * of reserved parts. getAllParts copies both queues under one lock, cache-queue parts first, so
 * callers iterate a stable snapshot, while getReservedParts returns the live list itself.
 */
package de.seltatec.android.view.reader.pdfreader.components;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public class CacheManager {


    /**
     * Only the initial capacity of both queues; a PriorityQueue grows past it, so this is no size
     * limit.
     */
    public static int queueCapacity = 120;

    private final Object queueLock = new Object();

    private final PagePartComparator partComparator = new PagePartComparator();

    private final PriorityQueue<PagePart> renderQueue = new PriorityQueue<>(queueCapacity, partComparator);

    private final PriorityQueue<PagePart> cacheQueue = new PriorityQueue<>(queueCapacity, partComparator);

    private final List<PagePart> reservedParts = new ArrayList<>();

    /**
     * Returns a list of the parts that are in the cache queue and in the render queue.
     */
    public List<PagePart> getAllParts() {
        synchronized (queueLock) {
            // The copy follows PriorityQueue iteration order, which is not sorted by order value.
            List<PagePart> all = new ArrayList<>(cacheQueue);
            all.addAll(renderQueue);
            return all;
        }
    }

    /**
     * Returns the reserved parts.
     */
    public List<PagePart> getReservedParts() {
        synchronized (reservedParts) {
            return reservedParts;
        }
    }

    /**
     * Parts with a lower order value come first; equal values compare as 0.
     */
    class PagePartComparator implements Comparator<PagePart> {

        @Override
        public int compare(PagePart part1, PagePart part2) {
            if (part1.getOrder() == part2.getOrder())
                return 0;
            else if (part1.getOrder() > part2.getOrder())
                return 1;
            else
                return -1;
        }

    }
}
