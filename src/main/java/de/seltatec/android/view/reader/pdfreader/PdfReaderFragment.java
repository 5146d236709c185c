/*
 * Shows a book's pages in a swipeable PDF reader, one page per screen in portrait and two-page
 * spreads in landscape, and handles the taps on the interactive areas drawn over them. Each pager
 * item is a WebView whose HTML this class builds itself; the page images, icons and media images
 * that HTML asks for are intercepted and rendered from each page's PDF, from vector icons or from
 * files under the book directory. The book and its bookmarks live in a Realm database that is
 * opened in onCreate and closed in onDestroy. Once layout is done, openBook parses the book XML
 * and calls showPage. From then on, showPage is the single place that sets currentPage and
 * refreshes the pager, the menus, progress, bookmarks and the saved position. Menu fragments, the
 * JavaScript bridge and search results all feed back into showPage, handleHotspot or a full pager
 * rebuild.
 */
package de.seltatec.android.view.reader.pdfreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.basket.BasketProvider;
import de.seltatec.android.contentprovider.ContentProviderExternalFile;
import de.seltatec.android.core.utils.graphics.IconDrawable;
import de.seltatec.android.core.utils.graphics.ImageUtils;
import de.seltatec.android.core.xml.BookXmlParser;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookChapter;
import de.seltatec.android.domain.book.BookPage;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.book.BookVolume;
import de.seltatec.android.domain.book.Bookmark;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.book.hotspots.HotspotArticle;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.domain.book.hotspots.HotspotLinkExternal;
import de.seltatec.android.domain.book.hotspots.HotspotLinkInternal;
import de.seltatec.android.domain.book.hotspots.HotspotMediaImage;
import de.seltatec.android.domain.book.hotspots.HotspotPhonecall;
import de.seltatec.android.domain.book.hotspots.HotspotProductLink;
import de.seltatec.android.domain.book.hotspots.HotspotSearchHighlight;
import de.seltatec.android.domain.book.hotspots.HotspotSlideshow;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.domain.book.hotspots.Position;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.media.VideoPlayerActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.reader.pdfreader.chapters.ChaptersFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.EnrichmentsFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotInfoPopupDialogFragment;
import de.seltatec.android.view.reader.pdfreader.enrichments.HotspotVideoPlayerDialogFragment;
import de.seltatec.android.view.reader.pdfreader.search.SearchFragment;
import de.seltatec.android.view.reader.pdfreader.sharing.SharingFragment;
import de.seltatec.android.view.reader.pdfreader.slideshow.SlideshowActivity;
import de.seltatec.android.view.reader.pdfreader.thumbnails.ThumbnailsFragment;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Serves as both the reader and the callback target of every submenu fragment, of the container
 * activity's menu and of product search, so every listener method below ends up changing
 * currentPage, a visibility flag or the highlights and then refreshing the pager.
 */
public class PdfReaderFragment extends Fragment implements ReaderContainerActivity.MenuDatasource, ChaptersFragment.ChapterSelectionListener, ThumbnailsFragment.ThumbnailSelectionListener, SharingFragment.SharingSelectionListener, EnrichmentsFragment.EnrichmentsSelectionListener, SearchFragment.SearchResultSelectionListener, BasketProvider.ProductSearchListener
{
    /**
     * The three keys written here are read back in onActivityCreated and restoreInitialPosition;
     * initialTarget may be a page number or an EPUB location, and initialChapter a chapter title.
     */
    public static PdfReaderFragment newInstance(String bookId, String initialTarget, String initialChapter)
    {
        PdfReaderFragment fragment = new PdfReaderFragment();

        // set arguments
        Bundle args = new Bundle();
        args.putString("BOOK_ID", bookId);
        args.putString("initialTarget", initialTarget);
        args.putString("initialChapter", initialChapter);
        fragment.setArguments(args);

        return fragment;
    }

    // SUBTYPES
    public enum ViewMode
    {
        /**
         * In SINGLEPAGE each pager position is one page (position 0 is page 1); in DOUBLEPAGE
         * position 0 shows page 1 alone on the right and position p shows pages 2p and 2p+1.
         */
        SINGLEPAGE,
        DOUBLEPAGE
    }

    /**
     * Builds each pager item from scratch as a WebView holding generated HTML, so any change to
     * visibility flags or search highlights takes effect only when items are recreated through
     * notifyDataSetChanged.
     */
    private class ReaderPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            // In double-page mode page 1 sits alone and the rest pair up, so a 10-page book gives
            // 10/2+1 = 6 spreads (the last holds page 10 alone) and an 11-page book also gives 6
            // (the last holds pages 10 and 11).
            return viewMode == ViewMode.DOUBLEPAGE ? book.getPages().size() / 2 + 1 : book.getPages().size();
        }

        /**
         * Resolves the one or two pages for this position, computes a scale that fits them into
         * the reader layout, writes HTML with page images, a tap overlay and hotspot boxes, and
         * loads it into a new WebView added to the pager.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position)
        {
            // content
            String imagePathPattern = "file://" + bookDir + File.separator + "preview" + File.separator + "big" + File.separator + "[PAGENUMBER].jpg";
            // Either page may be null: the left one at position 0 of a spread layout and in
            // single-page mode the right one, which is always null there.
            BookPage pageLeft = getLeftPage(position);
            BookPage pageRight = getRightPage(position);
            String imagePathLeft = null;
            String imagePathRight = null;
            if (pageLeft != null)
            {
                // Image names are 1-based, so page index 4 asks for preview/big/5.jpg; the file
                // need not exist because shouldInterceptRequest renders it from the page PDF.
                imagePathLeft = imagePathPattern.replace("[PAGENUMBER]", Integer.toString(pageLeft.getPageIndex() + 1));
            }
            if (pageRight != null)
            {
                imagePathRight = imagePathPattern.replace("[PAGENUMBER]", Integer.toString(pageRight.getPageIndex() + 1));
            }
            // Sizes are converted to dp because the generated HTML lays out in CSS pixels;
            // readerLayout must already be laid out, which is why openBook is posted to run after
            // layout.
            float containerWidth = ImageUtils.pxToDp(container.getContext(), readerLayout.getWidth());
            float containerHeight = ImageUtils.pxToDp(container.getContext(), readerLayout.getHeight());

            // webview
            WebView webView = new WebView(getActivity());
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            // The tag "page" plus the position is what isViewFromObject compares to pair this view
            // with the object returned below.
            webView.setTag("page" + Integer.toString(position));
            webView.setWebChromeClient(new WebChromeClient());
            // The WebView calls this client for each resource the generated HTML loads; three URL
            // path patterns are answered here and everything else falls through to the default
            // loading.
            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                }

                // The WebView may call this off the UI thread, which is why the icon cache is a
                // ConcurrentHashMap; any exception is printed and the request then falls back to
                // default loading.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
                {
                    Uri uri = request.getUrl();
                    String path = uri.getPath();
                    if (path != null)
                    {
                        try
                        {
                            // Page images are not read from disk: the single-page PDF for that
                            // page is rasterised on demand and returned as JPEG bytes.
                            if (path.contains("/preview/big/"))
                            {
                                // render the page preview from the pdf of the page
                                int height = (int) Math.round((double) container.getHeight() * 1.2d);
                                // Renders at 1.2 times the container height so zooming stays
                                // sharp; with a container 1000 px tall and 600x800 pages the
                                // bitmap is 1200 px high and 1200*600/800 = 900 px wide.
                                int width = height * book.getSizePages().getWidth() / book.getSizePages().getHeight();
                                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                bitmap.eraseColor(Color.WHITE);
                                // Maps the requested image name to the page PDF, so a request for
                                // 5.jpg reads downloads/seite_5.pdf in the book directory.
                                String pdfPath = bookDir + File.separator + "downloads" + File.separator + "seite_" + uri.getLastPathSegment().replace(".jpg", ".pdf");
                                File file = new File(pdfPath);
                                // A path that resolves outside the book directory gets an empty
                                // image response instead of being opened.
                                if (!isInsideBookDir(file))
                                    return new WebResourceResponse("image/jpeg", "UTF-8", null);
                                // The PDF is opened read-only and its only page, index 0, is
                                // rendered across the whole white bitmap before the document is
                                // closed again.
                                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                PdfDocument pdfDocument = pdfium.newDocument(fileDescriptor);
                                pdfium.openPage(pdfDocument, 0);
                                pdfium.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height, false);
                                pdfium.closeDocument(pdfDocument);


                                // convert bitmap to stream
                                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                // Quality 90 JPEG; the bytes are wrapped in an in-memory stream,
                                // so nothing is written to disk.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bs);
                                byte[] bytes = bs.toByteArray();
                                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                return new WebResourceResponse("image/jpeg", "UTF-8", bais);
                            }
                            else if (path.contains("/hotspoticon/"))
                            {
                                // The icon URL ends in the numeric resource id, so
                                // .../hotspoticon/123.png gives the key "123", which is used both
                                // as the cache key and for Integer.parseInt.
                                String resAsString = StringUtils.substringBeforeLast(StringUtils.substringAfterLast(path, "/"), ".");
                                Bitmap bitmap;
                                // use cache
                                if (bitmapCache.containsKey(resAsString))
                                {
                                    // Rendered icons are kept for the fragment's lifetime, so each
                                    // resource id is drawn once whatever the number of pages and
                                    // rebuilds.
                                    bitmap = bitmapCache.get(resAsString);
                                }
                                else  // render icon from vector drawable
                                {
                                    // A non-numeric name throws NumberFormatException here, which
                                    // the outer catch prints before falling back to default
                                    // loading.
                                    int resId = Integer.parseInt(resAsString);
                                    IconDrawable icon = new IconDrawable(getActivity(), resId, book.getHotspotIconsPrimaryColor(), book.getHotspotIconsFillColor(), book.getHotspotIconsBorderColor(), 3);
                                    bitmap = icon.renderToBitmap();

                                    // put it in the cache
                                    bitmapCache.put(resAsString, bitmap);
                                }
                                // convert bitmap to stream
                                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                                // The icon bitmap is encoded as PNG, keeping its transparency.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 90, bs);
                                byte[] bytes = bs.toByteArray();
                                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                                return new WebResourceResponse("image/jpeg", "UTF-8", bais);
                            }
                            else if (path.contains("/hotspotmediaimage/"))
                            {
                                String filename = bookDir + "/" + StringUtils.substringAfterLast(path, "/hotspotmediaimage/");
                                File file = new File(filename);
                                // Canonical-path check: a relative path containing .. that leaves
                                // the book directory gets an empty response.
                                if (!isInsideBookDir(file))
                                    return new WebResourceResponse("image/jpeg", "UTF-8", null);
                                FileInputStream fis = new FileInputStream(file);
                                // The MIME type comes from the file extension, case-insensitively;
                                // anything other than .gif or .png is sent as JPEG.
                                if (filename.toLowerCase().endsWith(".gif"))
                                    return new WebResourceResponse("image/gif", "UTF-8", fis);
                                else if (filename.toLowerCase().endsWith(".png"))
                                    return new WebResourceResponse("image/png", "UTF-8", fis);
                                return new WebResourceResponse("image/jpeg", "UTF-8", fis);
                            }
                        }
                        catch (Exception e)
                        {
                            // Failures such as a missing page PDF or an unreadable file are only
                            // printed; the request then goes to the default handler below.
                            e.printStackTrace();
                        }
                    }
                    // Reached by any URL that matches none of the three patterns, by a null path,
                    // and by any branch that threw.
                    return super.shouldInterceptRequest(view, request);
                }
            });

            // add javascript interface
            webView.addJavascriptInterface(new JSInterface(), "JSInterface");

            // scale the image size to fit on the screen
            float base_width = book.getSizePages().getWidth();
            // Page size from the book, in the same units as hotspot positions, so one imgScale
            // maps both the page and its hotspots to CSS pixels.
            float base_height = book.getSizePages().getHeight();

            // single page
            float scaled_width;
            float scaled_height;
            float imgScale;
            // Letterbox choice: if the container is wider than the page or spread aspect, fit
            // height, otherwise width. For an 800x600 dp container and 600x800 pages, single mode
            // compares 1.33 with 0.75 and fits height (scale 0.75, 450x600); double mode compares
            // 1.33 with 1.5 and fits width (scale 0.667, 800x533).
            if (containerWidth / containerHeight > (viewMode == ViewMode.DOUBLEPAGE ? base_width * 2 : base_width) / base_height)
            {
                // base on height (vertical border)
                imgScale = containerHeight / base_height;
                scaled_height = containerHeight;
                scaled_width = (viewMode == ViewMode.DOUBLEPAGE ? base_width * 2 : base_width) * imgScale;
            }
            else
            {
                // base on width (horizontal border)
                imgScale = containerWidth / (viewMode == ViewMode.DOUBLEPAGE ? base_width * 2 : base_width);
                scaled_width = containerWidth;
                scaled_height = base_height * imgScale;
            }
            // In double mode each page image gets half the spread width; the right image and its
            // hotspots are offset by this amount.
            float imgWidth = viewMode == ViewMode.DOUBLEPAGE ? scaled_width / 2 : scaled_width;
            float imgHeight = scaled_height;

            StringBuilder data = new StringBuilder();
            data.append("<html>");
            data.append("<head>");
            // javascript functions
            data.append("<script>");
            // These wrappers forward onclick calls to the JSInterface object registered under the
            // same name, passing the page index and the index within that page's hotspot or
            // article list.
            data.append("function contentClicked() { window.JSInterface.contentClicked(); }\n");
            data.append("function hotspotClicked(pageIndex, hotspotIndex) { window.JSInterface.hotspotClicked(pageIndex, hotspotIndex); }\n");
            data.append("function hotspotArticleClicked(pageIndex, hotspotIndex) { window.JSInterface.hotspotArticleClicked(pageIndex, hotspotIndex); }\n");
            data.append("</script>");

            // css
            data.append("<style>\n");
            data.append("        \n");
            // The tap overlay is fully transparent and covers the whole page area underneath the
            // hotspots, so a tap outside any hotspot toggles the header.
            data.append("            .tapoverlay\n");
            data.append("                {\n");
            data.append("                margin: 0px;\n");
            data.append("                padding: 0px;\n");
            data.append("                position: absolute;\n");
            data.append("                background: #f00;\n");
            data.append("                opacity: 0.0;\n");
            data.append("                }\n");
            data.append("            .hs\n");
            data.append("            {\n");
            data.append("                margin: 0px; \n");
            data.append("                padding: 0px; \n");
            data.append("                position: absolute;\n");
            // The CSS colour is the RGB part of the book's hotspot colour only; the alpha part is
            // applied separately as the opacity below.
            data.append("                background: ").append(ImageUtils.toHexColorRgb(book.getHotspotBackgroundColor())).append(";\n");

            // Hidden hotspots keep their boxes but get opacity 0, so they still take taps;
            // otherwise alpha 128 becomes 128/255 = 0.502, formatted as "0.5".
            data.append("                opacity: ").append((hotspotsVisible != null && !hotspotsVisible ? "0" : numberFormat.format(Color.alpha(book.getHotspotBackgroundColor()) / 255f))).append(";\n");
            data.append("                overflow: hidden;\n");
            // A frame colour whose alpha is 0 turns the dashed border off by setting its width to
            // 0; otherwise the border is 2px wide.
            data.append("                border-width: ").append((Color.alpha(book.getHotspotFrameColor()) == 0 ? "0" : "2")).append("px; border-color: ").append(ImageUtils.toHexColorRgb(book.getHotspotFrameColor())).append("; border-style: dashed;\n");
            data.append("            }\n");
            data.append("            .hsmediaimage\n");
            data.append("            {\n");
            data.append("                margin: 0px; \n");
            data.append("                padding: 0px; \n");
            data.append("                position: absolute;\n");
            data.append("                background: transparent;\n");
            data.append("                opacity: ").append((hotspotsVisible != null && !hotspotsVisible ? "0" : "1")).append(";\n");
            data.append("                border-width: 0px; border-color: transparent; border-style: none;\n");
            // Media images let taps pass through to the elements below, and buildHotspotHtml gives
            // them no onclick.
            data.append("                pointer-events: none;\n");
            data.append("            }\n");
            data.append("            .hsarticle\n");
            data.append("            {\n");
            data.append("                margin: 0px; \n");
            data.append("                padding: 0px; \n");
            data.append("                position: absolute;\n");
            data.append("                background: ").append(ImageUtils.toHexColorRgb(book.getHotspotBackgroundColor())).append(";\n");
            data.append("                opacity: ").append((articlesVisible != null && !articlesVisible ? "0" : numberFormat.format(Color.alpha(book.getHotspotBackgroundColor()) / 255f))).append(";\n");
            data.append("                overflow: hidden;\n");
            data.append("                border-width: ").append((Color.alpha(book.getHotspotFrameColor()) == 0 ? "0" : "2")).append("px; border-color: ").append(ImageUtils.toHexColorRgb(book.getHotspotFrameColor())).append("; border-style: dashed;\n");
            data.append("            }\n");
            data.append("            .hssearch\n");
            data.append("            {\n");
            data.append("                margin: 0px; \n");
            data.append("                padding: 0px; \n");
            data.append("                position: absolute;\n");
            // Search hits are always drawn as a translucent red box, whatever the hotspot
            // visibility flags are.
            data.append("                background: red;\n");
            data.append("                opacity: 0.3;\n");
            data.append("            }\n");
            data.append("            .hsicon\n");
            data.append("            {\n");
            data.append("                margin: 0px; \n");
            data.append("                padding: 0px; \n");
            data.append("                position: absolute;\n");
            data.append("                opacity: ").append(hotspotsVisible != null && !hotspotsVisible ? "0" : "1").append(";\n");
            data.append("            }\n");
            data.append("            .hsiconarticle\n");
            data.append("            {\n");
            data.append("                margin: 0px; \n");
            data.append("                padding: 0px; \n");
            data.append("                position: absolute;\n");
            data.append("                opacity: ").append(articlesVisible != null && !articlesVisible ? "0" : "1").append(";\n");
            data.append("            }\n");
            data.append("            .container\n");
            data.append("            {\n");
            data.append("               background-color: #fff;\n");
            // Centers the page vertically by splitting the leftover height: a 600 dp container
            // with a 533 dp page gets a top margin of round(67/2) = 34.
            data.append("                margin:").append(Math.round((containerHeight - imgHeight) / 2)).append(" auto; \n");
            data.append("                position: relative; \n");
            data.append("                width: ").append(Math.round(scaled_width)).append("px;\n");
            data.append("                height: ").append(Math.round(imgHeight)).append("px;\n");
            data.append("            }\n");
            data.append("    \n");
            data.append("        </style>");

            data.append("</head>");


            data.append("<body style=\"margin: 0px; padding: 0px; background: #fff;\">\n");
            data.append("<div class=\"container\">\n");

            // Both images are absolutely placed inside this div, the left one at x 0 and the right
            // one at x imgWidth.
            data.append("<div id=\"pagediv\" style=\"background:#FFF;\" width=\"" + Math.round(scaled_width) + "\" height=\"" + Math.round(imgHeight) + "\"  >");
            if (imagePathLeft != null)
                data.append("<img style=\"position:absolute; top:0px; left:0px;\" src=\"" + imagePathLeft + "\" width=\"" + Math.round(imgWidth) + "\" height=\"" + Math.round(imgHeight) + "\" />\n");
            // Only present in double mode; the left image is absent at spread 0, where page 1
            // therefore appears on the right half.
            if (imagePathRight != null)
                data.append("<img style=\"position:absolute; top:0px; left:" + Math.round(imgWidth) + "px;\" src=\"" + imagePathRight + "\" width=\"" + Math.round(imgWidth) + "\" height=\"" + Math.round(imgHeight) + "\" />\n");
            data.append("</div>");

            // Emitted before the hotspots, so the hotspot elements come later in the document and
            // sit on top of it.
            data.append("<div class=\"tapoverlay\" style=\"left: 0px; top: 0px; width: " + Math.round(scaled_width) + "px; height: " + Math.round(imgHeight) + "px; overflow: hidden;\" onclick=\"javascript:contentClicked();\">\n    </div>");

            // load the hotspot data of the displayed pages
            loadPagesAround(position);

            // hotspots
            data.append(buildPageHotspots(pageLeft, imgScale, 0));
            // Hotspot XML for both pages is loaded just before this by loadPagesAround; the right
            // page's boxes are shifted by the rounded left image width.
            data.append(buildPageHotspots(pageRight, imgScale, Math.round(imgWidth)));

            data.append("</div>");
            data.append("</body>");
            data.append("</html>");

            // The HTML is passed as a string with UTF-8 encoding and an empty history URL.
            webView.loadDataWithBaseURL(null, data.toString(), "text/html", "UTF-8", "");

            // Inserted at index 0 of the pager and returned as the item object; destroyItem
            // removes the same view.
            container.addView(webView, 0);

            return webView;
        }

        /**
         * Produces one absolutely positioned box for a hotspot, plus an icon image if the hotspot
         * has an icon position; hsIndex must equal the hotspot's position in the list that
         * JSInterface will index into.
         */
        private String buildHotspotHtml(Hotspot hotspot, BookPage pageLeft, float imgScale, int translateX, int hsIndex)
        {
            // display hotspot
            StringBuilder data = new StringBuilder();
            // Clips the hotspot to the page edge: on a 600-wide page a hotspot at x 550 with width
            // 100 keeps 600-550 = 50.
            int hotspotWidth = Math.min(book.getSizePages().getWidth() - hotspot.getPosition().getX(), hotspot.getPosition().getWidth());
            int hotspotHeight = Math.min(book.getSizePages().getHeight() - hotspot.getPosition().getY(), hotspot.getPosition().getHeight());
            // Page units times imgScale give CSS pixels; translateX moves right-page hotspots past
            // the left image.
            int posX = Math.round((float) hotspot.getPosition().getX() * imgScale) + translateX;
            int posY = Math.round((float) hotspot.getPosition().getY() * imgScale);
            int width = Math.round((float) hotspotWidth * imgScale);
            int height = Math.round((float) hotspotHeight * imgScale);

            // hotspot stylename
            String hotspotstyle;
            // The style class decides visibility: hssearch ignores both flags, hsarticle follows
            // articlesVisible, and hs and hsmediaimage follow hotspotsVisible.
            if(hotspot instanceof HotspotSearchHighlight)
                hotspotstyle = "hssearch";
            else if (hotspot instanceof  HotspotArticle)
                hotspotstyle = "hsarticle";
            else if (hotspot instanceof  HotspotMediaImage)
                 hotspotstyle = "hsmediaimage";
            else
                hotspotstyle = "hs";

            // onclickfunction
            String onClickFunction = (hotspot instanceof HotspotArticle ? "hotspotArticleClicked" : "hotspotClicked");

            // build onclick event - none for search highlights and media images
            String onClickEvent = ((hotspot instanceof HotspotSearchHighlight || hotspot instanceof HotspotMediaImage) ? "" : "onclick=\"javascript:" + onClickFunction + "(" + pageLeft.getPageIndex() + "," + hsIndex + ");");
            // hotspot overlay
            data.append("<div class=\"" + hotspotstyle + "\" style=\"left:" + posX + "px; top:" + posY + "px; width:" + width + "px; height:" + height + "px;\" " + onClickEvent + "\">");
            // Media images are drawn inside their box, scaled to fit and anchored top-left.
            if(hotspot instanceof HotspotMediaImage)
            {
                String imagePath = ((HotspotMediaImage)hotspot).getMediaPath();
                if (!imagePath.startsWith("http://") && !imagePath.toLowerCase().startsWith("https://"))
                {
                    imagePath = "file://" + bookDir + File.separator + "hotspotmediaimage" + File.separator + ((HotspotMediaImage)hotspot).getMediaPath();
                }
                data.append("<img width=\"100%\" height=\"100%\" style=\"object-fit: contain; object-position: top left;\" src=\"" + imagePath + "\" style=\"left:" + posX + "px; top:" + posY + "px; width:" + width + "px; height:" + height + "px;\"/>");
            }
            data.append("</div>");

            // hotspot icon
            if (hotspot.getIconPosition() != null)
            {
                // display hotspot icon
                posX = Math.round((float) hotspot.getIconPosition().getX() * imgScale) + translateX;
                posY = Math.round((float) hotspot.getIconPosition().getY() * imgScale);
                width = Math.round((float) hotspot.getIconPosition().getWidth() * imgScale);
                height = Math.round((float) hotspot.getIconPosition().getHeight() * imgScale);
                // The icon is an Android resource id; it travels through the URL so the
                // interceptor can render it with the book's icon colours.
                int iconResId = hotspot.getIcon();
                // The icon takes the same onclick as its box, so tapping either runs the same
                // action.
                String iconPath = "file://" + bookDir + File.separator + "hotspoticon" + File.separator + Integer.toString(iconResId) + ".png";
                data.append("<img class=\"" + (hotspot instanceof HotspotArticle ? "hsiconarticle" : "hsicon") + "\" src=\"" + iconPath + "\" style=\"left:" + posX + "px; top:" + posY + "px; width:" + width + "px; height:" + height + "px;\" " + onClickEvent + "\">");
            }
            return data.toString();
        }

        /**
         * Appends HTML for a page's regular hotspots, articles and search highlights, in that
         * order; a null page yields an empty string.
         */
        private String buildPageHotspots(BookPage page, float imgScale, int translateX)
        {
            StringBuilder data = new StringBuilder();
            if (page != null)
            {
                int index;

                // hotspots
                index = 0;
                // Regular hotspots and articles each count from 0 so the index matches
                // page.getHotspots() or page.getHotspotsArticles() in JSInterface.
                for (Hotspot hotspot : page.getHotspots())
                {
                    data.append(buildHotspotHtml(hotspot, page, imgScale, translateX, index));
                    index++;
                }

                // hotspots articles
                index = 0;
                for (HotspotArticle hotspot : page.getHotspotsArticles())
                {
                    data.append(buildHotspotHtml(hotspot, page, imgScale, translateX, index));
                    index++;
                }

                // search highlights
                for (HotspotSearchHighlight hotspot : page.getHotspotsSearchHighlights())
                {
                    // Search highlights use their own stored index; they get no onclick, so this
                    // index is never sent back.
                    data.append(buildHotspotHtml(hotspot, page, imgScale, translateX, hotspot.getIndex()));
                }

            }
            return data.toString();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // The item object is the WebView itself, so removing it from the container is all the
            // teardown done here.
            container.removeView((WebView)object);
        }

        @Override
        public void startUpdate(ViewGroup container)
        {
        }

        @Override
        public void finishUpdate(ViewGroup container)
        {
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // Matches by tag string, for example "page3" on both sides.
            return view.getTag().equals(((WebView)object).getTag());
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public Parcelable saveState()
        {
            // Returning null means the pager restores no adapter state; the page position is kept
            // in currentPage and the saved instance bundle instead.
            return null;
        }

        @Override
        public int getItemPosition(Object object)
        {
            // Every item is reported as changed, so notifyDataSetChanged destroys and rebuilds all
            // WebViews with fresh HTML.
            return POSITION_NONE;
        }
    }

    /**
     * Clamps the 1-based page number into 1..page count (0 gives 1, 999 gives the last page),
     * moves the pager, then refreshes submenus, page progress, bookmark icons, statistics and the
     * saved last position.
     */
    public void showPage(int pageNumber)
    {
        // The adapter is created on the first call, which openBook makes after layout, so
        // instantiateItem can read a measured readerLayout.
        if (adapter == null)
        {
            // init pager
            adapter = new ReaderPagerAdapter();
            pager.setAdapter(adapter);
            // Keeps one neighbour on each side alive, so adjacent pages are already rendered when
            // the user swipes.
            pager.setOffscreenPageLimit(1);

            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageScrolled(int i, float v, int i1)
                {
                }

                @Override
                public void onPageSelected(int position)
                {
                    // A user swipe gives a position that differs from the current page's index and
                    // runs advancePage; when showPage itself sets the item, the index already
                    // matches currentPage, so the two do not call each other in a loop.
                    if (position != toPageIndex(currentPage))
                        advancePage();
                }

                @Override
                public void onPageScrollStateChanged(int i)
                {
                }
            });

        }

        // set page inside bounds
        currentPage = Math.min(Math.max(1, pageNumber), book.getPages().size());

        // set page in pager
        if (pager.getCurrentItem() != toPageIndex(currentPage))
            pager.setCurrentItem(toPageIndex(currentPage), false);

        // update pages on all submenus
        if (hotspotsFragment != null)
        {
            // Enrichment lists and sharing labels follow currentPage, so they are refreshed after
            // it changes.
            hotspotsFragment.updateCurrentPage();
        }

        if (articlesFragment != null)
        {
            articlesFragment.updateCurrentPage();
        }

        if (sharingFragment != null)
        {
            sharingFragment.updateLabels();
        }

        // update reader in parent activity
        ReaderContainerActivity activity = (ReaderContainerActivity) getActivity();

        // update progressbar
        String progress;
        // Double mode shows the spread's left page number: currentPage 5 gives 4 and then "4-5";
        // page 1 gives "1" because it stands alone, and the last even page gives just that number.
        if (viewMode == ViewMode.SINGLEPAGE)
        {
            progress = Integer.toString(currentPage);
        }
        else
        {
            int i = Math.max(1, currentPage % 2 != 0 ? currentPage - 1 : currentPage);
            progress = Integer.toString(i);
            if (i > 1 && i < book.getPages().size())
            {
                progress += "-" + Integer.toString(i + 1);
            }
        }
        // Passes the formatted label and 0-based current and last indices, which the activity uses
        // for its progress display.
        activity.updatePageProgress
                (
                        String.format(getResources().getString(R.string.lvb_reader_page_progress), progress, book.getPages().size()),
                        currentPage - 1,
                        book.getPages().size() - 1
                );

        // update bookmarks
        if (viewMode != ViewMode.SINGLEPAGE)
        {
            // A bookmark is a PDF-type entry whose target is the page number as text; the left
            // page is computed just as in toggleLeftPageBookmark.
            int i = Math.max(1, currentPage % 2 != 0 ? currentPage - 1 : currentPage);
            boolean leftBookmarked = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).equalTo("target", Integer.toString(i)).findFirst() != null;
            // Full spreads report both pages; page 1 appears on the right, so its state goes to
            // the right slot; a final lone page goes to the left slot.
            if (i > 1 && i < book.getPages().size())
            {
                boolean rightBookmarked = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).equalTo("target", Integer.toString(i + 1)).findFirst() != null;
                activity.updateBookmarks(leftBookmarked, rightBookmarked);
            }
            else if (currentPage == 1)
            {
                // The spread at position 0 has no left page, so the left icon gets null.
                activity.updateBookmarks(null, leftBookmarked);
            }
            else
            {
                activity.updateBookmarks(leftBookmarked, null);
            }
        }
        else
        {
            // Single mode always reports through the right slot and passes null for the left one.
            boolean singlePageBookmarked = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).equalTo("target", Integer.toString(currentPage)).findFirst() != null;
            activity.updateBookmarks(null, singlePageBookmarked);
        }

        // statistics
        app.statisticsProvider.logPageView(book, currentPage);

        // update last position flag
        saveLastPosition();
    }

    /**
     * Turns the pager's new position back into a page number: single mode adds 1, double mode
     * takes the spread's left page (position 3 gives page 6, position 0 gives page 1).
     */
    private void advancePage()
    {
        int newPageIndex = pager.getCurrentItem();
        if (viewMode == ViewMode.SINGLEPAGE)
            newPageIndex++;
        else
            newPageIndex = Math.max(1, newPageIndex * 2);
        // showPage sets the pager item too, but it already matches here, so no second scroll
        // happens.
        showPage(newPageIndex);
    }

    /**
     * Must run after layout and after bookDir and book are set; it fills the book from XML,
     * chooses the view mode from orientation and shows the first page.
     */
    private void openBook()
    {
        String pathHotspots = bookDir + File.separator + "xml" + File.separator + "book.xml";

        // process book xml
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                try
                {
                    // The parser writes into the managed book object, which is why it runs inside
                    // a Realm transaction; a missing book.xml is only printed and the book keeps
                    // what it already held.
                    new BookXmlParser(book, new FileInputStream(pathHotspots), app.configuration.getSettings()).parseBook(realm);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

        });

        // set view type (Landscape/Portrait)
        viewMode = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? ViewMode.DOUBLEPAGE : ViewMode.SINGLEPAGE);

        // open page
        if (!stateRestored)
            restoreInitialPosition();
        // currentPage is either from the saved state, which skipped restoreInitialPosition, or
        // from that method.
        showPage(currentPage);
    }

    /**
     * Takes a pager position, not a page number, and parses the XML of the one or two pages it
     * shows, skipping pages whose content is already initialized.
     */
    private void loadPagesAround(int pageIndexViewMode)
    {
        // separate page xml files are only loaded when page splitting is enabled on the book
        if(!book.isPageSplittingEnabled())
            return;

        // load first page
        BookPage page1 = getLeftPage(pageIndexViewMode);
        // The isContentInitialized check keeps each page's XML from being parsed again when the
        // page is rebuilt or revisited.
        if (page1 != null && !page1.isContentInitialized())
            loadPageXml(page1.getPageIndex());

        // load second page
        BookPage page2 = getRightPage(pageIndexViewMode);
        if (page2 != null && !page2.isContentInitialized())
            loadPageXml(page2.getPageIndex());
    }

    /**
     * Page files are 1-based, so index 4 reads xml/page_5.xml; a missing file is skipped and the
     * page keeps no extra hotspots.
     */
    private void loadPageXml(int pageIndex)
    {
        String pathHotspots = bookDir + File.separator + "xml" + File.separator + "page_" + Integer.toString(pageIndex + 1) + ".xml";
        File fi = new File(pathHotspots);
        if (fi.exists())
        {
            // get hotspots and tags for
            try
            {
                new BookXmlParser(book, new FileInputStream(fi), app.configuration.getSettings()).parsePage(pageIndex);
            }
            catch (FileNotFoundException e)
            {
                Log.e("SELTATEC", "could not parse hotspots for page: " + Integer.toString(pageIndex + 1));
            }
        }
    }

    /**
     * Prints the single-page PDF for a 1-based page number.
     */
    private void printPage(int pageNumber)
    {
        String path = bookDir + File.separator + "downloads" + File.separator + "seite_" + pageNumber + ".pdf";
        printFile(path);
    }

    /**
     * Empties every page's highlight list; the pager is not refreshed here, so callers follow with
     * notifyDataSetChanged.
     */
    public void clearSearchHighlights()
    {
        for (BookPage page : book.getPages())
        {
            page.getHotspotsSearchHighlights().clear();
        }
    }

    /**
     * Stores currentPage on the book in its own transaction on every page change, so reopening the
     * book without a target returns here.
     */
    private void saveLastPosition()
    {
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                book.setLastPositionPdf(currentPage);
            }
        });
    }

    /**
     * Posted to the handler so the reader-mode switch runs on the main thread even when called
     * from the JavaScript bridge.
     */
    private void openArticle(final HotspotArticle hotspot)
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((ReaderContainerActivity) getActivity()).setReaderMode(ReaderContainerActivity.ReaderMode.EPUB, hotspot.getEpubLocation(), null);
            }
        });

    }

    /**
     * Dispatches on the hotspot's type: internal links change page, external links and media start
     * activities, popups open dialogs. The hotspot and book id are stored on the application
     * object before that, and the dialog fragments created here receive no arguments.
     */
    private void handleHotspot(Hotspot hotspot)
    {
        app.activeBookId = bookId;
        app.activeHotspot = hotspot;
        app.statisticsProvider.logHotspotSelect(book, currentPage, hotspot);
        // The first three checks use exact class equality, so only those exact classes match them,
        // while the later ones use instanceof.
        if (hotspot.getClass() == HotspotLinkInternal.class)
        {
            int page = ((HotspotLinkInternal) hotspot).getTargetPageNumber();
            ReaderContainerActivity activity = (ReaderContainerActivity) getActivity();
            activity.hideMenu();
            showPage(page);
        }
        else if (hotspot.getClass() == HotspotLinkExternal.class)
        {
            Intent intent = null;
            String url = ((HotspotLinkExternal) hotspot).getUrl();

            // Scheme checks are case-insensitive; mailto links go straight to the system view
            // handler.
            if (url.toLowerCase().startsWith("mailto:"))
            {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            else if (url.toLowerCase().startsWith("http:") || url.toLowerCase().startsWith("https:"))
            {
                // https pages open in the in-app web view activity and plain http in the system
                // viewer; both first pass through appendNoRegParam.
                boolean isHttpsUrl = url.toLowerCase().startsWith("https:");
                url = appendNoRegParam(url);
                if(isHttpsUrl)
                {
                    intent = new Intent(getActivity(), ExternalWebViewActivity.class);
                    intent.putExtra("URL_TO_LOAD", url);
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }
            }
            else
            {
                // Any other value is taken as a file path relative to the book directory and
                // shared through the content provider with a temporary read grant.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ContentProviderExternalFile.URI_PREFIX + bookDir + "/" + url));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivity(intent);
        }
        else if (hotspot.getClass() == HotspotProductLink.class)
        {
            // A product search starts only when the connection check passes; the hotspot's URL
            // field carries the product id, and results arrive in onSearchResults.
            if (app.checkInternetConnection(getActivity()))
            {
                String productId = ((HotspotProductLink) hotspot).getUrl();
                app.basketProvider.startProductSearch(getActivity(), productId, true, this);
            }
        }
        else if (hotspot instanceof HotspotSlideshow)
        {
            Intent intent = new Intent(getActivity(), SlideshowActivity.class);
            startActivity(intent);
        }
        else if (hotspot instanceof HotspotVideoPlayer)
        {
            HotspotVideoPlayer vp = (HotspotVideoPlayer) hotspot;
            String youtubeId = vp.getYoutubeId();
            String vimeoId = vp.getVimeoId();

            // A YouTube id is tried in the app first via its scheme, and if no app handles it the
            // web URL is opened instead; Vimeo ids open the player URL.
            if (StringUtils.isNotBlank(youtubeId))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + youtubeId));
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + youtubeId));
                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException ex)
                {
                    // failed to start the youtube app, so open youtube in the browser
                    startActivity(webIntent);
                }
            }
            else if (StringUtils.isNotBlank(vimeoId))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://player.vimeo.com/video/" + vimeoId));
                startActivity(intent);
            }
            else
            {
                if (getResources().getString(R.string.device_size).equals("SMALL"))
                {
                    Uri videoUri;

                    // On small devices an online MP4 is played from its stored name as a URI, and
                    // a local one from the book folder under booksPath.
                    if(vp.getFileMP4().getLocation() == de.seltatec.android.model.resources.File.Location.ONLINE)
                        videoUri = Uri.parse(vp.getFileMP4().getName());
                    else
                        videoUri = Uri.fromFile(new File(app.booksPath + "/" + bookId + "/" + vp.getFileMP4().getPath()));

                    // video player activity on phones
                    VideoPlayerActivity.launch(getActivity(), videoUri.toString());
                }
                else
                {
                    // Larger devices show the media dialog instead of a separate activity.
                    DialogFragment dialog = HotspotVideoPlayerDialogFragment.newInstance();
                    dialog.show(getActivity().getSupportFragmentManager(), "popUpDialog");
                }
            }
        }
        else if (hotspot instanceof HotspotAudioPlayer)
        {
            // Audio hotspots use the same dialog as video.
            DialogFragment dialog = HotspotVideoPlayerDialogFragment.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), "popUpDialog");
        }
        else if (hotspot instanceof HotspotInfoPopup)
        {
            DialogFragment dialog = HotspotInfoPopupDialogFragment.newInstance();
            dialog.show(getActivity().getSupportFragmentManager(), "popUpDialog");
        }
        else if (hotspot instanceof HotspotPhonecall)
        {
            // start phonecall
            String phoneNumber = ((HotspotPhonecall)hotspot).getNumber();
            try
            {
                // ACTION_DIAL only opens the dialer with the number filled in; any failure is
                // printed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams the given PDF file unchanged to the print system; its page size and layout are not
     * altered.
     */
    private void printFile(final String path)
    {
        PrintDocumentAdapter printAdapter = new PrintDocumentAdapter()
        {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras)
            {
                // onLayout reports a document-type job named after the book, with the page count
                // left unknown.
                if (cancellationSignal.isCanceled())
                {
                    callback.onLayoutCancelled();
                    return;
                }
                // The second argument to onLayoutFinished is true, telling the framework the
                // layout has changed.
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(book.getTitle()).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build();
                callback.onLayoutFinished(info, true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback)
            {
                InputStream input = null;
                OutputStream output = null;
                try
                {
                    // Only opened in onWrite, so a missing PDF surfaces as onWriteFailed rather
                    // than failing before the print dialog.
                    input = new FileInputStream(path);
                    output = new FileOutputStream(destination.getFileDescriptor());

                    // copy the pdf to the print output
                    byte[] buf = new byte[1024];
                    int bytesRead;
                    // Copies in 1 KB chunks until read returns no more data.
                    while ((bytesRead = input.read(buf)) > 0)
                    {
                        output.write(buf, 0, bytesRead);
                    }
                    // All pages are reported as written, whatever range was requested.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
                catch (FileNotFoundException e)
                {
                    // nothing is printed
                    callback.onWriteFailed(e.getMessage());
                }
                catch (Exception e)
                {
                    // nothing is printed
                    callback.onWriteFailed(e.getMessage());
                }
                finally
                {
                    try
                    {
                        if (input != null)
                            input.close();
                        if (output != null)
                            output.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        printManager.print(getString(R.string.app_name) + " " + book.getTitle(), printAdapter, null);
    }

    /**
     * Adds or removes the PDF bookmark for a 1-based page and returns the new state: true when
     * added, false when removed.
     */
    private boolean toggleBookmark(final int pageNumber)
    {
        // Matching uses the page number as text, the same form written by setTarget below and read
        // back by getBookmarkPages.
        RealmQuery<Bookmark> query = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).equalTo("target", Integer.toString(pageNumber));
        final Bookmark bm = query.findFirst();
        if (bm != null)  // existing, remove it
        {
            realm.executeTransaction(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    bm.deleteFromRealm();
                }
            });
            return false;
        }
        else  // not set, set it
        {
            // The new bookmark is built unmanaged and becomes stored when added to the book's list
            // inside the transaction.
            final Bookmark bookmark = new Bookmark();
            bookmark.setBookmarkType(Bookmark.BookmarkType.PDF.getValue());
            bookmark.setTarget(Integer.toString(pageNumber));

            realm.executeTransaction(new Realm.Transaction()
            {
                @Override
                public void execute(Realm realm)
                {
                    book.getBookmarks().add(bookmark);
                }
            });
            return true;
        }
    }

    /**
     * Formats opacity values for the generated CSS.
     */
    private static NumberFormat numberFormat;

    static
    {
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // Forces a dot separator so opacity is never written with a comma in locales such as
        // German; pattern 0.0 turns 0.502 into "0.5" and 1 into "1.0".
        symbols.setDecimalSeparator('.');
        numberFormat = new DecimalFormat("0.0", symbols);
    }

    // HELPERS
    private boolean isInsideBookDir(File file) throws IOException
    {
        // Both sides are made canonical, resolving .. and symbolic links, before the prefix test.
        String base = new File(bookDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        // The trailing separator stops a sibling folder from passing: with base /books/12, the
        // path /books/123/x does not start with /books/12/.
        return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * For one specific shop URL form that carries a prodId and lacks &noreg, appends &noreg; for
     * example ...?prodId=7 becomes ...?prodId=7&noreg. Other URLs are returned unchanged.
     */
    private String appendNoRegParam(String url)
    {
        if(url.contains("www.product-shop.example/cms/wm?") && url.contains("prodId=") && !url.contains("&noreg"))
            url += "&noreg";
        return url;
    }

    /**
     * Hands the page's single-page PDF to another app through the content provider, with a
     * temporary read grant.
     */
    private void openPdfPageExternally(int pageNumber)
    {
        Intent intent = null;
        String path = bookDir + File.separator + "downloads" + File.separator + "seite_" + Integer.toString(pageNumber) + ".pdf";

        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ContentProviderExternalFile.URI_PREFIX + path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Returns the 1-based page of the first article whose EPUB location equals the given one;
     * failing that, the first article whose location starts with it; else null.
     */
    private Integer findPageForEpubLocation(String epubLocation)
    {
        Integer result = null;
        for (BookPage bookPage : book.getPages())
        {
            for (HotspotArticle hotspot : bookPage.getHotspotsArticles())
            {
                if (hotspot.getEpubLocation() != null && hotspot.getEpubLocation().equals(epubLocation))
                {
                    // An exact match ends the search at once, even after an earlier prefix match.
                    return bookPage.getPageIndex() + 1;
                }
                else if (result == null && hotspot.getEpubLocation() != null && hotspot.getEpubLocation().startsWith(epubLocation))
                {
                    // Only the first prefix match is kept, so "ch2" matches "ch2#p1" before any
                    // later "ch2#p4".
                    result = bookPage.getPageIndex() + 1;
                }
            }
        }
        return result;
    }

    /**
     * Searches every volume and section; with duplicate titles the last match found wins, since
     * the loop does not stop.
     */
    private Integer findChapterPage(String chapterTitle)
    {
        Integer result = null;
        for (BookVolume bv : book.getVolumes())
        {
            for (BookSection section : bv.getSections())
            {
                for (Pair<BookChapter, Integer> p : section.chapterList(true))
                {
                    BookChapter chapter = p.first;
                    if (chapter.getTitle().equals(chapterTitle))
                    {
                        // Chapter targets are page numbers as text; a non-numeric target throws
                        // NumberFormatException.
                        result = Integer.parseInt(chapter.getTarget());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Runs only on a fresh start; it sets the visibility defaults and picks the first page from
     * the arguments or the saved position.
     */
    private void restoreInitialPosition()
    {
        // set hotspots initial state
        if (hotspotsVisible == null)
        {
            // Both flags start from the same book setting.
            hotspotsVisible = book.isHotspotsInitiallyVisible();
        }
        if (articlesVisible == null)
        {
            articlesVisible = book.isHotspotsInitiallyVisible();
        }

        // set initial page
        int initialPage;
        // Priority: a positive numeric target is a page; otherwise a target matching an article's
        // EPUB location; then a chapter title; else the last stored position. For example "12"
        // opens page 12, and "0" falls through to the other checks.
        String argInitialTarget = getArguments().getString("initialTarget");
        String argInitialChapter = getArguments().getString("initialChapter");

        // open page, epublocation or chapter
        if (StringUtils.isNotBlank(argInitialTarget) && StringUtils.isNumeric(argInitialTarget) && Integer.parseInt(argInitialTarget) > 0)
        {
            // page
            initialPage = Integer.parseInt(argInitialTarget);
        }
        else if (StringUtils.isNotEmpty(argInitialTarget) && findPageForEpubLocation(argInitialTarget) != null)
        {
            // epublocation
            initialPage = findPageForEpubLocation(argInitialTarget);
        }
        else if (StringUtils.isNotBlank(argInitialChapter) && findChapterPage(argInitialChapter) != null)
        {
            // chapter
            initialPage = findChapterPage(argInitialChapter);
        }
        else
        {
            // last page
            initialPage = book.getLastPositionPdf();
        }

        // The value need not be in range here; showPage clamps it, so a stored position of 0 opens
        // page 1.
        this.currentPage = initialPage;
        stateRestored = true;
    }

    /**
     * Converts the live bookmark results to page numbers for the thumbnails view.
     */
    private ArrayList<Integer> getBookmarkPages()
    {
        ArrayList<Integer> ret = new ArrayList<>();
        for (Bookmark b : bookmarks)
            ret.add(Integer.parseInt(b.getTarget()));
        return ret;
    }

    /**
     * Called both when the thumbnails menu opens and by the Realm change listener, keeping the
     * thumbnails' bookmark marks current.
     */
    private void updateBookmarks(RealmResults<Bookmark> bookmarks)
    {
        this.bookmarks = bookmarks;
        if (thumbnailsFragment != null)
        {
            thumbnailsFragment.setBookmarkedPages(getBookmarkPages());
        }
    }

    /**
     * Lists the 1-based page numbers on screen: in double mode pager item 0 gives [1] and item 2
     * gives [4, 5].
     */
    private int[] computePageNumbers()
    {
        List<Integer> pageNumbers = new ArrayList<>();
        int pageIndex = pager.getCurrentItem();
        BookPage page1 = getLeftPage(pageIndex);
        if (page1 != null)
            pageNumbers.add(page1.getPageIndex() + 1);
        BookPage page2 = getRightPage(pageIndex);
        if (page2 != null)
            pageNumbers.add(page2.getPageIndex() + 1);
        // Unboxes into an int array of one or two entries.
        return ArrayUtils.toPrimitive((pageNumbers.toArray(new Integer[0])));
    }

    /**
     * Takes a pager position; the page XML is loaded first so the lists are filled when page
     * splitting is on.
     */
    private List<Hotspot> getHotspotsForPage(int pageIndex)
    {
        List<Hotspot> allHotspots = new ArrayList<>();

        // first page
        loadPagesAround(pageIndex);
        BookPage page1 = getLeftPage(pageIndex);
        if (page1 != null)
        {
            allHotspots.addAll(page1.getHotspots());
        }

        // second page
        BookPage page2 = getRightPage(pageIndex);
        if (page2 != null)
        {
            allHotspots.addAll(page2.getHotspots());
        }

        return allHotspots;
    }

    /**
     * Same as getHotspotsForPage, but collects the article hotspots of the visible pages.
     */
    private List<HotspotArticle> getArticlesForPage(int pageIndex)
    {
        List<HotspotArticle> allArticles = new ArrayList<>();

        // first page
        loadPagesAround(pageIndex);
        BookPage page1 = getLeftPage(pageIndex);
        if (page1 != null)
        {
            allArticles.addAll(page1.getHotspotsArticles());
        }

        // second page
        BookPage page2 = getRightPage(pageIndex);
        if (page2 != null)
        {
            allArticles.addAll(page2.getHotspotsArticles());
        }

        return allArticles;
    }

    /**
     * Maps a 1-based page number to its pager position.
     */
    private int toPageIndex(int pageNumber)
    {
        int index;
        if (viewMode == ViewMode.DOUBLEPAGE)
        {
            // Odd pages step back to the even page on the left of their spread: page 5 gives 4 and
            // then position 2, page 1 gives 0 and then position 0, page 10 gives position 5.
            index = pageNumber % 2 != 0 ? pageNumber - 1 : pageNumber;  // line up left
            index = index / 2;
        }
        else
        {
            index = pageNumber - 1;
        }

        return index;
    }

    // variables

    private String bookId;
    /**
     * Root folder of the book under the app's books path; all page images, PDFs, XML and
     * thumbnails are resolved below it.
     */
    private String bookDir;
    private Book book;
    private Realm realm;
    private Handler handler;
    private PdfiumCore pdfium;
    private ViewPager pager;
    private ViewGroup readerLayout;
    /**
     * 1-based number of the page being shown; in double mode it may be either page of the spread.
     */
    private int currentPage;
    /**
     * Decided from orientation in openBook; every index conversion in this class depends on it.
     */
    public ViewMode viewMode;
    private SeltatecAndroidApplication app;
    /**
     * Null until the first showPage call.
     */
    private ReaderPagerAdapter adapter;
    /**
     * Rendered hotspot icons keyed by resource id as text; written from the WebView's request
     * callbacks.
     */
    private Map<String, Bitmap> bitmapCache = new ConcurrentHashMap<>();

    /**
     * Null means not yet chosen; restoreInitialPosition fills it from the book, and the saved
     * state restores it.
     */
    private Boolean hotspotsVisible = null;
    private Boolean articlesVisible = null;

    private ChaptersFragment chaptersFragment;
    private ThumbnailsFragment thumbnailsFragment;
    private EnrichmentsFragment hotspotsFragment;
    private EnrichmentsFragment articlesFragment;
    private SharingFragment sharingFragment;
    private SearchFragment searchFragment;
    /**
     * Live Realm query of PDF bookmarks, created when the thumbnails menu is first opened; its
     * change listener is removed in onDestroy.
     */
    private RealmResults<Bookmark> bookmarks;
    /**
     * Built once by getSubmenuItems; getSubmenuFragment indexes into it.
     */
    private List<ReaderContainerActivity.SubmenuItem> submenuItems;
    /**
     * True once the page has come from saved state or restoreInitialPosition, so openBook does not
     * apply the argument target again.
     */
    private boolean stateRestored = false;

    // OVERRIDES
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without a parent, so the layout's root layout parameters are not applied here.
        return inflater.inflate(R.layout.reader, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Both views are used only after openBook runs: readerLayout for its measured size and
        // pager for the adapter.
        readerLayout = (ViewGroup) view.findViewById(R.id.layout_reader);
        pager = (ViewPager) view.findViewById(R.id.readerpager);
    }

    /**
     * Picks the book id from saved state or the arguments, loads the book, marks PDF as its last
     * reader mode and defers openBook until readerLayout has been laid out.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // With saved state the page and visibility flags come back from the bundle, and
        // stateRestored stops restoreInitialPosition from replacing them.
        if (savedInstanceState != null)
        {
            // restore instance state
            bookId = savedInstanceState.getString("BOOK_ID");

            // other (dynamic) settings
            currentPage = savedInstanceState.getInt("currentPageNumber");
            hotspotsVisible = savedInstanceState.getBoolean("hotspotsVisible");
            articlesVisible = savedInstanceState.getBoolean("articlesVisible");
            // prevent overriding with initialtarget from args
            stateRestored = true;
        }
        else
        {
            bookId = getArguments().getString("BOOK_ID");
        }

        // app and realm are already set by onCreate, which runs before this method.
        bookDir = app.booksPath + File.separator + bookId;
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        // remember the pdf reader as last reader mode of the book
        realm.executeTransaction(new Realm.Transaction()
        {
            @Override
            public void execute(Realm realm)
            {
                // Recorded so the book reopens in the PDF reader next time.
                book.setLastReaderMode(ReaderContainerActivity.ReaderMode.PDF.name());
            }
        });

        // The posted runnable runs after the layout pass, so the sizes that instantiateItem reads
        // are known.
        readerLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // open book
                openBook();
            }
        });
    }

    /**
     * Sets up the shared objects the rest of the class uses: the application, this fragment's own
     * Realm instance, the PDF renderer and a Handler bound to the thread running onCreate, which
     * the JavaScript callbacks post to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // reference app
        app = (SeltatecAndroidApplication) getActivity().getApplication();

        // create realm instance
        realm = Realm.getDefaultInstance();

        // pdf engine
        pdfium = new PdfiumCore(getActivity());

        // handler
        handler = new Handler();
    }

    /**
     * The bookmark listener is removed before the Realm instance that owns it is closed.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // remove listener
        if (bookmarks != null)
            bookmarks.removeAllChangeListeners();

        // close realm instance
        realm.close();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // track app usage
        app.statisticsProvider.logScreenView("PDF-Reader", null);
    }

    /**
     * Keys match those read in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // persist fragment state

        // book
        bundle.putString("BOOK_ID", bookId);

        // other (dynamic) settings
        bundle.putInt("currentPageNumber", currentPage);
        bundle.putBoolean("hotspotsVisible", hotspotsVisible);
        bundle.putBoolean("articlesVisible", articlesVisible);

        super.onSaveInstanceState(bundle);
    }

    /**
     * Builds the submenu list once; entries for articles and sharing depend on the available
     * reader modes and book flags, so positions are not fixed.
     */
    @Override
    public List<ReaderContainerActivity.SubmenuItem> getSubmenuItems()
    {
        if (submenuItems == null)
        {
            submenuItems = new ArrayList<>();

            // chapters
            submenuItems.add(
                    new ReaderContainerActivity.SubmenuItem(
                            getResources().getString(R.string.lvb_reader_toc_title),
                            R.drawable.icon_button_chapters,
                            false)
            );

            // thumbs
            submenuItems.add(
                    new ReaderContainerActivity.SubmenuItem(
                            getResources().getString(R.string.lvb_reader_button_thumbnails),
                            R.drawable.icon_button_thumbs,
                            false)
            );

            // search
            submenuItems.add(
                    new ReaderContainerActivity.SubmenuItem(
                            getResources().getString(R.string.lvb_reader_button_search),
                            R.drawable.icon_button_search,
                            false)
            );

            // hotspots / articles
            submenuItems.add(
                    new ReaderContainerActivity.SubmenuItem(
                            getResources().getString(R.string.lvb_reader_button_hotspots),
                            R.drawable.icon_button_hotspots,
                            false)
            );
            // Articles lead into the EPUB reader, so that entry appears only when that mode is
            // available.
            if (((ReaderContainerActivity) getActivity()).availableReaderModes.contains(ReaderContainerActivity.ReaderMode.EPUB))
            {
                submenuItems.add(
                        new ReaderContainerActivity.SubmenuItem(
                                getResources().getString(R.string.lvb_reader_button_articles),
                                R.drawable.icon_button_articles,
                                false)
                );
            }

            // sharing
            if (book.isPrintingEnabled() || book.isDownloadsEnabled())
            {
                // Sharing appears only when printing or downloads are enabled for the book.
                submenuItems.add(
                        new ReaderContainerActivity.SubmenuItem(
                                getResources().getString(R.string.lvb_reader_button_share),
                                R.drawable.icon_button_sharing,
                                false)
                );
            }
        }
        return submenuItems;
    }

    /**
     * Matches the chosen entry by its title string rather than its index, because optional entries
     * shift positions; each fragment is created once and reused.
     */
    @Override
    public Fragment getSubmenuFragment(int index)
    {
        Fragment fragment = null;
        ReaderContainerActivity.SubmenuItem item = submenuItems.get(index);
        if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_toc_title)))
        {
            if (chaptersFragment == null)
            {
                chaptersFragment = ChaptersFragment.newInstance(this.bookId, book.getPageNumbersPrint());
                chaptersFragment.setChapterSelectionListener(this);
            }
            fragment = chaptersFragment;
        }
        else if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_button_thumbnails)))
        {
            if (thumbnailsFragment == null)
            {
                // The bookmark query and its change listener are set up only once, together with
                // the thumbnails fragment.
                bookmarks = book.getBookmarks().where().equalTo("bookmarkType", Bookmark.BookmarkType.PDF.getValue()).findAll();
                thumbnailsFragment = ThumbnailsFragment.newInstance(this.bookId, book.getPages().size(), book.getPageNumbersPrint(), getBookmarkPages());
                thumbnailsFragment.setSelectionListener(this);
                // Later bookmark changes, including toggles from the reader, are pushed to the
                // thumbnails through updateBookmarks.
                bookmarks.addChangeListener(new RealmChangeListener<RealmResults<Bookmark>>()
                {
                    @Override
                    public void onChange(RealmResults<Bookmark> bookmarks)
                    {
                        updateBookmarks(bookmarks);
                    }
                });
            }
            // Refreshes the marks each time the menu is opened, not only on changes.
            updateBookmarks(bookmarks);
            fragment = thumbnailsFragment;
        }
        else if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_button_search)))
        {
            if (searchFragment == null)
            {
                searchFragment = SearchFragment.newInstance(this.bookId, book.getSizePages().getWidth(), book.getSizePages().getHeight(), book.getPages().size());
                searchFragment.setSelectionListener(this);
            }
            fragment = searchFragment;
        }
        else if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_button_share)))
        {
            if (sharingFragment == null)
            {
                sharingFragment = SharingFragment.newInstance(book.isPrintingEnabled(), book.isDownloadsEnabled(), book.isSharingEnabled());
                sharingFragment.setSelectionListener(this);
            }
            fragment = sharingFragment;
        }
        else if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_button_hotspots)))
        {
            if (hotspotsFragment == null)
            {
                hotspotsFragment = EnrichmentsFragment.newInstance(EnrichmentsFragment.EnrichmentsMode.HOTSPOTS, book.getPageNumbersPrint(), hotspotsVisible);
                hotspotsFragment.setSelectionListener(this);
            }
            fragment = hotspotsFragment;
        }
        else if (item.getTitle().equals(getResources().getString(R.string.lvb_reader_button_articles)))
        {
            if (articlesFragment == null)
            {
                articlesFragment = EnrichmentsFragment.newInstance(EnrichmentsFragment.EnrichmentsMode.ARTICLES, book.getPageNumbersPrint(), articlesVisible);
                articlesFragment.setSelectionListener(this);
            }
            fragment = articlesFragment;
        }

        return fragment;
    }

    /**
     * Menu selections close the menu before jumping, since showPage does not close it.
     */
    @Override
    public void onChapterSelected(int pageNumber)
    {
        ((ReaderContainerActivity) getActivity()).hideMenu();
        showPage(pageNumber);
    }

    @Override
    public void onThumbnailSelected(int pageNumber)
    {
        ((ReaderContainerActivity) getActivity()).hideMenu();
        showPage(pageNumber);
    }

    /**
     * Thumbnail files sit under thumbs/ in the book folder and are named by the page number.
     */
    public String getThumbnailPath(long pageNumber)
    {
        return bookDir + "/thumbs/" + Long.toString(pageNumber) + ".jpg";
    }

    public void onMenuOpened()
    {

    }

    public void onMenuClosed()
    {

    }

    public void onSubmenuClosed()
    {

    }

    /**
     * Download means opening the page PDF in another app.
     */
    @Override
    public void onDownload(int selectedPage)
    {
        openPdfPageExternally(selectedPage);
    }

    @Override
    public void onPrint(int selectedPage)
    {
        printPage(selectedPage);
    }

    @Override
    public void onFacebookShare()
    {

    }

    @Override
    public void onTwitterShare()
    {

    }

    /**
     * Rebuilds highlights from the search results and redraws the pages.
     */
    @Override
    public void onSearchReset()
    {
        // refresh search highlights
        updateSearchHighlights();
    }

    /**
     * Visibility is baked into each page's CSS, so every page is rebuilt.
     */
    @Override
    public void onArticlesVisibilityChanged(boolean visible)
    {
        articlesVisible = visible;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onHotspotsVisibilityChanged(boolean visible)
    {
        hotspotsVisible = visible;
        adapter.notifyDataSetChanged();
    }

    /**
     * Highlights are rebuilt before the jump so the target page is drawn with them.
     */
    @Override
    public void onResultSelected(SearchFragment.SearchResult searchResult)
    {
        ReaderContainerActivity activity = (ReaderContainerActivity) getActivity();
        activity.hideMenu();

        // refresh search highlights
        updateSearchHighlights();

        // update pager
        showPage(searchResult.getPage());
    }

    /**
     * The visible page numbers are worked out from the pager's current item.
     */
    @Override
    public int[] getPageSelection()
    {
        return computePageNumbers();
    }

    /**
     * Uses currentPage rather than the pager item, converted to a position.
     */
    @Override
    public List<Hotspot> getCurrentHotspots()
    {
        return getHotspotsForPage(toPageIndex(currentPage));
    }

    @Override
    public List<HotspotArticle> getCurrentArticles()
    {
        return getArticlesForPage(toPageIndex(currentPage));
    }

    @Override
    public void onHotspotSelected(Hotspot hotspot)
    {
        handleHotspot(hotspot);
    }

    @Override
    public void onArticleSelected(HotspotArticle article)
    {
        openArticle(article);
    }

    // JS INTERFACE
    public class JSInterface
    {
        /**
         * Called from the WebView's JavaScript; like the other bridge methods, it posts its work
         * to the handler so it runs on the main thread.
         */
        @JavascriptInterface
        public void contentClicked()
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ReaderContainerActivity activity = (ReaderContainerActivity) getActivity();
                    activity.toggleHeader();
                }
            });
        }

        @JavascriptInterface
        public void hotspotArticleClicked(final int pageIndex, final int hotspotIndex)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The indices come from buildHotspotHtml, so they refer to the page's article
                    // list in its current order.
                    BookPage page = book.getPages().get(pageIndex);
                    HotspotArticle hotspot = page.getHotspotsArticles().get(hotspotIndex);
                    openArticle(hotspot);
                }
            });
        }

        @JavascriptInterface
        public void hotspotClicked(final int pageIndex, final int hotspotIndex)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Indexes the regular hotspot list; search highlights and media images never
                    // call this because they have no onclick.
                    BookPage page = book.getPages().get(pageIndex);
                    Hotspot hotspot = page.getHotspots().get(hotspotIndex);
                    handleHotspot(hotspot);
                }
            });
        }
    }

    // USER METHODS
    public HotspotArticle getFirstArticle()
    {
        // Returns the first article on the current page or spread, or null if there is none.
        List<HotspotArticle> visibleArticles = getCurrentArticles();
        for (HotspotArticle a : visibleArticles)
            return a;
        return null;
    }

    /**
     * In double mode the left page is the even page of the spread: currentPage 5 gives 4; page 1
     * gives max(1, 0) = 1.
     */
    public boolean toggleLeftPageBookmark()
    {
        int pageNumber;
        if (viewMode == ViewMode.SINGLEPAGE)
            pageNumber = currentPage;
        else
            pageNumber = Math.max(1, currentPage % 2 != 0 ? currentPage - 1 : currentPage);
        return toggleBookmark(pageNumber);
    }

    /**
     * Picks the right-hand page of the current spread or the single page and toggles its bookmark;
     * returns the new state.
     */
    public boolean toggleRightPageBookmark()
    {
        int pageNumber = currentPage;
        boolean result;
        if (viewMode == ViewMode.SINGLEPAGE)
        {
            pageNumber = currentPage;
            result = toggleBookmark(pageNumber);
        }
        else
        {
            int i = Math.max(1, currentPage % 2 != 0 ? currentPage - 1 : currentPage);
            // Position 0 shows page 1 on the right, so i stays 1; otherwise the page after i,
            // capped at the last page: on a 10-page book page 10 gives min(11, 10) = 10.
            if (i != 1)
                i = Math.min(i + 1, book.getPages().size());
            result = toggleBookmark(i);
        }
        return result;
    }

    /**
     * Flattens all chapters across volumes and sections, then for the first visible page that any
     * chapter has reached returns the title of the last such chapter in list order, or null.
     */
    public String getCurrentChapterTitle()
    {
        // create list of chapter numbers
        List<Pair<BookChapter, Integer>> cpl = new ArrayList<>();
        for (BookVolume bv : book.getVolumes())
        {
            for (BookSection bs : bv.getSections())
            {
                List<Pair<BookChapter, Integer>> cl = bs.chapterList(true);
                cpl.addAll(cl);
            }
        }

        // find the last chapter starting on or before a visible page
        String result = null;
        // Visible pages are tried in order, so on spread [6, 7] page 6 decides unless no chapter
        // starts on or before it.
        for (int i = 0; i < getPageSelection().length; i++)
        {
            int pageNumber = getPageSelection()[i];
            List<Pair<BookChapter, Integer>> startedChapters = new ArrayList<>();
            for (Pair<BookChapter, Integer> c : cpl)
            {
                // With chapters at pages 1, 5 and 9 and visible page 6, the chapters at 1 and 5
                // are kept.
                if (Integer.parseInt(c.first.getTarget()) <= pageNumber)
                {
                    startedChapters.add(c);
                }
            }
            String chapterTitle = null;
            // Keeps the last kept entry in list order, which is the chapter at 5 in the example
            // above.
            for (Pair<BookChapter, Integer> p : startedChapters)
                chapterTitle = p.first.getTitle();
            if (chapterTitle != null)
            {
                result = chapterTitle;
                break;
            }
        }
        return result;
    }

    /**
     * In double mode position p maps to index 2p-1, so position 0 gives -1 and null, and position
     * 2 gives index 3, which is page 4.
     */
    public BookPage getLeftPage(int pageIndexViewMode)
    {
        int pageIndex = viewMode == ViewMode.SINGLEPAGE ? pageIndexViewMode : pageIndexViewMode * 2 - 1;
        return pageIndex < 0 ? null : book.getPages().get(pageIndex);
    }

    /**
     * Double mode only: the index after the left one if it exists; at the end of an even-length
     * book there is none. A one-page book shows its only page here at position 0.
     */
    public BookPage getRightPage(int pageIndexViewMode)
    {
        Integer pageIndex = null;

        if (viewMode == ViewMode.DOUBLEPAGE)
        {
            pageIndex = pageIndexViewMode * 2 - 1;
            if (pageIndex < book.getPages().size() - 1)
            {
                pageIndex++;
            }
            else if (pageIndex != -1 || book.getPages().size() != 1)
            {
                pageIndex = null;
            }
            else
            {
                // Only reached with index -1 on a one-page book, putting page 1 on the right.
                pageIndex = 0;
            }
        }
        return pageIndex != null ? book.getPages().get(pageIndex) : null;
    }

    /**
     * Replaces all search highlights with one box per current search result and rebuilds the
     * pager; called after a result is chosen or the search is reset.
     */
    public void updateSearchHighlights()
    {
        // clear current search highlights
        clearSearchHighlights();

        // add highlight hotspots for current search result
        if (searchFragment != null && searchFragment.adapter != null)
        {
            int i = 0;
            for (SearchFragment.SearchResult res : searchFragment.adapter.getResults())
            {
                try
                {
                    // Result pages are 1-based; a page out of range throws, and that result is
                    // printed and skipped.
                    BookPage page = book.getPages().get(res.getPage() - 1);
                    Hotspot h = new HotspotSearchHighlight(null, res.getPage(), i);
                    Position p = new Position(res.getRect());
                    // The stored rectangle is nudged 2 units left and 2 units down before use.
                    p.setX(p.getX() - 2);
                    p.setY(p.getY() + 2);
                    h.setPosition(p);
                    h.setShapePointsFromPosition();
                    page.getHotspotsSearchHighlights().add((HotspotSearchHighlight) h);
                    // i counts only the highlights actually added, and becomes each highlight's
                    // index.
                    i++;
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        // The adapter must exist here, which holds once showPage has run.
        adapter.notifyDataSetChanged();
    }

    /**
     * Product search callback: several results with product lists enabled show a list, otherwise
     * the first result's detail; no results show an error popup.
     */
    @Override
    public void onSearchResults(List<Product> products, final String productId)
    {
        if (products != null && products.size() > 0)
        {
            // Lists are used only for more than one product; a single result always goes to the
            // detail view.
            if (app.basketProvider.isProductListEnabled() && products.size() > 1)
            {
                app.basketProvider.showProductList(getActivity(), getView(), products);
            }
            else
            {
                app.basketProvider.showProductDetail(getActivity(), getView(), products.get(0), false, true, false);
            }
        }
        else
        {
            app.basketProvider.showStatusPopup(getActivity(), getView(), "Produkt nicht gefunden", "", null, BasketProvider.ProductStatusType.ERROR);
        }
    }

    @Override
    public void onProductFullView(Product product)
    {

    }

    @Override
    public void onSearchFinished()
    {

    }

    /**
     * Errors show the same not-found message as an empty result.
     */
    @Override
    public void onSearchError()
    {
        app.basketProvider.showStatusPopup(getActivity(), getView(), "Fehler", "Produkt nicht gefunden", null, BasketProvider.ProductStatusType.ERROR);
    }

    /**
     * Adds to the internal basket or notepad with a confirmation popup when that is supported;
     * otherwise the product's own URL is opened.
     */
    @Override
    public void onProductOrdered(Product product)
    {
        if (app.basketProvider.isInternalBasketSupported())
        {
            app.basketProvider.addToBasket(product);
            String title = getString(app.basketProvider.getBasketType() == BasketProvider.BasketType.NOTEPAD ? R.string.lvb_basket_added_to_notepad : R.string.lvb_basket_added_to_basket);
            app.basketProvider.showStatusPopup(getActivity(), getView(), title, product.getTitle(), product.getImage(), BasketProvider.ProductStatusType.DONE);
        }
        else
        {
            app.basketProvider.openProductUrl(getActivity(), product);
        }
    }
}
