/*
 * Keeps one catalogue publication in Realm: its catalogue data, price and permission lists,
 * download and installation progress, last reading position, and linked categories, volumes and
 * bookmarks. The installation state is persisted as a raw int, so setInstallationState takes
 * InstallationState values through getValue(). The fields marked @Ignore describe the opened
 * book's layout and options; they are never persisted and hold Java defaults (null, 0, false, an
 * empty page list) until set. The computed methods derive update availability, access rights and
 * detail-screen metadata from the stored fields alone.
 */
package de.seltatec.android.domain.book;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Pair;
import android.util.Size;

import de.seltatec.android.model.User;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Realm model for a publication (edition) of the catalogue, with its download and reading state.
 * The values read from the downloaded book.xml (page size, pages, hotspot colours, flags) are not
 * stored; they are filled each time the reader opens the book.
 */
public class Book extends RealmObject {

    /**
     * Ordered by progress: states from DOWNLOADED on have the files on the device, EXPIRED and
     * DELETED come last (range queries and comparisons rely on this order).
     */
    public enum InstallationState {
        /**
         * The numbers are what installationState stores. Changing or reusing one would change the
         * meaning of rows already saved, so a new state needs a new number placed according to the
         * order rule above.
         */
        NONE(0), DOWNLOADPENDING(1), DOWNLOADINPROGRESS(2), DOWNLOADED(3), INSTALLED(4), OPENED(5), EXPIRED(6), DELETED(7);

        private final int value;

        InstallationState(int value) {
            this.value = value;
        }

        /**
         * This is the value written to the Realm field. It equals the ordinal here, but the stored
         * number comes from this field, not from ordinal().
         */
        public int getValue() {
            return value;
        }
    }

    @PrimaryKey
    private String id;
    private String title;
    private String subtitle;
    /**
     * Installed version; empty until the first download completes, never null, because the
     * catalogue sync reads it for every stored book.
     */
    private String version = "";
    /**
     * Version the catalogue offers. It has no initializer, so it is null until set, and
     * updateAvailable treats null as unknown.
     */
    private String latestVersion;
    private String cover;
    private String coverSmall;
    private String downloadUrl;
    /**
     * Size in bytes, as handed to the platform file-size formatter; getMetadata shows it only when
     * it is greater than 0.
     */
    private long downloadSize;
    private int downloadProgress;
    private int downloadId;
    /**
     * Stored as the raw int of an InstallationState, starting at NONE (0); the setter accepts any
     * int without checking it against the enum.
     */
    private int installationState = InstallationState.NONE.getValue();
    private Date validFrom;
    private Date validTo;
    /**
     * Price in cents.
     */
    private long price;
    private boolean isPublic;
    private boolean paid;
    private boolean onWishList;
    /**
     * Page count; a value of 0 or less hides the page entry in getMetadata.
     */
    private int pageLength;
    private String isbn;
    private String articlenumber;
    private String edition;
    private String longtext;
    /**
     * The permissions as "a|b|" (each followed by "|"), "" for none, so a query can match "a|".
     */
    private String allPermissions = "";
    /**
     * Defaults to 0 for a book that has never been read.
     */
    private int lastPositionPdf;
    /**
     * EPUB location kept as text; null until one is saved.
     */
    private String lastPositionEpub;
    private String lastReaderMode;
    /**
     * These lists start empty rather than null, so getMetadata and permissionGrantedForUser can
     * call isEmpty and iterate without null checks.
     */
    private RealmList<String> authors = new RealmList<>();
    private RealmList<String> previewImages = new RealmList<>();
    private RealmList<String> permissions = new RealmList<>();
    private RealmList<String> subscriptions = new RealmList<>();
    private RealmList<BookCategory> categories = new RealmList<>();
    private RealmList<BookVolume> volumes = new RealmList<>();
    private RealmList<Bookmark> bookmarks = new RealmList<>();

    @Ignore
    private Size sizePages;
    /**
     * There is no setter, so pages are added to the returned list itself.
     */
    @Ignore
    private List<BookPage> pages = new ArrayList<>();
    /**
     * Printed page labels; null until set.
     */
    @Ignore
    private String[] pageNumbersPrint;
    @Ignore
    private int hotspotBackgroundColor;
    @Ignore
    private int hotspotFrameColor;
    @Ignore
    private int hotspotIconsPrimaryColor;
    @Ignore
    private int hotspotIconsFillColor;
    @Ignore
    private int hotspotIconsBorderColor;
    @Ignore
    private boolean hotspotsInitiallyVisible;
    @Ignore
    private boolean pageSplittingEnabled;
    @Ignore
    private boolean printingEnabled;
    @Ignore
    private boolean downloadsEnabled;
    @Ignore
    private boolean sharingEnabled;

    /**
     * True when the catalogue lists a newer version than the installed one (versions are whole
     * numbers as text; other text counts as newer when it differs). False while either is unknown.
     */
    public boolean updateAvailable() {
        // If either side is null or empty, no comparison is made. For example, a book never
        // downloaded still has version "" and reports no update.
        if (version == null || version.isEmpty() || latestVersion == null || latestVersion.isEmpty()) {
            return false;
        }
        try {
            // Compares numerically, so "10" beats "9", which a text comparison would not do; trim
            // lets surrounding spaces through.
            return Integer.parseInt(latestVersion.trim()) > Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            // Also reached when only one side parses. For example, latest "5" and installed "5a"
            // differ, so the result is true.
            return !latestVersion.equals(version);
        }
    }

    /**
     * The subscriptions that give access to this book, comma separated, as sent with a
     * subscription validation request.
     */
    public String getSubscriptionIdentifiers() {
        // Joins in list order, e.g. ["s1", "s2"] gives "s1,s2", and an empty list gives "".
        return String.join(",", subscriptions);
    }

    /**
     * A book without permissions is open to every user; otherwise the user needs one of them.
     */
    public boolean permissionGrantedForUser(User user) {
        // Checked first, so user is never read for an open book; otherwise user must not be null.
        if (permissions.isEmpty()) {
            return true;
        }
        // Returns true on the first permission that is a key in the user's map, so the list order
        // doesn't change the result.
        for (String permission : permissions) {
            if (user.getPermissions().containsKey(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Label and value of each detail the book has, for the detail screen.
     */
    public ArrayList<Pair<String, String>> getMetadata(Context context) {
        // Entries follow a fixed order (edition, date, authors, ISBN, article number, pages,
        // size), and the screen receives them in that order. The labels are German literals, and
        // context is used only to format the size.
        ArrayList<Pair<String, String>> metadata = new ArrayList<>();
        addMetadata(metadata, "Ausgabe", edition);
        if (validFrom != null) {
            // Creates a new formatter on each call, using the device's default time zone and
            // locale.
            addMetadata(metadata, "Erscheinungsdatum", new SimpleDateFormat("dd.MM.yyyy").format(validFrom));
        }
        if (!authors.isEmpty()) {
            // The label depends on the count: one author gives "Autor", while two such as A and B
            // give "Autoren" with the value "A, B".
            addMetadata(metadata, authors.size() == 1 ? "Autor" : "Autoren", String.join(", ", authors));
        }
        addMetadata(metadata, "ISBN", isbn);
        addMetadata(metadata, "Artikelnummer", articlenumber);
        if (pageLength > 0) {
            addMetadata(metadata, "Seiten", Integer.toString(pageLength));
        }
        if (downloadSize > 0) {
            // The platform formatter picks the unit and the decimal separator from the device
            // locale.
            addMetadata(metadata, "Größe", Formatter.formatShortFileSize(context, downloadSize));
        }
        return metadata;
    }

    private static void addMetadata(List<Pair<String, String>> metadata, String label, String value) {
        // Null, empty and whitespace-only values are skipped, but a kept value is added untrimmed.
        if (value != null && !value.trim().isEmpty()) {
            metadata.add(new Pair<>(label, value));
        }
    }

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

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(final String subtitle) {
        this.subtitle = subtitle;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Pass a non-null value to keep the field's never-null rule; updateAvailable still tolerates
     * null.
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(final String latestVersion) {
        this.latestVersion = latestVersion;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(final String cover) {
        this.cover = cover;
    }

    public String getCoverSmall() {
        return coverSmall;
    }

    public void setCoverSmall(final String coverSmall) {
        this.coverSmall = coverSmall;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(final String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(final long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public void setDownloadProgress(final int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

    public void setDownloadId(final int downloadId) {
        this.downloadId = downloadId;
    }

    public int getInstallationState() {
        return installationState;
    }

    /**
     * Expects an InstallationState value, e.g. InstallationState.DOWNLOADED.getValue(), which is
     * 3.
     */
    public void setInstallationState(final int installationState) {
        this.installationState = installationState;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(final Date validFrom) {
        this.validFrom = validFrom;
    }

    public void setValidTo(final Date validTo) {
        this.validTo = validTo;
    }

    /**
     * Whole cents, e.g. 1999 for 19.99.
     */
    public long getPrice() {
        return price;
    }

    public void setPrice(final long price) {
        this.price = price;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(final boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(final boolean paid) {
        this.paid = paid;
    }

    public void setOnWishList(final boolean onWishList) {
        this.onWishList = onWishList;
    }

    public void setPageLength(final int pageLength) {
        this.pageLength = pageLength;
    }

    public void setIsbn(final String isbn) {
        this.isbn = isbn;
    }

    public void setArticlenumber(final String articlenumber) {
        this.articlenumber = articlenumber;
    }

    public void setEdition(final String edition) {
        this.edition = edition;
    }

    public String getLongtext() {
        return longtext;
    }

    public void setLongtext(final String longtext) {
        this.longtext = longtext;
    }

    /**
     * The caller must supply the format described at the field, e.g. permissions a and b as
     * "a|b|".
     */
    public void setAllPermissions(final String allPermissions) {
        this.allPermissions = allPermissions;
    }

    public int getLastPositionPdf() {
        return lastPositionPdf;
    }

    public void setLastPositionPdf(final int lastPositionPdf) {
        this.lastPositionPdf = lastPositionPdf;
    }

    public String getLastPositionEpub() {
        return lastPositionEpub;
    }

    public void setLastPositionEpub(final String lastPositionEpub) {
        this.lastPositionEpub = lastPositionEpub;
    }

    public String getLastReaderMode() {
        return lastReaderMode;
    }

    public void setLastReaderMode(final String lastReaderMode) {
        this.lastReaderMode = lastReaderMode;
    }

    public RealmList<String> getAuthors() {
        return authors;
    }

    public RealmList<String> getPreviewImages() {
        return previewImages;
    }

    public RealmList<String> getPermissions() {
        return permissions;
    }

    public RealmList<String> getSubscriptions() {
        return subscriptions;
    }

    public RealmList<BookCategory> getCategories() {
        return categories;
    }

    public RealmList<BookVolume> getVolumes() {
        return volumes;
    }

    public RealmList<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public Size getSizePages() {
        return sizePages;
    }

    public void setSizePages(final Size sizePages) {
        this.sizePages = sizePages;
    }

    /**
     * Returns the live list, not a copy; it starts empty for each loaded book.
     */
    public List<BookPage> getPages() {
        return pages;
    }

    /**
     * Returns the array itself, so changes the caller makes show here; null until set.
     */
    public String[] getPageNumbersPrint() {
        return pageNumbersPrint;
    }

    public void setPageNumbersPrint(final String[] pageNumbersPrint) {
        this.pageNumbersPrint = pageNumbersPrint;
    }

    public int getHotspotBackgroundColor() {
        return hotspotBackgroundColor;
    }

    public void setHotspotBackgroundColor(final int hotspotBackgroundColor) {
        this.hotspotBackgroundColor = hotspotBackgroundColor;
    }

    public int getHotspotFrameColor() {
        return hotspotFrameColor;
    }

    public void setHotspotFrameColor(final int hotspotFrameColor) {
        this.hotspotFrameColor = hotspotFrameColor;
    }

    public int getHotspotIconsPrimaryColor() {
        return hotspotIconsPrimaryColor;
    }

    public void setHotspotIconsPrimaryColor(final int hotspotIconsPrimaryColor) {
        this.hotspotIconsPrimaryColor = hotspotIconsPrimaryColor;
    }

    public int getHotspotIconsFillColor() {
        return hotspotIconsFillColor;
    }

    public void setHotspotIconsFillColor(final int hotspotIconsFillColor) {
        this.hotspotIconsFillColor = hotspotIconsFillColor;
    }

    public int getHotspotIconsBorderColor() {
        return hotspotIconsBorderColor;
    }

    public void setHotspotIconsBorderColor(final int hotspotIconsBorderColor) {
        this.hotspotIconsBorderColor = hotspotIconsBorderColor;
    }

    public boolean isHotspotsInitiallyVisible() {
        return hotspotsInitiallyVisible;
    }

    public void setHotspotsInitiallyVisible(final boolean hotspotsInitiallyVisible) {
        this.hotspotsInitiallyVisible = hotspotsInitiallyVisible;
    }

    public boolean isPageSplittingEnabled() {
        return pageSplittingEnabled;
    }

    public void setPageSplittingEnabled(final boolean pageSplittingEnabled) {
        this.pageSplittingEnabled = pageSplittingEnabled;
    }

    public boolean isPrintingEnabled() {
        return printingEnabled;
    }

    public void setPrintingEnabled(final boolean printingEnabled) {
        this.printingEnabled = printingEnabled;
    }

    public boolean isDownloadsEnabled() {
        return downloadsEnabled;
    }

    public void setDownloadsEnabled(final boolean downloadsEnabled) {
        this.downloadsEnabled = downloadsEnabled;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(final boolean sharingEnabled) {
        this.sharingEnabled = sharingEnabled;
    }
}
