/*
 * Opens a stored book, identified by its id, in either a PDF or an EPUB reader and supplies the
 * screen chrome around it. The onCreate method first loads the Book from Realm. If the book is not
 * yet unpacked, it either moves a downloaded EPUB into the book directory or extracts a ZIP
 * archive on a background UnzipTask, and both paths then mark the book opened. Next,
 * setupReaderModes checks which reader files exist and picks a mode, and setupViewer shows the
 * matching fragment under one shared tag. The current fragment also acts as MenuDatasource for the
 * slide-in side menu. In PDF mode a seek bar with thumbnail previews drives page jumps, and public
 * methods such as updatePageProgress and updateBookmarks push page state into the header, footer
 * and bookmark buttons.
 */
package de.seltatec.android.view.reader;

import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.transition.TransitionSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.github.rubensousa.previewseekbar.PreviewSeekBar;
import com.github.rubensousa.previewseekbar.PreviewBar;
import com.github.rubensousa.previewseekbar.PreviewLoader;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.utils.graphics.StateDrawableBuilder;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.view.reader.epubreader.EpubReaderFragment;
import de.seltatec.android.view.reader.pdfreader.PdfReaderFragment;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.larvalabs.svgandroid.SVGBuilder;

import io.realm.Realm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Registers itself as the seek bar's scrub listener and preview loader, so scrub-stop events and
 * thumbnail requests for the PDF reader are handled here.
 */
public class ReaderContainerActivity extends FragmentActivity implements PreviewBar.OnScrubListener, PreviewLoader {


	//
	//	static fields
	//

	private static final int SUBMENU_ICON_COLOR = Color.parseColor("#556A77");

	//
	//	fields
	//

	private Realm realm;
	/**
	 * Key of the Book row in Realm and the name of its folder under the application's books path;
	 * after recreation it is restored from the saved state bundle.
	 */
	private String bookId;
	/**
	 * Managed Realm object read from the realm opened in onCreate, so it is only usable until
	 * onDestroy closes that realm.
	 */
	private Book book;
	public enum ReaderMode { PDF, EPUB;}
	/**
	 * The PDF default is only provisional: setupReaderModes overwrites it before any viewer is
	 * shown, and setReaderMode changes it on a mode switch.
	 */
	private ReaderMode readerMode = ReaderMode.PDF;
	/**
	 * Mode requested through the intent; it is reset to null once setupReaderModes has honoured
	 * it, and it is never set after a recreation.
	 */
	private ReaderMode preferredReaderMode = null;
	/**
	 * Target handed to the first reader fragment; it stays null after a recreation, so a restored
	 * reader is not sent back to the intent's target.
	 */
	private String initialTarget = null;
	/**
	 * The two switch-button icons are only created when both reader modes are available.
	 */
	private IconDrawable pdfIcon;
	private IconDrawable epubIcon;

	private String bookDirectory;
	/**
	 * Reader fragment now on screen; it also supplies the submenu items and panels, and it is null
	 * until the first setupViewer call.
	 */
	private Fragment currentFragment;
	/**
	 * Filled by setupReaderModes in the order PDF, then EPUB, so when both exist and nothing else
	 * decides, get(0) picks PDF.
	 */
	public List<ReaderMode> availableReaderModes = new ArrayList<ReaderMode>();
	/**
	 * Built lazily the first time the menu opens, and emptied by clearSubmenu whenever a new
	 * reader fragment is shown.
	 */
	private List<SubmenuItem> submenuItems = new ArrayList<SubmenuItem>();
	/**
	 * Zero-based index of the selected submenu item, or -1 when none is selected;
	 * selectSubmenuItem itself takes a one-based index.
	 */
	private int selectedSubmenuIndex = -1;

	// UI elements
	private FrameLayout contentLayout;
	private View progressLayout;
	private TextView progressText;
	private ProgressBar progressBar;
 	/**
 	 * Thumbnail panel attached to the seek bar in PDF mode and hidden in EPUB mode.
 	 */
 	private FrameLayout progressPreviewLayout;
 	private PreviewSeekBar seekBar;
	private ImageView progressPreviewImage;
	private TextView progressPreviewText;
	private TextView pageNumbers;
	private ImageButton bookmarkLeftButton;
	private ImageButton bookmarkRightButton;
	private View headerView;
	/**
	 * Holds the active submenu panel fragment, which is tagged "submenu" plus its one-based index.
	 */
	private FrameLayout submenuContainer;
	/**
	 * Holds the page numbers and the seek bar; it is shown only while the reader is in PDF mode.
	 */
	private View footerView;
	private ImageButton menuButton;
	private ImageButton menuCloseButton;
	private ImageButton switchModeButton;
	private ViewGroup rootLayout;
	private View menuView;
	private TextView menuTitle;
	private LinearLayout menuIcons;
	/**
	 * Its visibility is how toggleMenu decides whether the menu is open; tapping it closes the
	 * menu.
	 */
	private View menuOverlay;

	/**
	 * Reads the book id and launch options, wires up all chrome views, then either starts
	 * unpacking the book or, if it is already unpacked, goes straight to picking a mode and
	 * showing the viewer.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		emptyHook();



		// This realm is closed in onDestroy; the book and markBookOpened both depend on it.
		realm = Realm.getDefaultInstance();

		// On recreation only the id comes back; the preferred mode and the initial target are
		// cleared, so setupReaderModes falls back to the book's last mode.
		if (savedInstanceState != null) {
			bookId = savedInstanceState.getString("BOOK_ID");

			preferredReaderMode = null;
			initialTarget = null;
		} else {
			// The extra must be an exact enum constant name, for example "EPUB" becomes
			// ReaderMode.EPUB; a missing extra leaves the preference null.
			preferredReaderMode = ((getIntent().getExtras().getString("preferredReaderMode") != null) ? ReaderMode.valueOf(getIntent().getExtras().getString("preferredReaderMode")) : null);
			initialTarget = getIntent().getExtras().getString("initialTarget", null);
			bookId = getIntent().getExtras().getString("BOOK_ID", null);
		}

		book = realm.where(Book.class).equalTo("id", bookId).findFirst();

		// The layout must be inflated before any of the findViewById calls below.
		setContentView(R.layout.reader_container);

		pageNumbers = (TextView)findViewById(R.id.textview_reader_container_pagenumbers);
		pageNumbers.setText("");

		seekBar = (PreviewSeekBar)findViewById(R.id.seekbar_reader_container_progress);
		// The seek bar stays hidden until a reader reports its pages through updatePageProgress.
		seekBar.setVisibility(View.INVISIBLE);

		progressPreviewLayout = (FrameLayout)findViewById(R.id.layout_reader_container_progress_preview);
		progressPreviewImage = (ImageView)findViewById(R.id.imageview_reader_container_progress_preview);
		progressPreviewText = (TextView)findViewById(R.id.textview_reader_container_progress_preview);

		rootLayout = (ViewGroup)findViewById(R.id.layout_reader_container);

		menuView = findViewById(R.id.layout_reader_container_menu);
		// On devices whose size resource is "SMALL", the menu panel is stretched to fill the whole
		// screen.
		if (getResources().getString(R.string.device_size).equals("SMALL")) {
			menuView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		submenuContainer = (FrameLayout)findViewById(R.id.layout_reader_container_menu_embed);
		menuTitle = (TextView)findViewById(R.id.textview_reader_container_menu_title);
		menuIcons = (LinearLayout)findViewById(R.id.layout_reader_container_menu_icons);
		menuOverlay = findViewById(R.id.layout_reader_container_menu_overlay);
		menuOverlay.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { toggleMenu(); }
		});

		bookmarkLeftButton = (ImageButton)findViewById(R.id.image_button_reader_container_bookmark_left);
		bookmarkRightButton = (ImageButton)findViewById(R.id.image_button_reader_container_bookmark_right);
		// Both bookmark buttons use the same pair of icons, but each gets its own
		// StateListDrawable, because a drawable instance tracks the state of the single view it is
		// drawn in.
		IconDrawable bookmarkInactiveIcon = new IconDrawable(this, R.drawable.icon_bookmark_inactive, getResources().getColor(R.color.colorPrimary), null, null, 1);
		IconDrawable bookmarkActiveIcon = new IconDrawable(this, R.drawable.icon_bookmark_active, getResources().getColor(R.color.colorPrimary), null, null, 1);
		StateListDrawable bookmarkStateIcon = new StateDrawableBuilder()
			.setNormalDrawable(bookmarkInactiveIcon)
			.setSelectedDrawable(bookmarkActiveIcon)
			.setPressedDrawable(bookmarkActiveIcon)
			.setDisabledDrawable(bookmarkInactiveIcon)
			.build();
		StateListDrawable bookmarkRightStateIcon = new StateDrawableBuilder()
			.setNormalDrawable(bookmarkInactiveIcon)
			.setSelectedDrawable(bookmarkActiveIcon)
			.setPressedDrawable(bookmarkActiveIcon)
			.setDisabledDrawable(bookmarkInactiveIcon)
			.build();
		bookmarkLeftButton.setImageDrawable(bookmarkStateIcon);
		bookmarkRightButton.setImageDrawable(bookmarkRightStateIcon);
		// Both bookmark buttons start unselected and hidden; updateBookmarks makes them visible
		// once the reader knows the page state.
		bookmarkLeftButton.setSelected(false);
		bookmarkRightButton.setSelected(false);
		bookmarkLeftButton.setVisibility(View.INVISIBLE);
		bookmarkRightButton.setVisibility(View.INVISIBLE);
		bookmarkLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { updateBookmarkLeftState(); }
		});
		bookmarkRightButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { updateBookmarkRightState(); }
		});

		SeltatecAndroidApplication app = ((SeltatecAndroidApplication)getApplication());
		// Every unpacked file of the book lives under booksPath/<bookId>, for example
		// booksPath/42/epub.epub.
		bookDirectory = app.booksPath + File.separator + bookId;

		headerView = findViewById(R.id.layout_reader_container_header);

		TextView textviewTitle = (TextView) findViewById(R.id.textview_main_title);
		// Small devices leave the title empty; larger ones show the book title.
		if (getResources().getString(R.string.device_size).equals("SMALL")) {
			textviewTitle.setText("");
		} else {
			textviewTitle.setText(book.getTitle());
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.image_button_reader_container_back);
		try {
			// Loads the back arrow from an SVG asset, swapping one of its colours for the primary
			// colour; if the asset cannot be read, the button keeps its default image.
			backButton.setImageDrawable(new SVGBuilder().readFromAsset(getAssets(), "icon_arrow_back.svg").setColorSwap(0xff222221, getResources().getColor(R.color.colorPrimary)).build().getDrawable());
		} catch(IOException e){}
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) { finish(); }
		});

		footerView = findViewById(R.id.layout_reader_container_footer);

		menuButton = (ImageButton)findViewById(R.id.image_button_reader_container_menu);
		IconDrawable menuIcon = new IconDrawable(this, R.drawable.icon_menu, getResources().getColor(R.color.colorPrimary), null, null, 3);
		menuButton.setImageDrawable(menuIcon);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { toggleMenu(); }
		});

		IconDrawable menuCloseIcon = new IconDrawable(this, R.drawable.icon_menu_close, getResources().getColor(R.color.colorPrimary), null, null, 1);
		menuCloseButton = (ImageButton)findViewById(R.id.image_button_reader_container_menu_close);
		menuCloseButton.setImageDrawable(menuCloseIcon);
		menuCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) { toggleMenu(); }
		});

		contentLayout = (FrameLayout)findViewById(R.id.layout_reader_container_content);

		progressLayout = findViewById(R.id.layout_reader_progress);
		progressText = (TextView)findViewById(R.id.textview_reader_progress);
		progressBar = (ProgressBar)findViewById(R.id.progressbar_reader_progress);

		// Unpacks the book when its state is still DOWNLOADED or when its folder is missing, for
		// example after the folder was deleted even though the book was already marked opened.
		if (book.getInstallationState() == Book.InstallationState.DOWNLOADED.getValue() || !new File(bookDirectory).exists()) {
			// book still needs to be unpacked

			// check whether book is ZIP or EPUB
			String fileType = StringUtils.substringAfterLast(book.getDownloadUrl(), ".").toUpperCase();
			// The uppercased extension of the download URL chooses the path, for example
			// "....epub" gives "EPUB"; a URL without a dot yields an empty string and is handled
			// as a ZIP archive.
			if (fileType.equals("EPUB")) {

				// The download sits at booksPath/<id>.<extension>, and the extension is taken from
				// the last path segment of the URL.
				String downloadFilePath = getDownloadFilePath(book);
				// The EPUB is moved to "epub.epub", the name setupReaderModes and the EPUB reader look for.
				String epubPath = bookDirectory + File.separator + "epub.epub";

				// move to (new) epub path
				moveDownloadedEpub(downloadFilePath, bookDirectory, epubPath);

			} else {

				// The ZIP archive is expected at booksPath/<bookId>.zip and is extracted into the
				// book folder; the path is passed with a trailing separator.
				String zipPath = app.booksPath + File.separator + bookId + ".zip";
				new UnzipTask(zipPath, bookDirectory + File.separator).execute();

			}

		} else { // book is already unpacked
			// Mode detection must come first, because setupViewer dispatches on the readerMode
			// chosen there.
			setupReaderModes();
			setupViewer(initialTarget, null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		// Only the book id is saved; fragment state is restored by the fragment manager, which is
		// why the show methods look up an existing "readerfragment".
		outState.putString("BOOK_ID", bookId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			emptyHook();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		emptyHook();
	}

	private void emptyHook() {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closing the realm invalidates the book; a still-running UnzipTask checks isDestroyed
		// before touching it.
		realm.close();
	}

	private String getDownloadFilePath(Book book) {
		// For example, a last path segment "Issue.EPUB" is lowercased to "issue.epub", giving the
		// extension "epub" and the path booksPath/<id>.epub; query strings are ignored because
		// only the path segment is used.
		String fileType = StringUtils.substringAfterLast(Uri.parse(book.getDownloadUrl()).getLastPathSegment().toLowerCase(), ".");
		return ((SeltatecAndroidApplication) getApplication()).booksPath + File.separator + book.getId() + "." + fileType;
	}

	/**
	 * Contract that showReaderFragment requires through its generic bound; getSubmenuFragment
	 * receives the zero-based index of the item in getSubmenuItems.
	 */
	public interface MenuDatasource {

		// items shown in the submenu
		List<SubmenuItem> getSubmenuItems();

		// fragment for the submenu item at the given index
		Fragment getSubmenuFragment(int index);
	}

	/**
	 * One side-menu entry: its title, shown uppercased as the menu title while the entry is
	 * selected, and its icon resource, which buildSubmenu tints for the normal and selected
	 * states.
	 */
	public static class SubmenuItem {

		//
		//	fields
		//

		private String title;
		private int iconResId;
		private boolean enabled;


		//
		//  init/dealloc
		//

		public SubmenuItem(String title, int iconResId, boolean enabled) {
			this.title = title;
			this.iconResId = iconResId;
			this.enabled = enabled;
		}


		//
		//  getters & setters
		//

		public int getIconResId() { return this.iconResId; }

		public String getTitle() { return this.title; }
	}

	private void hideHeader() {
		setHeaderVisible(false);
	}

	public void hideMenu() {
		setMenuVisible(false);
	}

	/**
	 * Judges the current state by the footer's visibility rather than the header's.
	 */
	public void toggleHeader() {
		if (footerView.getVisibility() == View.VISIBLE) {
			hideHeader();
		} else {
			showHeader();
		}
	}

	/**
	 * A null argument hides that button, and TRUE or FALSE shows it selected or unselected; for
	 * example (true, null) shows the left button as bookmarked and hides the right one.
	 */
	public void updateBookmarks(Boolean bookmarkLeft, Boolean bookmarkRight) {
		if (bookmarkLeft != null) {
			bookmarkLeftButton.setVisibility(View.VISIBLE);
			bookmarkLeftButton.setSelected(bookmarkLeft.booleanValue());
		} else {
			bookmarkLeftButton.setVisibility(View.INVISIBLE);
		}

		if (bookmarkRight != null) {
			bookmarkRightButton.setVisibility(View.VISIBLE);
			bookmarkRightButton.setSelected(bookmarkRight.booleanValue());
		} else {
			bookmarkRightButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise the field must be set before setupViewer,
	 * because setupViewer chooses the reader from it, and the menu is closed first since its items
	 * belong to the old fragment.
	 */
	public void setReaderMode(ReaderMode readerMode, String initialTarget, String initialChapter) {
		if (readerMode != this.readerMode) {
			this.readerMode = readerMode;

			hideMenu();
			setupViewer(initialTarget, initialChapter);
		}
	}

	/**
	 * currentPagePosition is zero-based; onScrubStop and loadPreview add 1 to it, so for example
	 * position 4 of 20 pages stands for page 5.
	 */
	public void updatePageProgress(String pageNumbersText, int currentPagePosition, int pageCount) {
		pageNumbers.setVisibility(View.VISIBLE);
		seekBar.setVisibility(View.VISIBLE);

		pageNumbers.setText(pageNumbersText);
		seekBar.setProgress(currentPagePosition);
		seekBar.setMax(pageCount);
	}

	//
	//	PreviewLoader
	//

	@Override
	public void loadPreview(long currentPagePosition, long max) {
		// Only the PDF reader offers page thumbnails, so the preview is left unchanged in any
		// other mode.
		if (!(currentFragment instanceof PdfReaderFragment)) { return; }

		PdfReaderFragment pdfReaderFragment = (PdfReaderFragment)currentFragment;

		// Seek bar positions are zero-based while thumbnail pages are one-based, so position 0
		// loads the thumbnail of page 1.
		String imagePath = pdfReaderFragment.getThumbnailPath(currentPagePosition + 1);
		// A signature built from the current time gives every request a new cache key, so Glide
		// does not reuse an earlier bitmap for the same path.
		GlideApp.withFragmentActivity(this)
				.asBitmap()
				.load(imagePath)
				.dontAnimate()
				.signature(new ObjectKey(new Date().getTime()))
				.listener(new RequestListener<android.graphics.Bitmap>() {
					@Override
					public boolean onResourceReady(android.graphics.Bitmap resource, Object model, Target<android.graphics.Bitmap> target, DataSource dataSource, boolean isFirstResource) {

						// Keeps the thumbnail's aspect ratio at the view's width: a 600x800 bitmap
						// in a 150 px wide view gets 800*150/600 = 200 px height, using integer
						// division.
						int imageWidth = progressPreviewImage.getWidth();
						int imageHeight = (resource.getHeight() * progressPreviewImage.getWidth()) / resource.getWidth();

						ViewGroup.LayoutParams imageLayoutParams = progressPreviewImage.getLayoutParams();
						imageLayoutParams.width = imageWidth;
						imageLayoutParams.height = imageHeight;
						progressPreviewImage.requestLayout();

						// The panel is 25 dp taller than the image to leave room for the page
						// label below it.
						progressPreviewLayout.getLayoutParams().height = imageHeight + ImageUtils.dpToPx(getApplicationContext(), 25);
						progressPreviewLayout.requestLayout();

						// Returning false lets Glide still put the bitmap into the image view
						// after the sizes are set.
						return false;
					}

					@Override
					public boolean onLoadFailed(GlideException e, Object model, Target<android.graphics.Bitmap> target, boolean isFirstResource) {
						// Returning false leaves the failure to Glide's default handling.
						return false;
					}
				})
				.into(progressPreviewImage);

		// The label uses the same one-based page number as the thumbnail.
		progressPreviewText.setText(String.format(getResources().getString(R.string.lvb_reader_toc_page), Long.toString(currentPagePosition + 1)));
	}

	//
	//	PreviewBar.OnScrubListener
	//

	@Override public void onScrubStop(PreviewBar seekBar) {
		// Jumps the PDF reader to the page under the thumb, converting the zero-based progress to
		// a one-based page number.
		if (readerMode == ReaderMode.PDF) {
			((PdfReaderFragment)currentFragment).showPage(this.seekBar.getProgress() + 1);
		}
	}

	/**
	 * No action is needed when scrubbing starts or moves; the preview is driven by loadPreview.
	 */
	@Override
	public void onScrubStart(PreviewBar seekBar) {
	}

	@Override
	public void onScrubMove(PreviewBar seekBar, int progress, boolean fromUser) {
	}

	private void toggleMenu() {
		// The overlay is VISIBLE only while the menu is open, because setMenuVisible sets it to
		// INVISIBLE on close.
		if (menuOverlay.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private void showMenu() {
		// The items are built on the first open after each reader change, and the first entry is
		// selected using the one-based index 1.
		if (submenuItems.size() == 0) {
			buildSubmenu();
			selectSubmenuItem(1);
		}
		setMenuVisible(true);
	}

	private void showHeader() {
		setHeaderVisible(true);
	}

	private void updateBookmarkLeftState() {
		// The fragment toggles the bookmark and returns the new state, which the button then
		// mirrors; nothing happens in EPUB mode.
		if (currentFragment instanceof PdfReaderFragment) {
			PdfReaderFragment pdfReaderFragment = (PdfReaderFragment) currentFragment;
			boolean bookmarked = pdfReaderFragment.toggleLeftPageBookmark();
			bookmarkLeftButton.setSelected(bookmarked);
		}
	}

	private void updateBookmarkRightState() {
		if (currentFragment instanceof PdfReaderFragment) {
			PdfReaderFragment pdfReaderFragment = (PdfReaderFragment) currentFragment;
			boolean bookmarked = pdfReaderFragment.toggleRightPageBookmark();
			bookmarkRightButton.setSelected(bookmarked);
		}
	}

	private void switchReaderMode() {
		// Nothing to switch from before a reader has been shown.
		if (currentFragment == null) { return; }

		if (currentFragment instanceof EpubReaderFragment) {
			EpubReaderFragment epubReaderFragment = (EpubReaderFragment)currentFragment;

			String currentChapter = epubReaderFragment.getCurrentChapterId();
			String currentChapterTitle = epubReaderFragment.getCurrentChapterTitle();

			// For EPUB to PDF the chapter's href becomes the PDF reader's initial target (matched
			// against the articles' epub locations) and its title the initial chapter.
			setReaderMode(ReaderMode.PDF, currentChapter, currentChapterTitle);

		} else { // PdfReaderFragment
			PdfReaderFragment pdfReaderFragment = (PdfReaderFragment)currentFragment;

			// Going from PDF to EPUB prefers the EPUB location of the first article on the page,
			// then the current chapter title, and otherwise opens the EPUB at its default
			// position.
			HotspotArticle article = pdfReaderFragment.getFirstArticle();
			if (article != null) {
				setReaderMode(ReaderMode.EPUB, article.getEpubLocation(), null);
			} else {
				String chapterTitle = pdfReaderFragment.getCurrentChapterTitle();
				if (chapterTitle != null) {
					setReaderMode(ReaderMode.EPUB, null, chapterTitle);
				} else {
					setReaderMode(ReaderMode.EPUB, null, null);
				}
			}
		}
	}

	/**
	 * Any mode other than PDF is shown with the EPUB reader.
	 */
	private void setupViewer(String initialTarget, String initialChapter) {

		Log.i("SELTATEC", "------> setting up viewer with readerMode: " + readerMode + " and initialTarget: " + initialTarget + " and initialChapter: " + initialChapter + " availableReaderModes: " + StringUtils.join(availableReaderModes, ", "));

		if (readerMode == ReaderMode.PDF) {
			showPdfReader(initialTarget, initialChapter);
		} else {
			showEpubReader(initialTarget, initialChapter);
		}
	}

	/**
	 * Detects the modes from files on disk: PDF if downloads/seite_1.pdf exists, EPUB if epub.epub
	 * exists. It then picks the preferred mode if available, else the book's last stored mode if
	 * available, else the first available. For example, with both files present, no preference and
	 * a last mode of "EPUB", the result is EPUB.
	 */
	private void setupReaderModes() {

		String pdfFilePath = bookDirectory + File.separator + "downloads" + File.separator + "seite_1.pdf";
		if (new File(pdfFilePath).exists()) {
			availableReaderModes.add(ReaderMode.PDF);
		}

		String epubFilePath = bookDirectory + File.separator + "epub.epub";
		if (new File(epubFilePath).exists()) {
			availableReaderModes.add(ReaderMode.EPUB);
		}

		String lastReaderModeStr = book.getLastReaderMode();

		if (preferredReaderMode != null && availableReaderModes.contains(preferredReaderMode)) {
			readerMode = preferredReaderMode;
			preferredReaderMode = null;
		} else {
			readerMode = lastReaderModeStr != null && availableReaderModes.contains(ReaderMode.valueOf(lastReaderModeStr)) ? ReaderMode.valueOf(lastReaderModeStr) : availableReaderModes.get(0);
		}

		// switch mode button
		if (availableReaderModes.size() > 1) {
			IconDrawable separatorIcon = new IconDrawable(this, R.drawable.icon_separator, getResources().getColor(R.color.colorPrimary), null, null, 1);
			ImageButton imageButtonSeparator = (ImageButton)findViewById(R.id.image_button_reader_container_separator);
			imageButtonSeparator.setImageDrawable(separatorIcon);
			imageButtonSeparator.setVisibility(View.VISIBLE);

			epubIcon = new IconDrawable(this, R.drawable.icon_epub, getResources().getColor(R.color.colorPrimary), null, null, 4);
			pdfIcon = new IconDrawable(this, R.drawable.icon_pdf, getResources().getColor(R.color.colorPrimary), null, null, 8);
			switchModeButton = (ImageButton)findViewById(R.id.image_button_reader_container_switch_mode);
			switchModeButton.setImageDrawable(readerMode == ReaderMode.PDF ? epubIcon : pdfIcon);
			switchModeButton.setVisibility(View.VISIBLE);
			switchModeButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) { switchReaderMode(); }
			});
		}
	}

	private void moveDownloadedEpub(String from, String toDirectory, String epubPath) {
		File bookDirectory = new File(toDirectory);
		// mkdir creates only the last folder level, so the books path itself must already exist.
		if (!bookDirectory.exists()) { bookDirectory.mkdir(); }

		// Any earlier epub.epub is deleted first, so the downloaded file can be renamed onto that
		// path.
		if (new File(epubPath).exists()) {
			new File(epubPath).delete();
		}

		new File(from).renameTo(new File(epubPath));

		// The book is marked opened before the reader is shown, so the next onCreate skips this
		// step; the viewer then opens with neither target nor chapter.
		markBookOpened();
		setupReaderModes();

		setupViewer(null, null);
	}

	private <T extends Fragment & MenuDatasource> void showReaderFragment(T fragment, String tag) {
		// Submenu items belong to the outgoing fragment, so they are cleared before the new
		// fragment is recorded.
		clearSubmenu();
		this.currentFragment = fragment;

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Both readers share the tag "readerfragment". The first reader is added without
		// animation, while a later one, such as after a mode switch, replaces the old one with a
		// slide.
		boolean fragmentExists = fragmentManager.findFragmentByTag(tag) != null;

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (!fragmentExists) {
			transaction.add(contentLayout.getId(), currentFragment, tag);
		} else {
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.replace(contentLayout.getId(), currentFragment, tag);
		}
		transaction.commit();

		// switchModeButton only exists when both modes are available, so it is updated only then.
		if (availableReaderModes.size() > 1) {
			switchModeButton.setImageDrawable(readerMode == ReaderMode.PDF ? epubIcon : pdfIcon);
		}
	}

	private void selectSubmenuItem(int index) {
		// The index is one-based and compared against the zero-based field, so selecting the
		// current entry again does nothing.
		if (index - 1 == selectedSubmenuIndex) { return; }
		for (int i = 1; i <= submenuItems.size(); i++) {
			((ImageButton)menuIcons.findViewWithTag("submenuButton" + i)).setSelected(index == i);
		}
		// For example, index 2 sets the field to 1, shows the second item's title in uppercase,
		// and puts the panel for index 1 into the container under the tag "submenu2".
		this.selectedSubmenuIndex = index - 1;
		this.menuTitle.setText(submenuItems.get(selectedSubmenuIndex).getTitle().toUpperCase());

		Fragment fragment = ((MenuDatasource)currentFragment).getSubmenuFragment(selectedSubmenuIndex);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(submenuContainer.getId(), fragment, "submenu" + index);
		transaction.commit();
	}

	private void showEpubReader(String initialTarget, String initialChapter) {
		// Only PDF mode uses the seek bar, so its listener, the preview panel and the footer are
		// switched off here.
		seekBar.removeOnScrubListener(this);
		progressPreviewLayout.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);

		// Reuses an EPUB reader that the fragment manager already holds under the shared tag;
		// otherwise it creates one with the given target and chapter.
		Fragment epubReaderFragment = getSupportFragmentManager().findFragmentByTag("readerfragment");
		if (epubReaderFragment != null && epubReaderFragment instanceof EpubReaderFragment) {
			showReaderFragment((EpubReaderFragment)epubReaderFragment, "readerfragment");
		} else {
			showReaderFragment(EpubReaderFragment.newInstance(bookId, initialTarget, initialChapter), "readerfragment");
		}

		// Makes sure the header is shown; setHeaderVisible keeps the footer hidden in EPUB mode.
		showHeader();
	}

	private void showPdfReader(String initialTarget, String initialChapter) {
		// Wires the seek bar to this activity so that scrubbing shows thumbnails from loadPreview
		// and a stop jumps pages through onScrubStop.
		footerView.setVisibility(View.VISIBLE);

		seekBar.setPreviewEnabled(true);
		seekBar.attachPreviewView(progressPreviewLayout);
		seekBar.setPreviewLoader(this);
		seekBar.addOnScrubListener(this);

		Fragment pdfReaderFragment = getSupportFragmentManager().findFragmentByTag("readerfragment");
		if (pdfReaderFragment != null && pdfReaderFragment instanceof PdfReaderFragment) {
			showReaderFragment((PdfReaderFragment)pdfReaderFragment, "readerfragment");
		} else {
			showReaderFragment(PdfReaderFragment.newInstance(bookId, initialTarget, initialChapter), "readerfragment");
		}
	}

	private void clearSubmenu() {
		// remove menu button views
		for (int i = 1; i <= submenuItems.size(); i++) {
			ImageButton button = (ImageButton)menuIcons.findViewWithTag("submenuButton" + i);
			menuIcons.removeView(button);
		}
		View bottomMarginView = menuIcons.findViewWithTag("submenuMarginBottom");
		menuIcons.removeView(bottomMarginView);

		// remove current submenu fragment
		if (selectedSubmenuIndex != -1) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment submenuFragment = fragmentManager.findFragmentByTag("submenu" + (selectedSubmenuIndex + 1));
			if (submenuFragment != null) {
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(submenuFragment);
				transaction.commit();
			}
		}

		submenuItems.clear();
		selectedSubmenuIndex = -1;
	}

	private void buildSubmenu() {
		// Removes any previous buttons first, so building twice never leaves duplicates.
		clearSubmenu();

		submenuItems = ((MenuDatasource)currentFragment).getSubmenuItems();

		// Buttons are tagged "submenuButton1", "submenuButton2" and so on, matching the one-based
		// indexes used by selectSubmenuItem and clearSubmenu.
		int index = 1;
		for (final SubmenuItem submenuItem : submenuItems) {
			ImageButton imageButton = new ImageButton(this);
			imageButton.setLayoutParams(new LinearLayout.LayoutParams(ImageUtils.dpToPx(this, 44), ImageUtils.dpToPx(this, 44)));

			IconDrawable normalIcon = new IconDrawable(this, submenuItem.getIconResId(), SUBMENU_ICON_COLOR, null, null, 10);
			IconDrawable selectedIcon = new IconDrawable(this, submenuItem.getIconResId(), Color.WHITE, null, null, 10);
			StateListDrawable stateDrawable = new StateDrawableBuilder()
					.setNormalDrawable(normalIcon)
					.setSelectedDrawable(selectedIcon)
					.setPressedDrawable(selectedIcon)
					.setDisabledDrawable(normalIcon)
					.build();
			imageButton.setTag("submenuButton" + index);
			imageButton.setImageDrawable(stateDrawable);
			imageButton.setSelected(false);
			imageButton.setBackground(getResources().getDrawable(R.drawable.button_menu_background));
			imageButton.setContentDescription(String.format("Menü %1$s", submenuItem.getTitle()));
			
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)imageButton.getLayoutParams();
			// Buttons are spaced 10 dp apart, and the last one gets 15 dp below it.
			params.setMargins(0, 0, 0, ImageUtils.dpToPx(this, index == submenuItems.size() ? 15 : 10));
			imageButton.setLayoutParams(params);

			menuIcons.addView(imageButton);

			// A final copy of the index is needed so that each listener captures its own item
			// number.
			final int i = index;
			imageButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) { selectSubmenuItem(i); }
			});

			index++;
		}

		// A 20 dp spacer is added at the end and tagged so that clearSubmenu can remove it.
		View bottomMarginView = new View(this);
		bottomMarginView.setTag("submenuMarginBottom");
		bottomMarginView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dpToPx(this, 20)));
		menuIcons.addView(bottomMarginView);
	}

	private void setHeaderVisible(boolean visible) {
		Transition slideTransition = new Slide(Gravity.TOP);
		slideTransition.setDuration(200);
		slideTransition.addTarget(R.id.layout_reader_container_header);

		Transition footerTransition = new Slide(Gravity.BOTTOM);
		footerTransition.setDuration(200);
		footerTransition.addTarget(R.id.layout_reader_container_footer);

		TransitionSet transitions = new TransitionSet()
				.addTransition(slideTransition)
				.addTransition(footerTransition);

		// beginDelayedTransition animates only the visibility changes made after it, so it must
		// come before the setVisibility calls.
		TransitionManager.beginDelayedTransition(rootLayout, transitions);

		headerView.setVisibility(visible ? View.VISIBLE : View.GONE);
		// The footer is shown only when the chrome is visible and the reader is in PDF mode.
		footerView.setVisibility((!visible || readerMode == ReaderMode.EPUB) ? View.GONE : View.VISIBLE);
	}

	private void setMenuVisible(boolean visible) {
		Transition slideTransition = new Slide(Gravity.RIGHT);
		slideTransition.setDuration(300);
		slideTransition.addTarget(R.id.layout_reader_container_menu);

		Transition fadeTransition = new Fade(visible ? Fade.IN : Fade.OUT);
		fadeTransition.setDuration(300);
		fadeTransition.addTarget(R.id.layout_reader_container_menu_overlay);

		TransitionSet transitions = new TransitionSet()
				.addTransition(slideTransition)
				.addTransition(fadeTransition);

		// The menu slides in from the right while the overlay fades, both over 300 ms.
		TransitionManager.beginDelayedTransition(rootLayout, transitions);

		// The overlay uses INVISIBLE while the menu uses GONE; toggleMenu only checks whether the
		// overlay is VISIBLE.
		menuOverlay.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		menuView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Extracts the book archive on a background thread, showing progress in the progress layout,
	 * then opens the reader on the UI thread in onPostExecute.
	 */
	private class UnzipTask extends AsyncTask<Void, Integer, Void> {


		//
		//  fields
		//

		private String zipPath;
		private String targetDirectory;
		/**
		 * Starts at 1 until doInBackground reads the archive's entry count; it is read on the UI
		 * thread for the bar's maximum and the progress text.
		 */
		private int totalCount = 1;
		/**
		 * Counts only file entries, while zipFile.size() counts directory entries as well.
		 */
		private int count = 0;
		/**
		 * Set by any exception during extraction; onPostExecute then shows an error instead of
		 * opening the reader.
		 */
		private boolean failed = false;


		//
		//  init/dealloc
		//

		public UnzipTask(String zipPath, String targetDirectory) {
			this.zipPath = zipPath;
			this.targetDirectory = targetDirectory;
		}


		//
		//  helper
		//

		private File getParentDirectory(String zipEntryName, File targetDirectoryFile) {
			// Keeps everything up to and including the last slash: "pages/img/a.png" gives
			// "pages/img/", while "a.png" gives index -1 + 1 = 0, an empty string, and so the
			// target folder itself.
			String relativePathToRoot = zipEntryName.substring(0, zipEntryName.lastIndexOf('/') + 1);
			return new File(targetDirectoryFile, relativePathToRoot);
		}

		private boolean isInsideDirectory(File file, File directory) throws IOException {
			// Canonical paths resolve ".." and symbolic links, and the appended separator stops
			// "/books/12" from matching "/books/123/...".
			String directoryPath = directory.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(directoryPath);
		}


		//
		//  overrides
		//

		@Override
		protected void onPreExecute() {
			progressLayout.setVisibility(View.VISIBLE);
			// Runs on the UI thread before extraction begins.
			progressText.setText("Entpacke Dateien...");
		}

		@Override
		protected Void doInBackground(Void... values) {
			// Declared outside the try block so the finally block can close it.
			ZipFile zipFile = null;
			try  {
				File targetDirectoryFile = new File(targetDirectory);
				if (!targetDirectoryFile.exists()) {
					targetDirectoryFile.mkdir();
				}

				zipFile = new ZipFile(zipPath);
				Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

				// A single 16 KB buffer is reused for every entry.
				final int BUFFER = 16384;
				byte[] buffer = new byte[BUFFER];

				// The bar's maximum has to be set on the UI thread, because this method runs on a
				// background thread.
				totalCount = zipFile.size();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setMax(totalCount);
					}
				});

				while (zipEntries.hasMoreElements()) {
					ZipEntry zipEntry = zipEntries.nextElement();
					String filename = zipEntry.getName();

					File outputFile = new File(targetDirectoryFile, filename);
					// Entries such as "../x" whose canonical path falls outside the book folder
					// are logged and skipped.
					if (!isInsideDirectory(outputFile, targetDirectoryFile)) {
						Log.w("SELTATEC", "skipping archive entry outside target directory: " + filename);
						continue;
					}

					File parentDirectory = getParentDirectory(filename, targetDirectoryFile);

					// create directories
					if (!parentDirectory.exists()) {
						parentDirectory.mkdirs();
					}

					if (!zipEntry.isDirectory()) {
						// The count is increased before the copy starts, so the text shows the
						// entry now being written.
						publishProgress(++count);

						BufferedOutputStream outputFileStream = new BufferedOutputStream(new FileOutputStream(outputFile));
						BufferedInputStream zipFileInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));

						// copy entry chunk by chunk
						int chunkSize;
						// read returns -1 at the end of the entry, which ends the loop.
						while ((chunkSize = zipFileInputStream.read(buffer)) > 0) {

							// save chunk
							outputFileStream.write(buffer, 0, chunkSize);
						}

						outputFileStream.flush();
						outputFileStream.close();
						zipFileInputStream.close();
					}
				}

				// rename thumb to thumbs
				String thumbDirectoryPath = targetDirectory + File.separator + "thumb";
				File thumbDirectory = new File(thumbDirectoryPath);
				if (thumbDirectory.exists()) {
					thumbDirectory.renameTo(new File(targetDirectory + File.separator + "thumbs"));
				}

			} catch (Exception e)  {
				// Any exception stops the remaining entries; files already written are kept.
				Log.e("SELTATEC", "error while unzipping archive", e);
				failed = true;
			} finally {
				try {
					// An error while closing the archive is ignored.
					if (zipFile != null) { zipFile.close(); }
				} catch (IOException e) {}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Reads the shared count field rather than the published value, so the latest count is
			// shown even if several updates arrive together.
			progressBar.setProgress(count);
			progressText.setText(String.format(
					getResources().getString(R.string.lvb_reader_progress_unzipping),
					count,
					totalCount
					)
			);
		}

		@Override
		protected void onPostExecute(Void result) {
			// A reader left during the extraction has closed its Realm and takes no fragments; the
			// archive stays, so the next start unpacks it again.
			if (isDestroyed()) { return; }
			// A failed extraction keeps the archive and the book's state and says so, instead of
			// opening the reader over incomplete files.
			if (failed) {
				progressText.setText("Fehler beim Entpacken");
				return;
			}
			// The archive is deleted once the extraction has succeeded.
			new File(zipPath).delete();

			// The progress layout is hidden only on success; on failure it stays visible to show
			// the error text.
			progressLayout.setVisibility(View.GONE);
			// Marking the book opened before showing the viewer means the next start skips
			// extraction as long as the book folder exists.
			markBookOpened();
			setupReaderModes();

			// Uses the intent's target, which is null if the activity was recreated.
			setupViewer(initialTarget, null);
		}
	}

	/**
	 * Writes OPENED to the book inside a transaction on the activity's realm; onCreate relies on
	 * this state, together with the book folder existing, to skip unpacking.
	 */
	private void markBookOpened() {
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				ReaderContainerActivity.this.book.setInstallationState(Book.InstallationState.OPENED.getValue());

			}
		});
	}
}
