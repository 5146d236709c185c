/*
 * Holds one table-of-contents entry (a title and a link target) plus a list of nested entries, and
 * is Serializable so a whole tree can be put into a Bundle.
 */
package de.seltatec.android.view.reader.epubreader.chapters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EpubChapter implements Serializable {
    private String title;
    private String href;
    /**
     * Starts empty and is handed out directly by getChildren, so a tree is built by adding to that
     * returned list.
     */
    private List<EpubChapter> children = new ArrayList<EpubChapter>();

    public List<EpubChapter> getChildren() {
        return children;
    }

    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }

    public EpubChapter(String title, String href) {
        super();
        this.title = title;
        this.href = href;
    }
}
