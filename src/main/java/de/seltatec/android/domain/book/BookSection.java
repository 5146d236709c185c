package de.seltatec.android.domain.book;

import android.util.Pair;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Realm model for a section of a volume; it holds the top-level chapters of its table of contents.
 */
public class BookSection extends RealmObject {

    @PrimaryKey
    private String id;
    private String title;
    private RealmList<BookChapter> chapters = new RealmList<>();

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public RealmList<BookChapter> getChapters() {
        return chapters;
    }

    /**
     * The chapters in reading order, each with its depth (0 for top-level chapters). With recursive
     * set, every top-level chapter is followed by its subchapters, depth first; otherwise only the
     * top-level chapters are listed.
     */
    public List<Pair<BookChapter, Integer>> chapterList(boolean recursive) {
        // Entries are appended depth first, so the list is in table-of-contents order; with no
        // chapters it is empty.
        List<Pair<BookChapter, Integer>> result = new ArrayList<>();
        addChapters(result, chapters, 0, recursive);
        return result;
    }

    /**
     * Each chapter is added before its subchapters, which keeps reading order. Recursion goes as
     * deep as the chapters nest, and depth goes up by one per level: a sub-subchapter gets 2.
     */
    private static void addChapters(List<Pair<BookChapter, Integer>> result, List<BookChapter> chapters, int depth, boolean recursive) {
        for (BookChapter chapter : chapters) {
            result.add(new Pair<>(chapter, depth));
            if (recursive) {
                // Once recursion has started it stays on, so non-recursive mode lists only the top
                // level.
                addChapters(result, chapter.getSubchapters(), depth + 1, true);
            }
        }
    }
}
