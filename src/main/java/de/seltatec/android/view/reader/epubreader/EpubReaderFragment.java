/*
 * Shows an EPUB book in a WebView and keeps the reading position and display settings. A bundled
 * HTML page is loaded first. When it finishes, loadEpub is called with the book file and the saved
 * settings. The page's script then calls back through JsBridge (ready, pageChanged,
 * initializeChapters), and each callback is posted to the main thread. Page changes are written to
 * the Realm book, and settings go to SharedPreferences. The container activity gets a chapters
 * entry and a settings entry from this class and reports choices back through the listener
 * methods. onCreate, onViewCreated and onActivityCreated must run in that order, because each uses
 * what the one before it set up.
 */
package de.seltatec.android.view.reader.epubreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.epubreader.chapters.EpubChapter;
import de.seltatec.android.view.reader.epubreader.chapters.EpubChaptersFragment;
import de.seltatec.android.view.reader.epubreader.settings.EpubSettingsFragment;

import io.realm.Realm;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

public class EpubReaderFragment extends Fragment implements ReaderContainerActivity.MenuDatasource,
        EpubChaptersFragment.EpubChapterSelectionListener, EpubSettingsFragment.EpubSetttingsChangeListener {

    private Realm realm;
    private SeltatecAndroidApplication application;
    private Book book;
    private String bookDirectory;
    private List<ReaderContainerActivity.SubmenuItem> submenuItems;
    private EpubChaptersFragment chaptersFragment;
    private EpubSettingsFragment settingsFragment;

    /**
     * Top-level table of contents entries. loadChaptersFromJson clears and refills this same list
     * object, and the same object is handed to the chapters fragment when that fragment is
     * created.
     */
    private ArrayList<EpubChapter> chapters = new ArrayList<>();

    /**
     * Position string last reported by the page or taken from initialTarget; null until then, and
     * persistLastPosition writes nothing while it is null.
     */
    private String currentPage = null;
    private String currentChapterId = null; // chapter id reported by the reader script
    private String currentChapterTitle = null; // chapter title reported by the reader script

    /**
     * These four fields are indexes into fonts, fontSizes and lineHeights. restorePreferences
     * overwrites them, and an index outside those arrays throws in the matching apply method.
     */
    private int readerMode = 0; // 0 = day, 1 = night
    private int fontIndex = 0;
    private int fontSizeIndex = 1; // default
    private int lineHeightIndex = 1;

    // views
    View rootView;
    private WebView webView;
    private View tapLeftView;
    private View tapRightView;

    /**
     * Set to true only in onPageFinished, right after loadEpub is sent. Until then the apply
     * methods skip their script calls, because loadEpub already carries the current settings.
     */
    private boolean pageLoaded = false;

    private String bookId;
    private SharedPreferences preferences;
    private Handler handler; // runs the script callbacks on the main thread
    private GestureDetector gestureDetector; // gesture detector for swipe forward and backwards
    private String initialChapter; // the title of the chapter to directly open at start
    private String initialTarget; // the position to directly open at start

    /**
     * Display name and the path string given to the page's setFont. Only the entry chosen by
     * applyFontIndex has its enabled flag set.
     */
    private ArrayList<EpubFont> fonts = new ArrayList<EpubFont>(java.util.Arrays.asList(
        new EpubFont("Original","", false),
        new EpubFont("Georgia","Georgia", false),
        new EpubFont("Helvetica","HelveticaNeue", false),
        new EpubFont("Times","Times New Roman",false)
    ));

    /**
     * Raw values passed to setFontSize; the default index 1 selects 0.
     */
    private float[] fontSizes = new float[] { -1, 0, 1, 2, 3, 4 };

    /**
     * Raw values passed to setLineHeight; the default index 1 selects 2.
     */
    private float[] lineHeights = new float[] { 1, 2, 4, 6, 8, 10 };

    /**
     * The argument keys written here are read back in onActivityCreated; initialTarget and
     * initialChapter may be null.
     */
    public static EpubReaderFragment newInstance(String bookId, String initialTarget, String initialChapter) {
        EpubReaderFragment fragment = new EpubReaderFragment();
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putString("initialTarget", initialTarget);
        args.putString("initialChapter", initialChapter);
        fragment.setArguments(args);
        return fragment;
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {
            try {
                // A vertical drift of more than 200 px means the gesture is not a horizontal
                // swipe.
                if (Math.abs(e1.getY() - e2.getY()) > 200 ) {
                    return false;
                }

                // right to left swipe
                if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                    onSwipeForward();
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                    onSwipeBackward();
                }

            } catch (Exception e) {
                Log.e("SELTATEC", "error on gestures");
            }
            // Returning false leaves the fling unconsumed, so the WebView still sees the events.
            return false;
        }

    }

    /**
     * Swipes reuse the tap handlers, so a swipe and a tap turn pages the same way.
     */
    private void onSwipeForward() {
        onTapRight(null);
    }

    private void onSwipeBackward() {
        onTapLeft(null);
    }

    private void onTapLeft(View v) {
        gotoPreviousPage();
    }

    private void onTapRight(View v) {
        gotoNextPage();
    }

    /**
     * Each saved value falls back to the current field. Because this runs before the page has
     * loaded, applyAllSettings only colours the views and saves the values back.
     */
    private void restorePreferences() {
        readerMode = preferences.getInt("lvb_preferences_epubreader_mode", readerMode);
        fontIndex = preferences.getInt("lvb_preferences_epubreader_font", fontIndex);
        fontSizeIndex = preferences.getInt("lvb_preferences_epubreader_font_size", fontSizeIndex);
        lineHeightIndex = preferences.getInt("lvb_preferences_epubreader_line_height", lineHeightIndex);

        // update the views
        applyAllSettings();
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("lvb_preferences_epubreader_mode", readerMode);
        editor.putInt("lvb_preferences_epubreader_font", fontIndex);
        editor.putInt("lvb_preferences_epubreader_font_size", fontSizeIndex);
        editor.putInt("lvb_preferences_epubreader_line_height", lineHeightIndex);
        // commit writes the preferences synchronously; each apply method calls this once.
        editor.commit();
    }

    private void persistLastPosition() {
        if (currentPage != null) {
            // Runs on the main thread, where pageChanged posts it. It needs book, which
            // onActivityCreated loads.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    book.setLastPositionEpub(currentPage);
                }
            });
        }
    }

    private void gotoNextPage() {
        // Runs the page script's own paging function, so page turns depend on the loaded script.
        webView.loadUrl("javascript:gotoNextPage();");
    }

    private void gotoPreviousPage() {
        webView.loadUrl("javascript:gotoPreviousPage();");
    }

    /**
     * Registered as JSInterface. Android calls these methods off the main thread, so each one
     * posts its work to handler before touching the WebView, fields or Realm.
     */
    private class JsBridge {

        @JavascriptInterface
        public void ready() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Priority is initialTarget, then initialChapter, then the saved position.
                    // Both initial values are cleared, so a later ready call falls through to the
                    // saved position.
                    if (initialTarget != null) {
                        // jump to the initial target
                        currentPage = initialTarget;
                        initialTarget = null;
                        initialChapter = null;
                        webView.evaluateJavascript("goto(" + jsString(currentPage) + ")", null);
                    } else if (initialChapter != null) {
                        // open the chapter - target with the give title
                        if (StringUtils.isNotBlank(book.getLastPositionEpub())) {
                            // The saved position goes along with the title when it is not blank;
                            // otherwise a bare null literal is sent.
                            webView.evaluateJavascript("findCfiForChapterWithTitle(" + jsString(initialChapter) + ", " + jsString(book.getLastPositionEpub()) + ")", null);
                        } else {
                            webView.evaluateJavascript("findCfiForChapterWithTitle(" + jsString(initialChapter) + ", null)", null);
                        }
                        initialChapter = null;
                        initialTarget = null;
                    } else if (StringUtils.isNotBlank(book.getLastPositionEpub())){
                        // go to the last saved posstion
                        webView.evaluateJavascript("goto(" + jsString(book.getLastPositionEpub()) + ")", null);
                    }

                    // always request the table of contents
                    webView.loadUrl("javascript:getToc()");
                }
            });
        }

        // javascript from the epubreader interface is used to
        // notify the page nuber change event
        @JavascriptInterface
        public void pageChanged(final String cfi, final String chapterId, final String chapterTitle) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Every page change updates these fields and writes the position to the book
                    // straight away.
                    currentPage = cfi;
                    currentChapterId = chapterId;
                    currentChapterTitle = chapterTitle;
                    persistLastPosition();
                }
            });
        }

        // we got a table of content as a callback. (was requested on ready)
        @JavascriptInterface
        public void initializeChapters (final String json) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadChaptersFromJson(json);
                }
            });
        }

    }

    // JavaScript string literal for the given value
    private static String jsString(String value) {
        // JSONObject.quote returns a double-quoted, escaped literal, so a"b becomes "a\"b"; null
        // becomes the bare literal null.
        return value == null ? "null" : JSONObject.quote(value);
    }

    // extract from the given toc element
    private EpubChapter parseChapter(JSONObject toc) throws JSONException {
        // Runs of whitespace are collapsed and trimmed, so "  Part\n 1 " becomes "Part 1". A
        // missing label or href throws and ends the whole load.
        String title = StringUtils.normalizeSpace(toc.getString("label"));
        String href = toc.getString("href");
        EpubChapter chapter = new EpubChapter(title, href);
        // subitems is optional; when present, each entry is parsed recursively into a child of
        // this chapter.
        JSONArray children = toc.optJSONArray("subitems");
        if (children != null) {
            for (int j = 0; j < children.length(); j++) {
                EpubChapter child = parseChapter(children.getJSONObject(j));
                chapter.getChildren().add(child);
            }
        }
        return chapter;
    }

    // fills the chapter list from the table of contents JSON
    private void loadChaptersFromJson(String json) {
        // If the root fails to parse, the list keeps its old entries. If a later item fails, the
        // list holds the chapters parsed before that item.
        try {
            JSONArray root = new JSONArray(json);
            chapters.clear();
            for (int i = 0; i < root.length(); i++) {
                JSONObject item = root.getJSONObject(i);
                EpubChapter chapter = parseChapter(item);
                chapters.add(chapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////// SUBMENU OBSERVER ////////////////////////////////////////////////

    @Override
    public List<ReaderContainerActivity.SubmenuItem> getSubmenuItems() {
        // Built once. Index 0 is the table of contents and index 1 is settings; getSubmenuFragment
        // matches entries by these same title strings.
        if (this.submenuItems == null) {
            this.submenuItems = new ArrayList<>();
            ReaderContainerActivity.SubmenuItem item1 = new ReaderContainerActivity.SubmenuItem(getResources().getString(R.string.lvb_reader_toc_title), R.drawable.icon_button_chapters, false);
            this.submenuItems.add(item1);
            ReaderContainerActivity.SubmenuItem item2 = new ReaderContainerActivity.SubmenuItem(getResources().getString(R.string.lvb_epubreader_settings_title), R.drawable.icon_button_epub_settings, false);
            this.submenuItems.add(item2);
        }
        return this.submenuItems;
    }

    @Override
    public Fragment getSubmenuFragment(int index) {
        // getSubmenuItems must have run first, or submenuItems is still null here.
        ReaderContainerActivity.SubmenuItem item = this.submenuItems.get(index);
        if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_toc_title))) {
            // Each sub-fragment is created once and reused. The settings fragment receives the
            // values current at its creation, and later changes reach it through the setCurrent
            // calls in the apply methods.
            if (this.chaptersFragment == null) {
                this.chaptersFragment = EpubChaptersFragment.newInstance(chapters);
                this.chaptersFragment.setSelectionListener(this);
            }
            return this.chaptersFragment;
        } else if (item.getTitle().equals(getResources().getString(R.string.lvb_epubreader_settings_title))) {
            if (this.settingsFragment == null) {
                this.settingsFragment = EpubSettingsFragment.newInstance(fonts, fontSizes, lineHeights, readerMode, fontIndex, fontSizeIndex, lineHeightIndex);
                this.settingsFragment.setListener(this);
            }
            return this.settingsFragment;
        }
        return null;
    }

    //////////////////////////////// Chapters listener
    @Override
    public void onChapterSelected(EpubChapter chapter) {
        // close menu
        ReaderContainerActivity activity = (ReaderContainerActivity) getActivity();
        activity.hideMenu();

        // The chapter is wrapped as a BookChapter whose target is the href from the table of
        // contents.
        BookChapter bookChapter = new BookChapter();
        bookChapter.setTitle(chapter.getTitle());
        bookChapter.setTarget(chapter.getHref());
        gotoChapter(bookChapter, true);
    }

    private void gotoChapter(BookChapter chapter, boolean apply) {
        // close menu
        ReaderContainerActivity activity = (ReaderContainerActivity) getActivity();
        // The menu is hidden here as well, so any caller of gotoChapter closes it.
        activity.hideMenu();

        // go to the chapter target
        webView.evaluateJavascript("goto(" + jsString(chapter.getTarget()) + ");", null);
    }

    ///////////////////////////// Settings listener

    private void applyFontIndex(int fontIndex) {
        // Clearing every flag before setting the chosen one leaves exactly one font enabled. For
        // example, index 2 sends the path HelveticaNeue.
        this.fontIndex = fontIndex;
        for (EpubFont font : this.fonts) {
            font.setEnabled(false);
        }
        EpubFont font = this.fonts.get(fontIndex);
        font.setEnabled(true);

        // update view
        if (pageLoaded) {
            webView.evaluateJavascript("setFont(" + jsString(font.getPath()) + ")", null);
        }
        if (this.settingsFragment != null) {
            settingsFragment.setCurrentFont(this.fontIndex);
        }
        savePreferences();
    }

    private void applyFontSizeIndex(int fontSizeIndex) {
        this.fontSizeIndex = fontSizeIndex;
        // The boxed Float prints with a decimal, so index 1 sends setFontSize(0.0).
        Float size = fontSizes[fontSizeIndex];
        if (pageLoaded) {
            webView.loadUrl("javascript:setFontSize(" + size+ ")");
        }
        if (this.settingsFragment != null) {
            settingsFragment.setCurrentFontSize(this.fontSizeIndex);
        }
        savePreferences();
    }

    private void applyLineHeightIndex(int lineHeightIndex) {
        this.lineHeightIndex = lineHeightIndex;
        // For example, index 1 sends setLineHeight(2.0).
        Float height = lineHeights[lineHeightIndex];
        if (pageLoaded) {
            webView.loadUrl("javascript:setLineHeight(" + height + ")");
        }
        if (this.settingsFragment != null) {
            settingsFragment.setCurrentLineHeight(this.lineHeightIndex);
        }
        savePreferences();
    }

    private void applyReaderMode(int readerMode) {
        // Any value other than 0 selects night mode. The native views are coloured even before the
        // page has loaded.
        if (readerMode == 0) { // day
            rootView.setBackgroundColor(Color.WHITE);
            tapLeftView.setBackgroundColor(Color.WHITE);
            tapRightView.setBackgroundColor(Color.WHITE);
            if (pageLoaded) {
                webView.loadUrl("javascript:setModeDay();");
            }
        } else { // night
            rootView.setBackgroundColor(Color.BLACK);
            tapLeftView.setBackgroundColor(Color.BLACK);
            tapRightView.setBackgroundColor(Color.BLACK);
            if (pageLoaded) {
                webView.loadUrl("javascript:setModeNight();");
            }
        }
        this.readerMode = readerMode;
        if (this.settingsFragment != null) {
            this.settingsFragment.setCurrentMode(readerMode);
        }
        savePreferences();
    }

    private void applyAllSettings() {
        // Each apply call saves the preferences, so this runs four commits.
        applyReaderMode(this.readerMode);
        applyFontIndex(this.fontIndex);
        applyFontSizeIndex(this.fontSizeIndex);
        applyLineHeightIndex(this.lineHeightIndex);
    }

    @Override
    public void onFontSelected(int fontIndex) {
        applyFontIndex(fontIndex);
    }

    @Override
    public void onFontSizeChanged(int size) {
        this.fontSizeIndex = size;
        applyFontSizeIndex(this.fontSizeIndex);
    }

    @Override
    public void onLineHeightChanged(int height) {
        applyLineHeightIndex(height);
    }

    @Override
    public void onNightModeChanged(boolean nightMode) {
        // true maps to 1 (night) and false to 0 (day), the values applyReaderMode and loadEpub
        // use.
        int readerMode = nightMode ? 1 : 0;
        applyReaderMode(readerMode);
    }

    ///////////////////////////////// fragment life cycle /////////////////

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restore Instance State here
        if (savedInstanceState != null) {
            // A restored fragment drops the launch target and chapter, so ready resumes from the
            // saved position instead.
            this.bookId = savedInstanceState.getString("BOOK_ID");
            this.initialTarget = null;
            this.initialChapter = null;
        } else {
            bookId = getArguments().getString("BOOK_ID");
            this.initialTarget = getArguments().getString("initialTarget", null);
            this.initialChapter = getArguments().getString("initialChapter", null);
        }

        // dir where all the book content files can be found
        bookDirectory = application.booksPath + File.separator + bookId;

        // load the book
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Records EPUB as the reader last used for this book.
                book.setLastReaderMode(ReaderContainerActivity.ReaderMode.EPUB.name());
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The name must match the object the page script calls.
        webView.addJavascriptInterface(new JsBridge(), "JSInterface");
        webView.clearCache(true);
        webView.clearHistory();
        // The page (an asset) reads the book's epub.epub from its folder, a file URL: that needs
        // file access, and access from file URLs to file URLs, but no access to other origins.
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        // Retrieve the shared preferences used to store the reader preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        restorePreferences();

        // The WebViewClient is attached after this call. That still works because onPageFinished
        // is delivered on the main thread, which this method occupies until it returns.
        if (!pageLoaded) {
            webView.loadUrl("file:///android_asset/epubreader/index.html");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (!pageLoaded) {
                    // launch the js to load the book
                    String bookUrl = "file://" + bookDirectory + "/epub.epub";
                    EpubFont font = fonts.get(fontIndex);
                    webView.evaluateJavascript("loadEpub(" + jsString(bookUrl) + ", " + readerMode + ", " + jsString(font.getPath()) + ", " + fontSizes[fontSizeIndex] + ", " + lineHeights[lineHeightIndex] + ");", null);
                    // Set after sending, so later finishes of the page do not load the book again.
                    pageLoaded = true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // http links open in an app picked from a chooser, https links go to the
                // application's external web view, and mailto links pass the address to sendEmail
                // with two empty strings. Every other URL keeps the default handling.
                if (url.toLowerCase().startsWith("http://")) {
                    Intent httpIntent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                    httpIntent = Intent.createChooser(httpIntent, "Link öffnen mit");
                    startActivity(httpIntent);
                    return true;
                } else if (url.toLowerCase().startsWith("https://")) {
                    application.openExternalWebView(getActivity(), url);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    String mailto = StringUtils.removeStart(url, "mailto:");
                    application.sendEmail(getActivity(), mailto, "", "");
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.application = (SeltatecAndroidApplication) getActivity().getApplication();
        this.realm = Realm.getDefaultInstance();
        // new Handler() binds to the looper of the thread running onCreate, the main thread, which
        // the bridge callbacks need.
        handler = new Handler();
        gestureDetector = new GestureDetector(new EpubReaderFragment.GestureListener());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters from the container are not applied.
        return inflater.inflate(R.layout.epubreader, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the Realm instance opened in onCreate.
        realm.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view on every resume.
        application.statisticsProvider.logScreenView("EPUB-Reader", null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the book id survives a restore; the position comes back from the Realm book.
        outState.putString("BOOK_ID", bookId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;

        // left tap view
        tapLeftView = view.findViewById(R.id.view_epubreaer_tap_left);
        // The left and right tap areas turn pages back and forward.
        tapLeftView.setOnClickListener(v -> onTapLeft(v));

        tapRightView = view.findViewById(R.id.view_epubreaer_tap_right);
        tapRightView.setOnClickListener(v -> onTapRight(v));

        this.webView = (WebView) view.findViewById(R.id.webview_epub);
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch counts as consumed only when the detector reports it handled.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });
    }

    public String getCurrentChapterId() {
        // Both getters return the last values from pageChanged; they are null before the first
        // callback.
        return currentChapterId;
    }

    public String getCurrentChapterTitle() {
        return currentChapterTitle;
    }
}
