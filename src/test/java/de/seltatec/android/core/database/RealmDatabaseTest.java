package de.seltatec.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The Realm queries and writes the app's jobs rely on, written as the code writes them, over the
 * app's model classes and the configuration SeltatecAndroidApplication.initRealm builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RealmDatabaseTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private final Date now = new Date();
    private Realm realm;

    @Before
    public void openRealm() {
        Realm.init(RuntimeEnvironment.getApplication());
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(15L)
                .migration(new DatabaseMigration())
                .allowQueriesOnUiThread(true)
                .allowWritesOnUiThread(true)
                .build());
        realm = Realm.getDefaultInstance();
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    @Test
    public void shopQueriesSelectByStateRangeCategoryPathAndDate() {
        realm.executeTransaction(r -> {
            BookCategory all = category(r, "0", null, 0);
            BookCategory law = category(r, "law", all, 2);
            category(r, "tax", all, 1);
            BookCategory labour = category(r, "labour", law, 1);
            book(r, "pending", Book.InstallationState.DOWNLOADPENDING, -5, labour, law, all);
            book(r, "opened", Book.InstallationState.OPENED, -1, all);
            book(r, "installed", Book.InstallationState.INSTALLED, -3, law, all);
            book(r, "expired", Book.InstallationState.EXPIRED, -9, all);
            book(r, "downloaded", Book.InstallationState.DOWNLOADED, -4, all);
            book(r, "new", Book.InstallationState.NONE, -2, law, all);
            book(r, "deleted", Book.InstallationState.DELETED, -2, law, all);
            book(r, "future", Book.InstallationState.DOWNLOADED, 3, law, all);
        });

        // ShopFragment's library view: pending up to (not including) deleted, already valid, newest first
        RealmResults<Book> library = realm.where(Book.class)
                .greaterThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADPENDING.getValue()).and()
                .lessThan("installationState", Book.InstallationState.DELETED.getValue()).and()
                .lessThan("validFrom", new Date())
                .sort("validFrom", Sort.DESCENDING).findAll();
        assertEquals(List.of("opened", "installed", "downloaded", "pending", "expired"), ids(library));

        // BookSearchOffline: unpacked books only (after DOWNLOADED, before DELETED)
        RealmResults<Book> searchable = realm.where(Book.class)
                .greaterThan("installationState", Book.InstallationState.DOWNLOADED.getValue()).and()
                .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                .sort("validFrom", Sort.DESCENDING).findAll();
        assertEquals(List.of("opened", "installed", "expired"), ids(searchable));

        // a category through the books' category list, and the chips under a parent by order
        RealmResults<Book> inLaw = realm.where(Book.class)
                .equalTo("categories.id", "law").and()
                .lessThan("validFrom", new Date())
                .sort("validFrom", Sort.DESCENDING).findAll();
        assertEquals(List.of("new", "deleted", "installed", "pending"), ids(inLaw));
        RealmResults<BookCategory> chips = realm.where(BookCategory.class).equalTo("parentCategory.id", "0").sort("order", Sort.ASCENDING).findAll();
        assertEquals("tax", chips.get(0).getId());
        assertEquals("law", chips.get(1).getId());
        assertEquals(2, chips.size());
    }

    @Test
    public void permissionFilterAndCleanupsCombineConditionsAsWritten() {
        realm.executeTransaction(r -> {
            BookCategory all = category(r, "0", null, 0);
            BookCategory orphan = category(r, "orphan", all, 1);
            all.getSubcategories().add(orphan);
            book(r, "open", Book.InstallationState.NONE, -5, all).setValidTo(new Date(now.getTime() + DAY));
            Book members = book(r, "members", Book.InstallationState.NONE, -5, all);
            members.setAllPermissions("p1|p2|");
            members.setValidTo(new Date(now.getTime() + DAY));
            book(r, "outdated", Book.InstallationState.OPENED, -9, all).setValidTo(new Date(now.getTime() - DAY));
            book(r, "interrupted", Book.InstallationState.DOWNLOADINPROGRESS, -5, all).setValidTo(new Date(now.getTime() + DAY));
        });

        // ShopFragment.applyPermissionFilter: logged in with p2, or not logged in
        assertEquals(List.of("members"), ids(realm.where(Book.class).lessThan("validFrom", new Date()).and().contains("allPermissions", "p2|").findAll()));
        assertEquals(List.of("open", "outdated", "interrupted"), ids(realm.where(Book.class).lessThan("validFrom", new Date()).and().equalTo("allPermissions", "").findAll()));

        realm.executeTransaction(r -> {
            // ChannelIndexParser.removeOutdatedBooks: expired or left mid-download
            r.where(Book.class).lessThan("validTo", new Date())
                    .or().equalTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue())
                    .findAll().deleteAllFromRealm();
            // ChannelIndexParser.removeUnusedCategories deletes while iterating all categories
            for (BookCategory cat : r.where(BookCategory.class).findAll()) {
                if (!cat.getId().equals("0") && r.where(Book.class).equalTo("categories.id", cat.getId()).findAll().size() == 0) {
                    cat.getParentCategory().getSubcategories().remove(cat);
                    cat.deleteFromRealm();
                }
            }
        });
        assertEquals(List.of("open", "members"), ids(realm.where(Book.class).findAll()));
        assertEquals(1, realm.where(BookCategory.class).count());
        assertTrue(realm.where(BookCategory.class).findFirst().getSubcategories().isEmpty());

        // and binds tighter than or; a group or not() changes that
        assertEquals(List.of("open", "members"), ids(realm.where(Book.class).equalTo("id", "members").or().equalTo("id", "open").and().equalTo("allPermissions", "")
                .findAll()));
        assertEquals(List.of("open"), ids(realm.where(Book.class).beginGroup().equalTo("id", "members").or().equalTo("id", "open").endGroup()
                .and().equalTo("allPermissions", "").findAll()));
        assertEquals(List.of("members"), ids(realm.where(Book.class).not().beginGroup().equalTo("id", "open").endGroup().findAll()));

        // NewsSliderParser drops the items the feed no longer lists
        realm.executeTransaction(r -> {
            for (String id : new String[]{"s1", "s2", "s3"}) {
                NewsSliderItem item = new NewsSliderItem();
                item.setId(id);
                r.copyToRealm(item);
            }
            r.where(NewsSliderItem.class).not().in("id", new String[]{"s1", "s3"}).findAll().deleteAllFromRealm();
        });
        assertNull(realm.where(NewsSliderItem.class).equalTo("id", "s2").findFirst());
        assertEquals(2, realm.where(NewsSliderItem.class).count());
    }

    @Test
    public void channelArticlesAreFilteredByValidityAndSortedByTheChannelsOrder() {
        realm.executeTransaction(r -> {
            NewsChannel events = r.createObject(NewsChannel.class, "events");
            events.setChannelType(NewsChannel.ChannelType.EVENTS.getValue());
            events.setSorting(NewsChannel.Sorting.ASCENDING.getValue());
            NewsChannel other = r.createObject(NewsChannel.class, "other");
            article(r, events, "past", -3, new Date(now.getTime() - DAY));
            article(r, events, "soon", 2, null);
            article(r, events, "later", 5, null).setValidFrom(new Date(now.getTime() + DAY));
            article(r, other, "elsewhere", 1, null);
            events.getNewsArticles().add(r.where(NewsArticle.class).equalTo("id", "soon").findFirst());
        });

        // NewsFragment.reloadChannels: events only drop what has expired; other channels also what has not started
        RealmResults<NewsArticle> upcoming = realm.where(NewsArticle.class).equalTo("newsChannel.id", "events")
                .greaterThanOrEqualTo("validTo", new Date()).sort("publicationDate", Sort.ASCENDING).findAll();
        assertEquals(List.of("soon", "later"), articleIds(upcoming));
        RealmResults<NewsArticle> current = realm.where(NewsArticle.class).equalTo("newsChannel.id", "events")
                .lessThanOrEqualTo("validFrom", new Date()).greaterThanOrEqualTo("validTo", new Date()).sort("publicationDate", Sort.DESCENDING).findAll();
        assertEquals(List.of("soon"), articleIds(current));

        // the detached copy is refilled for the dashboard; the stored channel keeps its list
        NewsChannel copy = realm.copyFromRealm(realm.where(NewsChannel.class).equalTo("id", "events").findFirst());
        copy.getNewsArticles().clear();
        copy.getNewsArticles().add(realm.copyFromRealm(upcoming.get(1)));
        assertFalse(copy.isManaged());
        assertEquals("later", copy.getNewsArticles().get(0).getId());
        assertEquals("soon", realm.where(NewsChannel.class).equalTo("id", "events").findFirst().getNewsArticles().get(0).getId());
    }

    @Test
    public void insertClashesOnAStoredKeyWhereUpsertReplacesAndKeepsTheGraph() {
        realm.executeTransaction(r -> {
            NewsSliderItem item = new NewsSliderItem();
            item.setId("slide");
            r.copyToRealm(item);
        });
        realm.beginTransaction();
        try {
            NewsSliderItem again = new NewsSliderItem();
            again.setId("slide");
            realm.copyToRealm(again);
            fail("copyToRealm stored a second object under one key");
        } catch (RealmPrimaryKeyConstraintException expected) {
            realm.cancelTransaction();
        }

        // NewsDataSourceRss upserts each configured channel, the managed object is returned
        for (String title : new String[]{"Alt", "Neu"}) {
            NewsChannel channel = new NewsChannel();
            channel.setId("c1");
            channel.setTitle(title);
            realm.beginTransaction();
            NewsChannel managed = realm.copyToRealmOrUpdate(channel);
            realm.commitTransaction();
            assertTrue(managed.isManaged());
        }
        assertEquals(1, realm.where(NewsChannel.class).count());
        assertEquals("Neu", realm.where(NewsChannel.class).findFirst().getTitle());

        // BookXmlParser saves each chapter (children first) with its unmanaged section and parent
        realm.executeTransaction(r -> {
            BookSection section = new BookSection();
            section.setId("b-0-0");
            BookChapter top = chapter("b-0-0-0", "Teil 1", section, null);
            BookChapter sub = chapter("b-0-0-0-0", "Kapitel 1.1", null, top);
            r.copyToRealmOrUpdate(sub);
            r.copyToRealmOrUpdate(top);
            r.copyToRealmOrUpdate(chapter("b-0-0-1", "Teil 2", section, null));
        });
        BookSection stored = realm.where(BookSection.class).equalTo("id", "b-0-0").findFirst();
        List<String> toc = new ArrayList<>();
        for (Pair<BookChapter, Integer> entry : stored.chapterList(true)) {
            toc.add(entry.second + " " + entry.first.getTitle());
        }
        assertEquals(List.of("0 Teil 1", "1 Kapitel 1.1", "0 Teil 2"), toc);
        assertEquals(3, realm.where(BookChapter.class).count());
        assertSame(stored.getChapters().get(0), realm.where(BookChapter.class).equalTo("id", "b-0-0-0").findFirst());
    }

    @Test
    public void resultsAndListenersFollowWritesFromABackgroundThread() throws Exception {
        realm.executeTransaction(r -> {
            book(r, "a", Book.InstallationState.DOWNLOADED, -2);
            book(r, "b", Book.InstallationState.NONE, -1);
        });
        RealmResults<Book> library = realm.where(Book.class)
                .greaterThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADPENDING.getValue()).and()
                .lessThan("installationState", Book.InstallationState.DELETED.getValue())
                .findAll();
        Book downloading = realm.where(Book.class).equalTo("id", "a").findFirst();
        int[] calls = new int[2];
        library.addChangeListener(results -> calls[0]++);
        downloading.addChangeListener((RealmChangeListener<Book>) book -> calls[1]++);

        // the download thread writes progress; the store provider makes another book pending
        Thread worker = new Thread(() -> {
            Realm bgRealm = Realm.getDefaultInstance();
            Book book = bgRealm.where(Book.class).equalTo("id", "a").findFirst();
            bgRealm.beginTransaction();
            book.setDownloadProgress(40);
            bgRealm.commitTransaction();
            bgRealm.executeTransaction(r -> r.where(Book.class).equalTo("id", "b").findFirst()
                    .setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue()));
            bgRealm.close();
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("a", "b"), ids(library));
        assertEquals(40, downloading.getDownloadProgress());
        assertTrue(calls[0] > 0);
        assertEquals(1, calls[1]);

        // a bookmark toggled off is gone from the book's list (PdfReaderFragment.toggleBookmark)
        realm.executeTransaction(r -> {
            Bookmark bookmark = new Bookmark();
            bookmark.setTarget("4");
            downloading.getBookmarks().add(bookmark);
        });
        Bookmark found = downloading.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).findFirst();
        realm.executeTransaction(r -> found.deleteFromRealm());
        assertTrue(downloading.getBookmarks().isEmpty());
        assertFalse(found.isValid());
    }

    // ------------------------------------------------------------------ helpers

    private static BookCategory category(Realm r, String id, BookCategory parent, int order) {
        BookCategory category = r.createObject(BookCategory.class, id);
        category.setTitle(id);
        category.setParentCategory(parent);
        category.setOrder(order);
        return category;
    }

    private Book book(Realm r, String id, Book.InstallationState state, int validFromDays, BookCategory... categories) {
        Book book = new Book();
        book.setId(id);
        book.setInstallationState(state.getValue());
        book.setValidFrom(new Date(now.getTime() + validFromDays * DAY));
        for (BookCategory category : categories) {
            book.getCategories().add(category);
        }
        return r.copyToRealmOrUpdate(book);
    }

    private NewsArticle article(Realm r, NewsChannel channel, String id, int publishedDays, Date validTo) {
        NewsArticle article = r.createObject(NewsArticle.class, id);
        article.setNewsChannel(channel);
        article.setPublicationDate(new Date(now.getTime() + publishedDays * DAY));
        if (validTo != null) {
            article.setValidTo(validTo);
        }
        return article;
    }

    private static BookChapter chapter(String id, String title, BookSection section, BookChapter parent) {
        BookChapter chapter = new BookChapter();
        chapter.setId(id);
        chapter.setTitle(title);
        chapter.setSection(section);
        chapter.setParent(parent);
        if (parent != null) {
            parent.getSubchapters().add(chapter);
        }
        if (section != null) {
            section.getChapters().add(chapter);
        }
        return chapter;
    }

    private static List<String> ids(List<Book> books) {
        List<String> ids = new ArrayList<>();
        for (Book book : books) {
            ids.add(book.getId());
        }
        return ids;
    }

    private static List<String> articleIds(List<NewsArticle> articles) {
        List<String> ids = new ArrayList<>();
        for (NewsArticle article : articles) {
            ids.add(article.getId());
        }
        return ids;
    }
}
