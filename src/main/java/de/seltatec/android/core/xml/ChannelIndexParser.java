/*
 * Downloads a channel index over Retrofit and mirrors it into Realm. It rebuilds the category tree
 * under a fixed root with id "0" and upserts each active edition as a Book with its categories,
 * permissions, subscriptions, validity dates and price. It then deletes books outside their
 * validity window or left in DOWNLOADINPROGRESS, and categories that no book references. Finally
 * it carries installation and purchase state over from the older database read through
 * DatabaseManager, deleting each migrated entry there. All Realm writes happen in the single
 * transaction opened in parseChannelIndex, and the helper methods expect to run inside it.
 */
package de.seltatec.android.core.xml;

import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.database.DatabaseManager;
import de.seltatec.android.core.security.HttpAuthenticator;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.model.book.Seltatec;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.PasswordAuthentication;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import org.apache.commons.lang3.StringUtils;

public class ChannelIndexParser {

    /**
     * Parses the required eight-digit year-month-day value of each validity bound; a failure here
     * makes the edition be skipped.
     */
    private static final DateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * Parses the optional extended timestamp, which replaces the compact date when it parses; if
     * it fails, the compact value stays.
     */
    private static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Optional; when null the index is requested without credentials.
     */
    private HttpAuthenticator authenticator;
    /**
     * Handed to DatabaseManager to open the older database for the state migration.
     */
    private SeltatecAndroidApplication application;

    /**
     * Adds the category and then, recursively, each ancestor up the parent chain, skipping ones
     * the book already has, so a book in a leaf is also listed under every parent and the root;
     * the walk ends at the root, which is built without a parent.
     */
    private void addCategoryWithParents(Book book, BookCategory category) {
        if (!book.getCategories().contains(category)) {
            book.getCategories().add(category);
        }
        if (category.getParentCategory() != null) {
            addCategoryWithParents(book, category.getParentCategory());
        }
    }

    // removes all unused categories from the database, "0" being the root category
    public static void removeUnusedCategories(Realm realm) {
        // For every category other than the root, a query over the books' categories link decides
        // whether any book still references it.
        RealmResults<BookCategory> allCategories = realm.where(BookCategory.class).findAll();
        for (BookCategory cat : allCategories) {
            if (!cat.getId().equals("0")) {
                RealmResults<Book> booksInCategory = realm.where(Book.class).equalTo("categories.id", cat.getId()).findAll();
                // Because addCategoryWithParents stores all ancestors on the book, a parent
                // category survives whenever any of its descendants is in use.
                if (booksInCategory.size() == 0) {
                    // remove reference to this category in parent category list
                    BookCategory paren = cat.getParentCategory();
                    if (paren != null) {
                        // Detaching it from the parent's list before deletion keeps the parent's
                        // subcategories free of the removed object.
                        paren.getSubcategories().remove(cat);
                    }
                    cat.deleteFromRealm();
                }
            }
        }
    }

    /**
     * Deletes books whose validFrom lies in the future, then books whose validTo has passed or
     * that are still marked as downloading.
     */
    private void removeOutdatedBooks(Realm realm) {
        // clean up outdated books
        realm.where(Book.class).greaterThan("validFrom", new Date())
                .findAll().deleteAllFromRealm();
        // or() joins the two conditions, so matching either one is enough for deletion.
        realm.where(Book.class).lessThan("validTo", new Date())

                .or().equalTo("installationState", Book.InstallationState.DOWNLOADINPROGRESS.getValue())
                .findAll().deleteAllFromRealm();

    }

    // builds the category tree below rootCategory and returns the next free order value
    private int buildCategoryTree(BookCategory rootCategory, List<ChannelIndexParserResponse.CategoryList.Category> subCategories, int order) {
        // Clearing first means only the incoming children end up attached to this node.
        rootCategory.getSubcategories().clear();

        if (subCategories != null) {

            // Orders are assigned depth-first, parent before its subtree: called with order 1 for
            // A (children A1, A2) and B, this gives A=1, A1=2, A2=3, B=4 and returns 5.
            for (ChannelIndexParserResponse.CategoryList.Category category : subCategories) {
                BookCategory c = new BookCategory();
                c.setId(category.getId());
                c.setTitle(category.getTitle());
                c.setOrder(order);
                c.setParentCategory(rootCategory);
                order++;
                if (category.getSubcategories() != null && category.getSubcategories().size() > 0) {
                    // Taking the returned counter keeps sibling orders after the whole subtree, so
                    // they never collide with descendants.
                    order = buildCategoryTree(c, category.getSubcategories(), order);
                }
                rootCategory.getSubcategories().add(c);
            }
        }
        return order;
    }

    /**
     * Blocks the calling thread for the HTTP request via execute(), then applies the result to
     * Realm; only IOException is caught, other exceptions leave through the finally block.
     */
    public void parseChannelIndex(final String channelIndexUrl) {
        Realm realm = null;
        try {
            Retrofit retrofit;
            // Credentials come from the authenticator when one was given.
            if (authenticator != null) {
                PasswordAuthentication pw = authenticator.getPasswordAuthentication();
                retrofit = RetrofitBuilder.createRetrofit(channelIndexUrl, pw.getUserName(), String.valueOf(pw.getPassword()));
            } else {
                retrofit = RetrofitBuilder.createRetrofit(channelIndexUrl, null, null);
            }

            ChannelIndexParserService service = retrofit.create(ChannelIndexParserService.class);

            // The full URL goes in through @Url, so the request uses it as given.
            Call<ChannelIndexParserResponse> call = service.getChannelIndex(channelIndexUrl);
            Response<ChannelIndexParserResponse> response = call.execute();

            // Realm has not been opened yet, so a non-successful response leaves the stored data
            // untouched.
            if (!response.isSuccessful()) {
                Log.d("SELTATEC", "error during channelindex parsing");
                return;
            }

            // Commas in prices are replaced by '.' below, and fixing '.' as the separator keeps
            // parsing independent of the device locale.
            DecimalFormatSymbols sym = new DecimalFormatSymbols();
            sym.setDecimalSeparator('.');

            final DecimalFormat df = new DecimalFormat("#.##", sym);
            // Makes parse return a BigDecimal, which the cast in the price step relies on.
            df.setParseBigDecimal(true);

            realm = Realm.getDefaultInstance();
            // Everything up to commitTransaction runs in one Realm transaction; an exception
            // before the commit cancels it, and the instance is closed either way.
            realm.beginTransaction();

            // The root is rebuilt on every run with order 0, and incoming top-level categories
            // start at order 1.
            BookCategory all = new BookCategory();
            all.setId("0");
            all.setTitle("All");
            all.setOrder(0);

            buildCategoryTree(all, response.body().getCategoryList().getCategories(), 1);
            // Copying the root also copies the tree hanging below it; this must happen before the
            // edition loop, which looks categories up by id in Realm.
            realm.copyToRealmOrUpdate(all);

            // Global key-to-value tables used to translate the per-edition references; for a
            // repeated key, the last entry wins.
            Map<String, String> subscriptions = new HashMap<String, String>();
            ChannelIndexParserResponse.SubscriptionList subscriptionList = response.body().getSubscriptionList();
            if (subscriptionList != null && subscriptionList.getSubscriptions() != null) {
                for (ChannelIndexParserResponse.SubscriptionList.Subscription subscription : subscriptionList.getSubscriptions()) {
                    subscriptions.put(subscription.getKey(), subscription.getValue());
                }
            }

            Map<String, String> permissions = new HashMap<String, String>();
            ChannelIndexParserResponse.PermissionList permissionList = response.body().getPermissionList();

            if (permissionList != null && permissionList.getPermissions() != null) {
                for (ChannelIndexParserResponse.PermissionList.Permission permission : permissionList.getPermissions()) {
                    permissions.put(permission.getKey(), permission.getValue());
                }
            }


            ChannelIndexParserResponse.EditionList editionList = response.body().getEditionList();
            // Prefixed, together with the edition folder, to the cover, download and preview
            // paths.
            String basePath = editionList.getBasePath();
            for (ChannelIndexParserResponse.EditionList.Edition edition : editionList.getEditions()) {
                // An edition with no status counts as active; any other status than "active", in
                // any case, skips it.
                if (edition.getStatus() != null && !edition.getStatus().toLowerCase().equals("active")) {
                    continue;
                }

                String bookPath;

                // Example: base path "media" and folder "e1" give "media/e1/"; if either is blank,
                // the file names are used unchanged.
                if (StringUtils.isNoneBlank(basePath) && StringUtils.isNotBlank(edition.getFolder())) {
                    // basepath + folder
                    bookPath = basePath + "/" + edition.getFolder() + "/";
                } else {
                    // leave it empty
                    bookPath = "";
                }


                // Ids are stored in lower case, so editions differing only in case update the same
                // Book.
                Book book = realm.where(Book.class).equalTo("id", edition.getId().toLowerCase()).findFirst();
                Book storedBook = null;
                if (book == null) {
                    book = new Book();
                    book.setId(edition.getId().toLowerCase());
                } else {
                    // kept to be put back if the edition is skipped below
                    storedBook = realm.copyFromRealm(book);
                    // book is a managed object, so these clears already change the stored record;
                    // that is why the detached copy is needed to restore it.
                    book.getCategories().clear();
                    book.getAuthors().clear();
                    book.getPreviewImages().clear();
                    book.getPermissions().clear();
                    book.getSubscriptions().clear();

                    // verify version string
                    String version = book.getVersion();
                    // Stored and incoming versions are both cut before the first "." so they stay
                    // comparable.
                    if (version.contains(".")) {
                        // Example: "12.4" is stored back as "12".
                        String withoutDecimal = StringUtils.substringBefore(version, ".");
                        book.setVersion(withoutDecimal);
                    }
                }

                // verify version string for newer version
                String newerVersion = edition.getVersion();
                // The incoming value goes only into latestVersion, so an existing book keeps its
                // own version next to the one the index offers.
                if (newerVersion.contains(".")) {
                    String withoutDecimal = StringUtils.substringBefore(newerVersion, ".");
                    newerVersion = withoutDecimal;
                }

                book.setLatestVersion(newerVersion);

                book.setTitle(edition.getTitle());
                book.setSubtitle(edition.getSubtitle());
                // A failure on a compact date or the price skips the whole edition: a new book is
                // then never stored, and an existing one is restored.
                try {
                    book.setValidFrom(compactDateFormat.parse(edition.getValidFrom().getDate()));
                    // possible extended version
                    if (edition.getValidFrom().getExtendedDate() != null) {
                        try {
                            book.setValidFrom(isoDateFormat.parse(edition.getValidFrom().getExtendedDate()));
                        } catch (Exception e) {
                            Log.d("SELTATEC", "ignoring extended unparsable validFrom for book with id " + edition.getId());
                        }
                    }
                    book.setValidTo(compactDateFormat.parse(edition.getValidTo().getDate()));
                    // possible extended version
                    if (edition.getValidTo().getExtendedDate() != null) {
                        try {
                            book.setValidTo(isoDateFormat.parse(edition.getValidTo().getExtendedDate()));
                        } catch (Exception e) {
                            Log.d("SELTATEC", "ignoring extended unparsable validTo for book with id " + edition.getId());
                        }
                    }
                    // Example: "4,50" becomes "4.50", times 100 gives 450.00, stored as 450 by
                    // longValue.
                    BigDecimal bd = (BigDecimal) df.parse(edition.getPriceString().replace(",", "."));
                    bd = bd.multiply(BigDecimal.valueOf(100));

                    book.setPrice(bd.longValue());
                } catch (Exception e) {
                    Log.e("SELTATEC", "skipped book with id " + edition.getId() + " because of invalid dates or price: " + e.getMessage());
                    if (storedBook != null) {
                        // Writes the detached copy back over the partly cleared record.
                        realm.copyToRealmOrUpdate(storedBook);
                    }
                    continue;
                }
                // Only the text "true", in any case, marks the book public.
                book.setPublic(edition.getPublic().toLowerCase().equals("true"));
                book.setCover(bookPath + edition.getCover());
                // Both cover fields receive the same path.
                book.setCoverSmall(bookPath + edition.getCover());
                book.setDownloadSize(Long.parseLong(edition.getDownload().getSize()));
                book.setDownloadUrl(bookPath + edition.getDownload().getUrl());
                // A missing page count is stored as 0.
                book.setPageLength(edition.getPageCount() == null ? 0 : edition.getPageCount());
                book.setIsbn(edition.getIsbn());
                book.setArticlenumber(edition.getArticleNumber());

                if (StringUtils.isNotBlank(edition.getEdition())) {
                    // The literal "null / null" is treated like a missing edition text.
                    book.setEdition(edition.getEdition().equals("null / null") ? null : edition.getEdition());
                } else {
                    book.setEdition(null);
                }

                if (edition.getPreviews() != null && edition.getPreviews().getPreviewImages() != null) {
                    for (String previewImageName : edition.getPreviews().getPreviewImages()) {
                        book.getPreviewImages().add(bookPath + previewImageName);
                    }
                }

                if (edition.getPermissions() != null && edition.getPermissions().getPermissions() != null) {
                    for (ChannelIndexParserResponse.EditionList.Edition.Permissions.Permission permission : edition.getPermissions().getPermissions()) {
                        // Ids absent from the global permission table are dropped.
                        String permissionId = permissions.get(permission.getId());
                        if (permissionId != null) {
                            book.getPermissions().add(permissionId);
                        }
                    }
                }
                // Example: permissions "a" and "b" give "a|b|", so every entry, the last included,
                // is followed by '|'; no permissions give "".
                book.setAllPermissions(book.getPermissions().size() < 1 ? "" : StringUtils.join(book.getPermissions(), "|") + "|");

                if (edition.getSubscriptions() != null && edition.getSubscriptions().getSubscriptions() != null) {
                    for (ChannelIndexParserResponse.EditionList.Edition.Subscriptions.Subscription subscription : edition.getSubscriptions().getSubscriptions()) {

                        // Subscriptions with a blank type are mapped through the global
                        // subscription list and dropped if unknown; others keep their raw id.
                        if (StringUtils.isBlank(subscription.getType())) {

                            String subscriptionId = subscriptions.get(subscription.getId());
                            if (subscriptionId != null) {
                                book.getSubscriptions().add(subscriptionId);
                            }
                        } else {
                            book.getSubscriptions().add(subscription.getId());
                        }

                    }
                }

                book.setLongtext(edition.getLongtext());

                // check if there are categories contained in this index
                if (edition.getCategories().getCategoryIds() == null) {
                    // if not, we mark this book as "ALL Categories"
                    addCategoryWithParents(book, all);
                } else {
                    // Ids are matched against the categories stored from this run's tree; unknown
                    // ids are logged and skipped.
                    for (String catId : edition.getCategories().getCategoryIds()) {
                        BookCategory cat = realm.where(BookCategory.class).equalTo("id", catId).findFirst();
                        if (cat != null) {
                            addCategoryWithParents(book, cat);
                        } else {
                            Log.e("SELTATEC", "could not set category " + catId + " for book " + book.getId());
                        }
                    }
                }
                // For a new book this stores it together with its category links.
                realm.copyToRealmOrUpdate(book);
            }

            // Runs after every edition is written, so category cleanup sees the final links, and
            // books deleted here no longer count as references.
            removeOutdatedBooks(realm);
            removeUnusedCategories(realm);

            RealmResults<Book> allBooks = realm.where(Book.class).findAll();
            RealmResults<BookCategory> allCategories = realm.where(BookCategory.class).findAll();



            DatabaseManager dbManager = new DatabaseManager(application);

            // copy old book state
            for (Book book : allBooks) {

                // Each found entry is migrated and then deleted from the older database, so it is
                // carried over only once.
                Seltatec oldBook = dbManager.getBook(book.getId());
                // there was an entry in the seltatec database for this book
                if (oldBook != null) {
                    // set the correct installation state
                    if (oldBook.getGeneralState() == Seltatec.StateGeneral.StateGeneralDeleted) {
                        book.setInstallationState(Book.InstallationState.DELETED.getValue());
                    } else if (oldBook.getInstallationState() == Seltatec.StateInstallation.StateInstallationDownloading) {
                        book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    } else if (oldBook.getInstallationState() == Seltatec.StateInstallation.StateInstallationDownloaded) {
                        book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
                    } else if (oldBook.getInstallationState() == Seltatec.StateInstallation.StateInstallationUnzipped) {
                        book.setInstallationState(Book.InstallationState.INSTALLED.getValue());
                    }
                    // copy isPaid flag
                    if (!book.isPaid() && oldBook.isPurchased()) {
                        book.setPaid(true);
                        // book was paid without app knowledge => start download
                        if (book.getInstallationState() == Book.InstallationState.NONE.getValue()) {
                            book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                        }
                    }


                    // remove the entry from the old seltatec database
                    dbManager.deleteBook(book.getId());

                }
            }
            dbManager.close();

            // Committing makes the Realm writes and the migrated states visible together.
            realm.commitTransaction();

        } catch (IOException e) {
            Log.d("SELTATEC", "general error during channelindex parsing: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (realm != null) {
                // Cancels any transaction still open after an exception, discarding all writes of
                // this run.
                if (realm.isInTransaction()) {
                    realm.cancelTransaction();
                }
                realm.close();
            }
        }
    }

    /**
     * authenticator may be null; application is used only to open the older database.
     */
    public ChannelIndexParser(SeltatecAndroidApplication application, HttpAuthenticator authenticator) {
        this.authenticator = authenticator;
        this.application = application;
    }
}
