/*
 * Stores a few news and book objects in a Realm at schema version 1, closes it, then opens the
 * same default file under the app's version 15 configuration with DatabaseMigration, so the
 * migration runs over exactly these objects. Both configurations are built without a file name, so
 * they point at the same default Realm file. The placeholder values written first (sorting -1,
 * null dates and permissions, a bookmark, a table of contents) are the ones the assertions expect
 * the migration steps to have rewritten, filled in or removed.
 */
package de.seltatec.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A database stored at schema version 1 is opened with the app's configuration (version 15), so
 * DatabaseMigration runs over the stored objects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseMigrationTest {

    @Test
    public void openingAnOldDatabaseRunsEveryStepOverTheStoredObjects() {
        Realm.init(RuntimeEnvironment.getApplication());
        // Robolectric runs the test on the main thread, and Realm refuses writes there unless the
        // configuration allows them.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(1L).allowWritesOnUiThread(true).build());
        Realm old = Realm.getDefaultInstance();
        old.executeTransaction(r -> {
            NewsChannel events = r.createObject(NewsChannel.class, "events");
            events.setChannelType(NewsChannel.ChannelType.EVENTS.getValue());
            // -1 is a placeholder the migration must replace by channel type: the events channel
            // expects ascending sorting, the news channel descending.
            events.setSorting(-1);
            NewsChannel news = r.createObject(NewsChannel.class, "news");
            news.setChannelType(NewsChannel.ChannelType.NEWS.getValue());
            news.setSorting(-1);
            NewsArticle article = r.createObject(NewsArticle.class, "events_1");
            // Null validity dates are expected to come back as the fixed bounds asserted below,
            // Date(1) as the start.
            article.setValidFrom(null);
            article.setValidTo(null);
            r.createObject(BookCategory.class, "0").setOrder(7);
            Book book = r.createObject(Book.class, "b1");
            // A null permission string is expected to become the empty string, which the query on
            // allPermissions relies on.
            book.setAllPermissions(null);
            book.getBookmarks().add(new Bookmark());
            BookSection section = r.createObject(BookSection.class, "b1-0-0");
            section.getChapters().add(r.createObject(BookChapter.class, "b1-0-0-0"));
        });
        // The version 1 instance is closed so that the file can be opened again under the new
        // configuration.
        old.close();

        // Schema version 15 is higher than the stored 1, so Realm calls the migration on opening.
        // This configuration also allows queries on the main thread, which the assertions need.
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(15L).migration(new DatabaseMigration())
                .allowQueriesOnUiThread(true).allowWritesOnUiThread(true).build());
        Realm realm = Realm.getDefaultInstance();
        try {
            NewsChannel events = realm.where(NewsChannel.class).equalTo("id", "events").findFirst();
            NewsChannel news = realm.where(NewsChannel.class).equalTo("id", "news").findFirst();
            assertEquals(NewsChannel.Sorting.ASCENDING.getValue(), events.getSorting());
            assertEquals(NewsChannel.Sorting.DESCENDING.getValue(), news.getSorting());
            assertEquals(6, news.getNumberOfDashboardItems());

            NewsArticle article = realm.where(NewsArticle.class).findFirst();
            assertEquals(new Date(1), article.getValidFrom());
            assertEquals(new Date(7258118400000L), article.getValidTo());

            // Only one category exists, so this count of 1 means category 0 moved from order 7 to
            // an order of zero or less.
            assertEquals(1, realm.where(BookCategory.class).lessThanOrEqualTo("order", 0).count());
            Book book = realm.where(Book.class).equalTo("allPermissions", "").findFirst();
            assertTrue(book.getBookmarks().isEmpty());
            // step 6 empties the table of contents before it gets primary keys
            assertEquals(0, realm.where(BookSection.class).count());
            assertEquals(0, realm.where(BookChapter.class).count());
        } finally {
            // Closed in finally so the file is released even when an assertion fails.
            realm.close();
        }
    }
}
