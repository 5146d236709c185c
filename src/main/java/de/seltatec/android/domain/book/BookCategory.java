package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm model for a catalogue category; categories form a tree below the root "0" ("All"), and
 * order is the position among the siblings.
 */
public class BookCategory extends RealmObject {

    /**
     * Primary key; the root category uses "0".
     */
    @PrimaryKey
    private String id;
    private String title;
    private int order;
    /**
     * Parent and subcategories are separate links; setting one does not update the other, so keep
     * both in step.
     */
    private BookCategory parentCategory;
    private RealmList<BookCategory> subcategories = new RealmList<>();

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

    public void setOrder(final int order) {
        this.order = order;
    }

    public BookCategory getParentCategory() {
        return parentCategory;
    }

    public void setParentCategory(final BookCategory parentCategory) {
        this.parentCategory = parentCategory;
    }

    public RealmList<BookCategory> getSubcategories() {
        return subcategories;
    }
}
