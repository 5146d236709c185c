package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a table of contents entry. Top-level chapters belong to a section, nested ones
 * to their parent chapter; target is the PDF page (1-based, as text), targetEpub the EPUB location.
 */
public class BookChapter extends RealmObject {

    @PrimaryKey
    private String id;
    private String title;
    /**
     * One-based page as text: "12" is the twelfth page, index 11 when counting from zero.
     */
    private String target;
    private String targetEpub;
    /**
     * Set only for top-level chapters; nested ones link through parent instead.
     */
    private BookSection section;
    private BookChapter parent;
    private RealmList<BookChapter> subchapters = new RealmList<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }

    public void setTargetEpub(final String targetEpub) {
        this.targetEpub = targetEpub;
    }

    public void setSection(final BookSection section) {
        this.section = section;
    }

    /**
     * Does not add this chapter to the parent's subchapters; that list must be updated as well.
     */
    public void setParent(final BookChapter parent) {
        this.parent = parent;
    }

    public RealmList<BookChapter> getSubchapters() {
        return subchapters;
    }
}
