/*
 * Shows the URL passed in the intent extra URL_TO_LOAD in its own WebView, under a custom action
 * bar. The bar's title comes from the TITLE extra or a fallback string, and its back icon finishes
 * with RESULT_OK. The options menu offers open-in-browser (only when OPEN_IN_BROWSER_ENABLED is
 * true), back and forward. Page callbacks invalidate the menu so that it is rebuilt with colors
 * matching the current history. A load error on a URL with a fixed login-scheme prefix ends the
 * activity and hands that URL back to the caller.
 */
package de.seltatec.android.view.html;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.graphics.ImageUtils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

import com.larvalabs.svgandroid.SVGBuilder;

/**
 * Webview activity to load external urls in an own activity context.
 */
public class ExternalWebViewActivity extends Activity {

    private ProgressBar progressBar;
    /**
     * Read by the page callbacks and by both menu methods after onCreate has assigned it.
     */
    private WebView webView;

    /**
     * Suppresses the lint warning raised by enabling JavaScript below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.external_webview);

        /**
         * Configure action bar.
         */
        /*
         * Init actionbar.
         */
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent, because setCustomView attaches it to the action bar.
        View headerView = inflater.inflate(R.layout.actionbar_header_back, null);
        final ActionBar bar = getActionBar();
        bar.setDisplayShowTitleEnabled(false);
        bar.setDisplayShowHomeEnabled(false);
        bar.setDisplayShowCustomEnabled(true);
        bar.setCustomView(headerView);

        TextView titleTextView = (TextView) findViewById(R.id.textview_main_title);
        String title = getIntent().getStringExtra("TITLE");
        // A null or empty TITLE extra falls back to the generic external-content string.
        if (!StringUtils.isNotEmpty(title)) {
            title = getResources().getString(R.string.lvb_common_external_content);
        }
        titleTextView.setText(title);

        ImageButton backButton = (ImageButton) headerView
                .findViewById(R.id.image_button_reader_back);

        try {
            // Swaps the icon's dark grey for the header icon color. If the asset cannot be read,
            // the button keeps its layout image.
            Drawable backDrawable = new SVGBuilder().readFromAsset(getAssets(), "icon_arrow_back.svg").setColorSwap(
                    0xFF222221, // dark grey of the svg, replaced by the tint color
                    getResources().getColor(R.color.LVBColorHeaderIcons)).build().getDrawable();
            backButton.setImageDrawable(backDrawable);
        } catch (IOException e) {
            // fail
        }
        backButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result carries no data, so a caller can tell this plain close apart from the
                // login case, which supplies a "result" extra.
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progressbar_webview_loading);

        webView = (WebView) findViewById(R.id.webview_html);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // DOM storage is enabled so that pages relying on web storage work here.
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {

            // Besides hiding the spinner, this rebuilds the menu so the back and forward arrows
            // take colors matching the new history.
            public void onPageFinished(WebView view, String url) {
                try {
                    getProgressBar().setVisibility(View.GONE);
                    refreshMenu();
                } catch (Exception e) {
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    getProgressBar().setVisibility(View.VISIBLE);
                    refreshMenu();
                } catch (Exception e) {
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Doccheck authentication...
                if (failingUrl.startsWith("doccheck://login?appid=YOUR_DOCCHECK_APP_ID")) {
                    getWebView().setVisibility(View.INVISIBLE);
                    Intent intent = new Intent();
                    intent.putExtra("result", failingUrl);
                    setResult(RESULT_OK, intent);
                    finish();
                }

                try {
                    getProgressBar().setVisibility(View.GONE);
                    refreshMenu();
                } catch (Exception e) {
                    // ignore
                }
            }

            // Same rule as in the embedded fragment: ordinary links stay in this WebView, and
            // mailto links go to an external app or are dropped when none exists.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!url.startsWith("mailto:")) {
                    view.loadUrl(url);
                } else {
                    // open by 3rd party app, if one is installed
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
            }
        });

        String urlToLoad = getIntent().getStringExtra("URL_TO_LOAD");
        webView.loadUrl(urlToLoad);
    }

    private ProgressBar getProgressBar() {
        return this.progressBar;
    }

    private WebView getWebView() {
        return this.webView;
    }

    /**
     * invalidateOptionsMenu makes the system call onCreateOptionsMenu again, which recolors the
     * arrows from the current canGoBack and canGoForward.
     */
    private void refreshMenu() {
        this.invalidateMenu();
    }

    private void invalidateMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // An available action uses the icon color. An unavailable one uses the header background
        // color resource, while the item itself stays in the menu.
        int menuIconColor = getResources().getColor(R.color.LVBColorHeaderIcons);
        int menuIconLightColor = getResources().getColor(R.color.LVBColorHeaderBackground);

        // The share item is added only when the caller passes true. Without the extra it is
        // absent.
        if (getIntent().getBooleanExtra("OPEN_IN_BROWSER_ENABLED", false)) {
            ImageUtils.addActionMenuItem(menu, "menu/icon_share.svg", menuIconColor, this);
        }
        // Example: on the first page canGoBack is false, so the back arrow takes the background
        // color. A tap on it then does nothing because of the check in onOptionsItemSelected.
        ImageUtils.addActionMenuItem(menu, "menu/icon_arrow_back.svg", this.webView.canGoBack() ?
                menuIconColor : menuIconLightColor, this);
        ImageUtils.addActionMenuItem(menu, "menu/icon_arrow.svg", this.webView.canGoForward() ?
                menuIconColor : menuIconLightColor, this);

        return true;
    }

    @Override
    public void onDetachedFromWindow() {
        // Hides the WebView before the window is detached.
        this.webView.setVisibility(View.INVISIBLE);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Handled like the custom back icon: finish with RESULT_OK and no data.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_OK, null);
            finish();
            return true;
        } else if (item.getTitle().equals("menu/icon_share.svg")) {
            String url = this.webView.getUrl();
            // A null or empty current URL does nothing. Otherwise the page is handed to an
            // external viewer through ACTION_VIEW.
            if(StringUtils.isNotEmpty(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
            }
            return true;
        } else if (item.getTitle().equals("menu/icon_arrow_back.svg")) {
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            }
            return true;
        } else if (item.getTitle().equals("menu/icon_arrow.svg")) {
            if (this.webView.canGoForward()) {
                this.webView.goForward();
            }
            return true;
        }

        // Any other item falls through to the default Activity handling.
        return super.onOptionsItemSelected(item);
    }
}
