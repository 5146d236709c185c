package de.seltatec.android.view.info;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.common.DefaultDialogFragment;

import io.realm.Realm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class InfoDialogFragment extends DefaultDialogFragment {
	
	private String title;
	private String content;
	private String contentSyncGroup;
	private String contentSyncUrl;
	private TextView infoTextView;
	private boolean poweredByEnabled;

	public static InfoDialogFragment newInstance(int appConfigId, String title, String content, String contentSyncGroup, String synchUrl, boolean poweredByEnabled) {
		
		InfoDialogFragment fragment = new InfoDialogFragment();

        Bundle args = new Bundle();
        args.putInt("appComponentId", appConfigId);
        args.putString("title", title);
        args.putString("content", content);
        args.putString("contentSyncGroup", contentSyncGroup);
        args.putString("contentSyncUrl", synchUrl);
        args.putBoolean("poweredByEnabled", poweredByEnabled);
        fragment.setArguments(args);
		return fragment;
	}
	
	
	/**
	 * Downloads the sync URL as text and stores it under the contentSyncGroup preference, then
	 * redraws the info text.
	 */
	private class SyncContentTask extends AsyncTask<String, Void, String> {
		
		private final String syncUrl;
		
		public SyncContentTask(String syncUrl) {
			this.syncUrl = syncUrl;
		}
		
	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	String html = null;
	    	
	    	try {

				URL url = new URL(syncUrl);
				BufferedReader in = new BufferedReader(
				new InputStreamReader(url.openStream()));

			    String inputLine;
			    html = "";
			    // Lines are joined without separators, so line breaks in the source are dropped;
			    // HTML rendering normally ignores them anyway.
			    while ((inputLine = in.readLine()) != null)
			    	html += inputLine;
			    in.close();
	    	} catch (Exception e) {
	    		// On any failure html is null, also when some lines were read; onPostExecute only
	    		// stores non-empty results, so an earlier good copy is kept.
	    		html = null;
	    		Log.e("APP", "could not sync content: " + e.getMessage());
	    	}
	    	
	    	return html;
	    }

	    @Override
	    protected void onPostExecute(String syncedHtml) {
	        
	    	// An empty or failed download never overwrites the last synced content. The content is
	    	// stored through the application, as the dialog may have been closed in the meantime.
	    	if (StringUtils.isNotEmpty(syncedHtml)) {
	    		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
				SharedPreferences.Editor editor = sp.edit();
				// The preference key is the sync group, so each group keeps its own stored copy.
				editor.putString(contentSyncGroup, syncedHtml);
		        editor.commit();
		        
	    		updateText();
	    	}
	    }
	}

	private void startSync() {
		
		// Without a network (as judged by WebUtils.isOnline) no sync starts and the stored or configured
		// content stays shown.
		if (!WebUtils.isOnline(getActivity())) {
			return;
		}
		
		new SyncContentTask(contentSyncUrl).execute();
	}
	
	/**
	 * Updates the text view with the saved and synced html content.
	 */
	private void updateText() {

		try {
	
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String syncedHtml = sp.getString(contentSyncGroup, null);
			
			String contentHtml;
			// A blank stored value counts as not synced; then the content given at creation is
			// shown instead.
			if (!StringUtils.isNotBlank(syncedHtml)) {
				// no content has been synced;
				// use html configured at creation time
				contentHtml = this.content;
			} else {
				contentHtml = syncedHtml;
			}
			
			Spanned html = HtmlCompat.fromHtml(contentHtml, HtmlCompat.FROM_HTML_MODE_LEGACY);
			  
		    infoTextView.setText(html);
		    
	    } catch (Exception e) {
		    Log.e("APP", "could not update imprint html: " + e.getMessage());
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments are kept across recreation, so they are read in both cases.
		if (savedInstanceState != null) {
			title = getArguments().getString("title");
			content = getArguments().getString("content");
			contentSyncGroup = getArguments().getString("contentSyncGroup");
			contentSyncUrl = getArguments().getString("contentSyncUrl");
			poweredByEnabled = getArguments().getBoolean("poweredByEnabled");
		} else {
			title = getArguments().getString("title");
			content = getArguments().getString("content");
			contentSyncGroup = getArguments().getString("contentSyncGroup");
			contentSyncUrl = getArguments().getString("contentSyncUrl");
			poweredByEnabled = getArguments().getBoolean("poweredByEnabled");
		}
		
		/*
		 * max dialog for handhelds -> fullscreen
		 */
		if (!getResources().getString(R.string.device_size).equals("XLARGE")) {
			setStyle(STYLE_NORMAL,  android.R.style.Theme_Black_NoTitleBar_Fullscreen); 
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = super.onCreateDialog(savedInstanceState);

	    /*
		 * Max dialog for handhelds -> fullscreen.
		 */
		if (!getResources().getString(R.string.device_size).equals("XLARGE")) {
			// requestFeature must run before the dialog's content is set, which is why this
			// happens here rather than in onCreateView.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	      return dialog;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = createDialogView(inflater, container, savedInstanceState, R.layout.info_dialog, title);
		
		if (getDialog() != null && getDialog().getWindow() != null) {
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		
		CardView cardView = (CardView)view.findViewById(R.id.cardview_info);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cardView.getLayoutParams();

		
		if (getResources().getString(R.string.device_size).equals("XLARGE")) {
			/*
			 * For tablets, center dialog and set sizes.
			 */
			Window window = getDialog().getWindow();
			Point size = new Point();
			Display display = window.getWindowManager().getDefaultDisplay();
			display.getSize(size);
			int width = size.x;
			int height = size.y;
			
			// On tablets the card takes 66% of screen width and 50% of height, e.g. 1920x1200
			// gives 1267x600.
			params.width = (int)(width * 0.66);
			params.height = (int)(height * 0.5);
			
			cardView.setLayoutParams(params);
			
		}
		
		infoTextView = (TextView)view.findViewById(R.id.textview_info);
		infoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Link color is read via the Realm application context, so this works even if the
		// fragment's context is not yet usable.
		int colorSecondary = ContextCompat.getColor(Realm.getApplicationContext(), R.color.primary);
		infoTextView.setLinkTextColor(colorSecondary);//set color for HTML links.
		
		TextView poweredByText = (TextView)view.findViewById(R.id.textview_info_powered_by1);
		ImageView logo = (ImageView)view.findViewById(R.id.image_info_logo);
		
		final OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://www.vendor.example"));
				startActivity(i);
			}
		};
		
		poweredByText.setOnClickListener(listener);
		logo.setOnClickListener(listener);
		// The powered-by click listeners are attached either way; hiding the section makes them
		// unreachable.
		if (!poweredByEnabled) {
			view.findViewById(R.id.view_info_separator).setVisibility(View.GONE);
			view.findViewById(R.id.view_info_powered_by).setVisibility(View.GONE);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		/*
		 * Show the last saved content, then try to sync it.
		 */
		updateText();
		startSync();
	}
}
