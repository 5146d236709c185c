/*
 * Shows a web page named by this fragment's component configuration in a WebView, with a loading
 * spinner and an optional back-navigation bar. newInstance stores the configuration ID in the
 * arguments, and onCreate reads the ShowNavigation flag from the component parameters.
 * onCreateView inflates the layout and configures the WebView and its callbacks. onResume loads
 * the configured ContentUrl. Every page start, finish or error toggles the spinner and recomputes
 * whether the navigation bar is visible.
 */
package de.seltatec.android.view.external;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.view.AppComponentFragment;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import com.larvalabs.svgandroid.SVGBuilder;

/**
 * Fragment to load external urls in a WebView.
 */
public class ExternalContentFragment extends AppComponentFragment {

	/**
	 * Set once in onCreate. The navigation bar is shown only when this is true and the WebView has
	 * history to go back to.
	 */
	protected boolean showNavigation;
	protected WebView webView;
	private View navigationView;
	private ProgressBar progressBar;
	private Button backButton;

	/**
	 * Return a new instance of this fragment for the provided app component
	 * configuration ID.
	 */
	public static ExternalContentFragment newInstance(
			int appComponentConfigId) {
		ExternalContentFragment fragment = new ExternalContentFragment();

		// Supply app configuration ID as an argument.
		Bundle args = new Bundle();
		// Fragment arguments are kept when the system recreates the fragment, so the ID survives
		// recreation without a saved-state entry.
		args.putInt("appComponentId",
				appComponentConfigId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/**
		 * Get specific options from the component settings.
		 */
		JSONObject config = appComponent.getParameters();
		// A missing ShowNavigation parameter yields false, so the navigation bar then stays hidden
		// for the whole lifetime of the fragment.
		showNavigation = config.optBoolean("ShowNavigation", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.external_webview, container,
				false);
		
		progressBar = (ProgressBar)view.findViewById(R.id.progressbar_webview_loading);
		
		webView = (WebView)view.findViewById(R.id.webview_html);
		
		webView.getSettings().setJavaScriptEnabled(true);
		// Overview mode together with a wide viewport zooms a wide page out to fit the screen
		// width, and built-in zoom lets the user pinch back in.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			
			// Back history can change after every load, so the navigation bar is recomputed here
			// and in the two callbacks below. Any exception is dropped.
			public void onPageFinished(WebView view, String url) {
				try {
					getProgressBar().setVisibility(View.GONE);
					refreshNavigation();
				} catch (Exception e) {
				}
			}
			
			public void onPageStarted(WebView view,
					String url,
					Bitmap favicon) {
				try {
					getProgressBar().setVisibility(View.VISIBLE);
					refreshNavigation();
				} catch (Exception e) {
				}
			}
			
			public void onReceivedError (WebView view,int errorCode,String description,String failingUrl) {
				try {
					getProgressBar().setVisibility(View.GONE);
					refreshNavigation();
				} catch (Exception e) {
				}
			}
			
			// Returning true stops the WebView from loading by itself. Non-mailto links are loaded
			// explicitly in this same WebView. A mailto link goes to an external app, and if no
			// app can handle it, nothing happens.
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
		
		navigationView = view.findViewById(R.id.view_webview_navigation);
		// Starts hidden. refreshNavigation shows it only once a page has loaded and back history
		// exists.
		navigationView.setVisibility(View.GONE);
		ImageButton backImage = (ImageButton)view.findViewById(R.id.image_button_webview_back);
		
		try {
			// Swaps the icon's dark grey for colorPrimary. If the asset cannot be read, the button
			// keeps whatever image the layout gives it.
			Drawable backDrawable = new SVGBuilder().readFromAsset(getResources()
					.getAssets(), "icon_arrow_back.svg").setColorSwap(
					 0xFF222221 // dark grey of the svg, replaced by the tint color
					, getResources().getColor(R.color.colorPrimary)).build().getDrawable();
			backImage.setImageDrawable(backDrawable);
		} catch (IOException e) {
			// ignore
		}
		
		backImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The canGoBack check makes a tap on the first page do nothing. The text button
				// below does the same.
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		backButton = (Button)view.findViewById(R.id.button_webview_back);
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (webView.canGoBack()) {
					webView.goBack();
				}
			}
		});
		
		return view;
	}

	private ProgressBar getProgressBar() {
		return progressBar;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		try {
			// Runs on every resume, so coming back to the fragment navigates to the configured
			// start page again. A missing ContentUrl throws JSONException, which is caught, and
			// nothing loads.
			webView.loadUrl(appComponent.getParameters().getString("ContentUrl"));
		} catch (JSONException e) {
		}
	}
	
	private void refreshNavigation() {
		this.updateNavigationVisibility();
	}

	private void updateNavigationVisibility() {
		// Example: with showNavigation true, the first page gives GONE, and after following one
		// link canGoBack is true, which gives VISIBLE.
		navigationView.setVisibility(showNavigation && this.webView.canGoBack() ? View.VISIBLE : View.GONE);
	}
}
