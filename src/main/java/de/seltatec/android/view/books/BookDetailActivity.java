/*
 * Displays one book, found in Realm by the id passed in the launching intent, with its cover,
 * texts, metadata grid, preview strip and a single download/read button. A click on that button is
 * routed by the book's installation state: permission and price checks, an optional login, a
 * subscription check or the shop dialog, then a download or the reader. A Realm change listener on
 * the book refreshes the button text and the circular progress view while a download runs. When
 * the state allows it, an options menu offers deletion of the local copy, confirmed through a
 * tagged alert that is re-bound to this activity after recreation.
 */
package de.seltatec.android.view.books;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.grabner.circleprogress.CircleProgressView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.core.utils.TextUtils;
import de.seltatec.android.core.utils.format.FormatUtils;
import de.seltatec.android.core.utils.io.FileUtils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.common.AlertDialogFragment;
import de.seltatec.android.view.common.ContentSizedGridView;
import de.seltatec.android.view.common.DefaultDialogFragment;
import de.seltatec.android.view.common.recyclerview.ItemRightOffsetDecoration;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopDownloadDialogFragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * The activity also acts as the click listener of the preview strip, so a tapped preview opens the
 * preview screen at that image.
 */
public class BookDetailActivity extends BasicActivity implements BookPreviewAdapter.ClickListener {
    /**
     * Formats the book's validFrom date for the header, with the month written out in the default
     * locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");

    private View progressContainer;
    private CircleProgressView progressView;
    private ImageView coverImage;
    private TextView titleView;
    private TextView subtitleView;
    private TextView publicationDateView;
    private TextView downloadButton;
    private TextView descriptionLabel;
    private TextView descriptionView;
    private TextView infoLabel;
    private RecyclerView previewRecyclerView;
    private View descriptionSeparator;
    private View infoSeparator;
    private View previewSeparator;
    private ContentSizedGridView infoGridView;
    private TextView previewLabel;
    /**
     * Handler to hide the progress views after a short delay
     */
    private Handler handler;
    /**
     * The book of this activity
     */
    private Book book;
    private String bookId;
    /**
     * Set from the intent extra; while true, the next call to openReader passes along the
     * preferred mode and initial target and then clears this flag, so later opens start the reader
     * plainly.
     */
    private boolean openReader = false;
    /**
     * Parsed from the intent's string extra in onCreate; stays null when the extra is absent.
     */
    private ReaderContainerActivity.ReaderMode preferredReaderMode = null;
    private String initialTarget = null;
    /**
     * To detect whether we are currently downloading
     */
    private boolean wasDownloading = false;
    /**
     * Shown as a non-cancelable spinner while a subscription is validated, and dismissed in that
     * validation's callback.
     */
    protected ProgressDialog progressDialog;
    /**
     * Kept in a field so onDestroy can detach the same listener instance from the Realm book.
     */
    private RealmChangeListener changeListener;

    /**
     * The alerts are shown under these tags, so that an alert recreated with the activity gets this
     * activity's listener again in onCreate; the one it was shown with belonged to the old activity.
     */
    private static final String UPDATE_ALERT_TAG = "updateAlert";
    private static final String DELETE_ALERT_TAG = "deleteAlert";

    /**
     * Handles the "update available" alert: the positive button marks the book DOWNLOADPENDING,
     * removes its folder under the books path and downloads it again; any other button opens the
     * copy already on the device.
     */
    private final DefaultDialogFragment.DialogListener updateAlertListener = new DefaultDialogFragment.DialogListener() {
        @Override
        public void onButtonClicked(int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {

                // The state is written inside a Realm transaction, which also makes the change
                // listener refresh the button and progress views.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                    }
                });

                // delete old book directory
                final String bookFile = application.booksPath + File.separator + book.getId();
                // The old files are removed before the new download starts, so the reader never
                // mixes the two versions.
                FileUtils.deleteRecursively(new File(bookFile));

                // download new book
                downloadBook();
            }
            else {
                openReader();
            }
        }
    };

    /**
     * Only the positive button of the delete alert acts; cancelling leaves the book and its files
     * untouched.
     */
    private final DefaultDialogFragment.DialogListener deleteAlertListener = new DefaultDialogFragment.DialogListener() {
        @Override
        public void onButtonClicked(int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                removeDownloadedBook();
            }
        }
    };



    /**
     * Routes a click on the main button by installation state: not yet on the device leads to the
     * download checks, on the device opens the reader or asks about an update, and
     * DOWNLOADINPROGRESS or EXPIRED do nothing here.
     */
    private void handleDownloadClick() {

        // NONE, DOWNLOADPENDING and DELETED all count as "not on the device", so each of them
        // starts the same permission and price checks.
        if(book.getInstallationState() == Book.InstallationState.NONE.getValue() || book.getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue() || book.getInstallationState() == Book.InstallationState.DELETED.getValue()){
            // previously in any other - not downloaded, new book or deleted now available again. state
            startDownloadIfAllowed();

        }else if(book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue() || book.getInstallationState() == Book.InstallationState.INSTALLED.getValue() || book.getInstallationState() == Book.InstallationState.OPENED.getValue()){
            // Publication has been finally downloaded and can be opened
            if(!book.updateAvailable()){
                // and no update has to be done
                openReader();
            }else{
                // Non-destructive alert under UPDATE_ALERT_TAG; its listener either downloads
                // again or opens the current copy.
                showAlertDialog(getResources().getString(R.string.lvb_library_update_title), getResources().getString(R.string.lvb_library_update_body), getResources().getString(R.string.lvb_library_update_button_cancel), getResources().getString(R.string.lvb_library_update_button_ok), false, UPDATE_ALERT_TAG, updateAlertListener);
            }


        }else if(book.getInstallationState() == Book.InstallationState.EXPIRED.getValue()){
            // TODO: What has to be handeled when EXPIRED
        }else if(book.getInstallationState() == Book.InstallationState.DOWNLOADINPROGRESS.getValue()){
            // "no actions required,downloading"
    }
    }

    /**
     * Tries to unlock a book that cannot simply be downloaded. Without a network it only shows the
     * no-internet alert. A non-public book with no user logged in shows the login dialog and
     * restarts the checks after login. A logged-in user who may buy the book gets a subscription
     * check. Every other case ends in the shop dialog.
     */
    private void requestOnlineAccess(){
        if(!WebUtils.isOnline(this)){
            application.showNoInternetAlert(this);
            return;
        }

        if ((! book.isPublic()) && application.loginProvider.getCurrentUser() == null) {
            application.loginProvider.showLoginDialog(getSupportFragmentManager(), new Runnable() {
                @Override
                public void run() {
                    // The user has successfully logged in, we check again if she is allowed to access the book
                    startDownloadIfAllowed();
                }
            });
            return;

        } else if (application.loginProvider != null && application.loginProvider.getCurrentUser() != null && application.storeProvider != null && application.storeProvider.isEligibleForPurchase(book)) {
            // The dialog cannot be cancelled, so the user waits until the validation callback
            // dismisses it.
            progressDialog.setMessage("Onlinezugriff läuft...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // After validation, a book now marked paid is downloaded at once; otherwise the shop
            // dialog is shown so the user can still buy it.
            application.storeProvider.validateSubscription(application.loginProvider.getCurrentUser(), book.getId(), book.getSubscriptionIdentifiers(), this, new Runnable() {
                @Override
                public void run() {
                    // User is authorized, let's download!
                    progressDialog.dismiss();
                    if(book.isPaid()) {
                        downloadBook();
                    }else{
                        showShopDownloadDialog();
                    }
                }
            });
            return;

        }
        // No online access could be requested, so just show the shop dialog
        showShopDownloadDialog();
    }

    /**
     * Resets progress to 0 and state to DOWNLOADPENDING in one transaction before deleting the
     * files, so the Realm listener turns the button back to its download text and hides the
     * progress views. Does nothing when no book was found.
     */
    private void removeDownloadedBook() {
        if (book != null) {

            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setDownloadProgress(0);
                    book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                }
            });

            final String bookFile = application.booksPath + File.separator + book.getId();
            FileUtils.deleteRecursively(new File(bookFile));

            application.showToast("Die Publikation wurde vom Gerät entfernt", Toast.LENGTH_LONG);
        }
    }

    /**
     * Both the container and the circle are hidden, so the detail content is visible again.
     */
    private void hideProgressViews() {
        progressContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.GONE);
    }

    /**
     * Called from the Realm change listener. While the state is DOWNLOADINPROGRESS it records
     * wasDownloading and animates to the current progress. At DOWNLOADED or a later state, after a
     * download seen by this activity, it shows 100 and hides the views after one second. In every
     * other case it hides them at once.
     */
    private void updateDownloadState() {
        if(book == null){
            return;
        }
        updateDownloadButtonText();
        // The button text is refreshed before the progress branch, so it changes even when the
        // progress views stay hidden.
        if(book.getInstallationState() == Book.InstallationState.DOWNLOADINPROGRESS.getValue()){
            wasDownloading = true;
            showProgressViews();
            animateProgress();
        }else if(book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue() && wasDownloading){
            // Display 100% and remove afterwards
            progressView.setValue(100);
            // The 100% value stays visible for a second before the views are hidden.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgressViews();
                    wasDownloading = false;
                }
            }, 1000);
        }else{
            hideProgressViews();
        }
    }

    /**
     * The tag lets onCreate find this fragment again after the activity is recreated and give it
     * this activity's listener once more.
     */
    private void showAlertDialog(String title, String body, String buttonCancel, String buttonOk, boolean destructive, String tag, DefaultDialogFragment.DialogListener listener) {
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(0);
        fragment.setDialogListener(listener);
        fragment.setDialogTitle(title);
        fragment.setDialogMessage(body);
        fragment.setCancelText(buttonCancel);
        fragment.setOkText(buttonOk);
        fragment.setDestructive(destructive);
        fragment.show(getSupportFragmentManager(), tag);
    }



    /**
     * The message is built from a format string with the book title and the download size
     * formatted for display.
     */
    private void confirmDeleteBook() {


        showAlertDialog(getResources().getString(R.string.lvb_library_delete_title),
                String.format(getResources().getString(R.string.lvb_library_delete), book.getTitle(), FormatUtils.formatFileSize(book.getDownloadSize())),
                getResources().getString(R.string.cancel), getResources().getString(R.string.ok), true, DELETE_ALERT_TAG, deleteAlertListener);
    }

    /**
     * The dialog takes the book id and the subscription identifiers through its public fields
     * before it is shown.
     */
    private void showShopDownloadDialog() {
        ShopDownloadDialogFragment dialog = ShopDownloadDialogFragment.newInstance(0);
        dialog.bookId = bookId;
        dialog.downloadKey = book.getSubscriptionIdentifiers();
        dialog.show(getSupportFragmentManager(), "dialogShopDownload");
    }

    private void showProgressViews() {
        progressContainer.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);

    }

    /**
     * Starts the reader for bookId; the extra options from the launching intent go along only on
     * the first open after such a launch.
     */
    private void openReader() {

        Intent intent = new Intent(BookDetailActivity.this, ReaderContainerActivity.class);
        intent.putExtra("BOOK_ID", bookId);
        // Reset before starting the reader, so returning to this screen and tapping "read" again
        // opens the reader without those options.
        if (openReader) {
            openReader = false;
            if (preferredReaderMode != null) {
                intent.putExtra("preferredReaderMode", preferredReaderMode.toString());
            }
            if (initialTarget != null) {
                intent.putExtra("initialTarget", initialTarget);
            }
        }
        startActivity(intent);
    }

    /**
     * Animates the download progress view.
     */
    private void animateProgress() {
        // Animate progress, will animate from the last value
        progressView.setValueAnimated(book.getDownloadProgress());

    }

    /**
     * Three texts: read for DOWNLOADED, INSTALLED and OPENED, downloading for DOWNLOADINPROGRESS,
     * download for any other state.
     */
    private void updateDownloadButtonText() {
        // Update text for button catalog
        String text = "";
        if (book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue() || book.getInstallationState() == Book.InstallationState.INSTALLED.getValue() || book.getInstallationState() == Book.InstallationState.OPENED.getValue()) {
            text = getResources().getString(R.string.lvb_library_button_catalog_read);
        } else if (book.getInstallationState() == Book.InstallationState.DOWNLOADINPROGRESS.getValue()) {
            text = getResources().getString(R.string.lvb_library_button_catalog_downloading);
        } else{
            text = getResources().getString(R.string.lvb_library_button_catalog_download);
        }
        downloadButton.setText(text);
        // Rebuilds the options menu, whose delete item depends on the same state that chose the
        // text.
        invalidateOptionsMenu();
    }

    /**
     * Non-public books need a logged-in user first; after a successful login the full checks in
     * startDownloadIfAllowed run again instead of downloading at once. When online, the download
     * provider is given the book id, the current user (or null without a login provider) and this
     * activity.
     */
    public void downloadBook() {
        if ((! book.isPublic()) && application.loginProvider.getCurrentUser() == null) {
            application.loginProvider.showLoginDialog(getSupportFragmentManager(), new Runnable() {
                @Override
                public void run() {
                    // The user has successfully logged in, we check again if she is allowed to access the book
                    startDownloadIfAllowed();
                }
            });
            return;
        }

        if(!WebUtils.isOnline(this)){
            application.showNoInternetAlert(this);
        }else {
            // Start download of the book
            application.downloadProvider.startDownload(bookId, application.loginProvider != null ? application.loginProvider.getCurrentUser() : null, this);
        }
    }

    /**
     * Decides how to reach a download. A logged-in user without permission for a non-public book
     * only gets an alert. A non-public book without a logged-in user goes to requestOnlineAccess.
     * Otherwise a price of 0 or a paid book downloads, and anything else goes to
     * requestOnlineAccess. Example: a non-public book costing more than 0, not paid, with a
     * permitted logged-in user, takes the last path.
     */
    public void startDownloadIfAllowed() {
        if (! book.isPublic() && application.loginProvider != null && application.loginProvider.getCurrentUser() != null && !book.permissionGrantedForUser(application.loginProvider.getCurrentUser())) {
            // The user does not have the permission to download this book
            application.showAlert(this, "Sie haben nicht die erforderlichen Rechte, um auf dieses Objekt zuzugreifen!");
            return;
        }


        // Reached only when the permission check above passed or did not apply, so a logged-in
        // user here is allowed to access the book.
        if ((! book.isPublic() && (application.loginProvider == null || application.loginProvider.getCurrentUser() == null))) {
            // Try to gain access by buying a subscription
            requestOnlineAccess();
        } else {
            // Check if book is free or if user has bought the corresponding subscription
            if ((book.getPrice() == 0) || book.isPaid()) {
                // Free or already paid books need no store check.
                downloadBook();
            } else {
                requestOnlineAccess();
            }
        }
    }

    /**
     * position is the index into the preview image list, handed on so the preview screen opens at
     * the tapped image.
     */
    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(this, BookPreviewActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("initialImageIndex", position);
        startActivity(intent);
    }

    /**
     * Expects the intent's bookId to match a stored Book, because the book is used right after the
     * query without a null check. Views are filled once here; only download state and button text
     * change later, through the Realm listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_detail);


        Intent intent = getIntent();
        bookId = intent.getStringExtra("bookId");
        openReader = intent.getBooleanExtra("openReader", false);
        // ReaderMode.valueOf throws IllegalArgumentException when the extra does not match a
        // constant name exactly.
        preferredReaderMode = intent.getStringExtra("preferredReaderMode") != null ? ReaderContainerActivity.ReaderMode.valueOf(intent.getStringExtra("preferredReaderMode")) : null;
        initialTarget = intent.getStringExtra("initialTarget");


        // The managed Realm object is kept, so its fields always show the current stored values
        // and change listeners can be attached to it.
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        // Created on the main thread, so the delayed hide after a finished download runs on the UI
        // thread.
        handler = new Handler();


        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // An empty title leaves only the up button in the toolbar.
        getSupportActionBar().setTitle("");

        // Init views
        coverImage = (ImageView)findViewById(R.id.imageview_book_detail_cover);
        titleView = (TextView)findViewById(R.id.textview_book_detail_title);
        subtitleView = (TextView)findViewById(R.id.textview_book_detail_subtitle);
        publicationDateView = (TextView)findViewById(R.id.textview_book_detail_publication_date);
        downloadButton = (TextView)findViewById(R.id.textview_book_detail_download);
        descriptionSeparator = findViewById(R.id.view_book_detail_description_separator);
        descriptionLabel = (TextView)findViewById(R.id.textview_book_detail_description_label);
        descriptionView = (TextView)findViewById(R.id.textview_book_detail_description);
        infoSeparator = findViewById(R.id.view_book_detail_info_separator);
        infoLabel = (TextView)findViewById(R.id.textview_book_detail_info_label);
        previewSeparator = findViewById(R.id.view_book_detail_preview_separator);
        previewLabel = (TextView)findViewById(R.id.textview_book_detail_preview_label);
        previewRecyclerView = (RecyclerView)findViewById(R.id.recyclerview_book_detail_preview);

        // Fill views with content
        titleView.setText(book.getTitle());

        if (StringUtils.isNotBlank(book.getSubtitle())) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(book.getSubtitle());
        }
        else {
            subtitleView.setVisibility(View.GONE);
        }
        publicationDateView.setText(dateFormat.format(book.getValidFrom()));
        descriptionLabel.setText(getResources().getString(R.string.lvb_common_description));
        infoLabel.setText(getResources().getString(R.string.lvb_common_info));
        previewLabel.setText(getResources().getString(R.string.lvb_common_preview));

        // Load cover with a listener to size the cover view to the loaded image
        GlideApp.withFragmentActivity(this).asBitmap().load(book.getCover()).dontAnimate().listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                // Cover height is the scaled image height, but at most cover width * 1.5
                int width = coverImage.getWidth();
                // The cover keeps the image aspect ratio, but its height is capped at 1.5 times
                // the view width. Example: width 300 and a 600x1200 bitmap give 300*1200/600 =
                // 600, capped to 450; a 600x900 bitmap gives 450 and is not cut.
                int height = Math.min((int)Math.round(1.5 * width), (int)Math.ceil(width * resource.getHeight() / resource.getWidth()));
                // The width is recomputed from the capped height to keep the ratio: 450*600/1200 =
                // 225 in the first example above, 300 in the second.
                int newWidth = height * resource.getWidth() / resource.getHeight();
                ViewGroup.LayoutParams params = coverImage.getLayoutParams();
                params.width = newWidth;
                params.height = height;
                coverImage.requestLayout();

                // Returning false lets Glide still put the bitmap into the ImageView after the
                // resize.
                return false;
            }
        }).into(coverImage);


        progressContainer = findViewById(R.id.view_progreess_book_detail);
        progressView = (CircleProgressView) findViewById(R.id.circleview_book_detail);
        // The fill color is set before the view is first shown.
        progressView.setFillCircleColor(Color.WHITE);

        progressDialog = new ProgressDialog(this);

        // A blank long text hides the description label, text and separator together, so no empty
        // section remains.
        if (StringUtils.isBlank(book.getLongtext())) {
            descriptionLabel.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            descriptionSeparator.setVisibility(View.GONE);
        } else {
            SpannableStringBuilder res = TextUtils.createBulletList(book.getLongtext(), getColor(R.color.colorTextPrimaryLight));
            descriptionView.setText(res);
        }

        infoGridView = (ContentSizedGridView) findViewById(R.id.gridview_book_detail_info);
        BookMetadataAdapter adapter = new BookMetadataAdapter(this, book.getMetadata(this));
        infoGridView.setAdapter(adapter);

        // The device_size resource decides the layout variant; on anything but XLARGE the grid
        // rows are packed tighter and labels get a trailing colon.
        if(! getResources().getString(R.string.device_size).equals("XLARGE")) {
            infoGridView.setVerticalSpacing(2);
        }

        // With no preview images the whole preview section, label and separator included, is
        // hidden and no adapter is created.
        if (book.getPreviewImages().size() == 0) {
            previewLabel.setVisibility(View.GONE);
            previewRecyclerView.setVisibility(View.GONE);
            previewSeparator.setVisibility(View.GONE);
        } else {
            previewRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            RecyclerView.ItemDecoration itemDecoration = new ItemRightOffsetDecoration(this, R.dimen.default_margin_content);
            previewRecyclerView.addItemDecoration(itemDecoration);
            // The adapter receives the preview images as a String array copied from the book's
            // list.
            BookPreviewAdapter previewAdapter = new BookPreviewAdapter(book.getPreviewImages().toArray(new String[book.getPreviewImages().size()]));
            previewAdapter.setClickListener(this);
            previewRecyclerView.setAdapter(previewAdapter);
        }


        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleDownloadClick();
            }
        });

        // Sets the initial text now, because the Realm listener fires only on later changes.
        updateDownloadButtonText();

        changeListener = new RealmChangeListener() {
            @Override
            public void onChange(Object o) {
                updateDownloadState();
            }
        };
        // From here on, every change to this book in Realm runs updateDownloadState until
        // onDestroy removes the listener.
        book.addChangeListener(changeListener);

        // An alert recreated with the activity reports its clicks to this activity again.
        AlertDialogFragment updateAlert = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(UPDATE_ALERT_TAG);
        if (updateAlert != null) {
            updateAlert.setDialogListener(updateAlertListener);
        }
        AlertDialogFragment deleteAlert = (AlertDialogFragment) getSupportFragmentManager().findFragmentByTag(DELETE_ALERT_TAG);
        if (deleteAlert != null) {
            deleteAlert.setDialogListener(deleteAlertListener);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu, with its delete item, is only inflated for states from DOWNLOADED upward;
        // other states show no menu items.
        if (book != null && book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue()) {
            getMenuInflater().inflate(R.menu.menu_book_detail, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removing the listener keeps Realm from calling back into a destroyed activity and its
        // views.
        if (book != null && changeListener != null) {
            book.removeChangeListener(changeListener);
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.menu_item_book_detail_delete) {
            confirmDeleteBook();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs the screen view each time the activity resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        application.statisticsProvider.logScreenView("Ausgabendetailseite", null);
        // When launched to open the reader, the extras are removed from the intent first, so a
        // recreated activity does not open it a second time.
        if (openReader) {
            getIntent().putExtra("openReader", false);
            getIntent().removeExtra("preferredReaderMode");
            getIntent().removeExtra("initialTarget");
            // Only states from DOWNLOADED up to but not including EXPIRED open the reader, through
            // the normal click path, so an available update is still offered first.
            if (book.getInstallationState() >= Book.InstallationState.DOWNLOADED.getValue() && book.getInstallationState() < Book.InstallationState.EXPIRED.getValue()) {
                handleDownloadClick();
            }
        }
    }

    /**
     * Fills the info grid from the book's label/value pairs; all rows are disabled, so the grid
     * shows data only.
     */
    private class BookMetadataAdapter extends BaseAdapter {
        private final Context context;
        private ArrayList<Pair<String, String>> metadata;

        public BookMetadataAdapter(Context context, ArrayList<Pair<String, String>> metadata) {
            this.context = context;
            this.metadata = metadata;
        }

        @Override
        public int getCount() {
            return metadata.size();
        }

        @Override
        public Object getItem(int position) {
            return metadata.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Pair<String, String> item = metadata.get(position);

            // A recycled row view is reused, and only its two texts are replaced.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.book_metadata_list_item, null);
            }

            final TextView label = (TextView)convertView.findViewById(R.id.textview_book_metadata_label);
            final TextView value = (TextView)convertView.findViewById(R.id.textview_book_metadata_value);

            String labelString = item.first;
            String valueString = item.second;


            // Uses the same device_size check as onCreate, so the colon matches the tighter grid
            // spacing.
            if(! getResources().getString(R.string.device_size).equals("XLARGE")) {
                labelString = labelString + ":";
            }

            label.setText(labelString);
            value.setText(valueString);

            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Returning false for every position makes no row selectable or clickable.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
