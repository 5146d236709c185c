/*
 * Offers print and download buttons for the pages the reader currently shows, plus Facebook and
 * Twitter buttons, and forwards each tap to a SharingSelectionListener. The listener's
 * getPageSelection supplies the page numbers. With more than one page, the left buttons get
 * left-page labels and the right buttons appear; otherwise only current-page buttons show.
 * onViewCreated binds the views and click handlers. onActivityCreated applies the print and
 * download flags from the arguments, hides the share section and loads the label strings.
 * updateLabels refreshes the labels then and on every resume.
 */
package de.seltatec.android.view.reader.pdfreader.sharing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import de.diefachwelt.kiosk.R;

public class SharingFragment extends Fragment {

	/**
	 * Index 0 of the page selection belongs to the left or current-page buttons, and index 1 to
	 * the right buttons.
	 */
	public interface SharingSelectionListener {
		/**
		 * Aufgerufen, um die Seitennummern zu erfragen, die dem linken und
		 * rechten Button zugeordnet werden
		 * @return die Seitennummern
		 */
		int[] getPageSelection();
		
		/**
		 * Receives one page number taken from the current selection.
		 */
		void onPrint(int page);

		void onDownload(int page);
		
		/**
		 * The share callbacks carry no page number.
		 */
		void onFacebookShare();
		
		void onTwitterShare();
	}
	
	/**
	 * Each section is shown or hidden as a whole in onActivityCreated.
	 */
	private LinearLayout printLayout;
	private LinearLayout downloadLayout;
	private LinearLayout shareLayout;

	private Button printLeftButton;
	private Button printRightButton;
	private Button downloadLeftButton;
	private Button downloadRightButton;
	private Button facebookButton;
	private Button twitterButton;

	private SharingSelectionListener selectionListener;

	/**
	 * Loaded in onActivityCreated; updateLabels needs these strings and the buttons, so it needs
	 * onViewCreated and onActivityCreated to have run first.
	 */
	private String downloadLeftText;

	private String downloadCurrentText;

	private String printLeftText;

	private String printCurrentText;

	/**
	 * Until a listener supplies a selection, this one-element array of 0 is used, so the left
	 * buttons pass page 0.
	 */
	private int[] selectedPages = new int[1];
	
	public static SharingFragment newInstance(boolean printingEnabled, boolean downloadEnabled, boolean sharingEnabled) {
		SharingFragment f = new SharingFragment();
		Bundle args = new Bundle();
		args.putBoolean("printingEnabled", printingEnabled);
		args.putBoolean("downloadEnabled", downloadEnabled);
		args.putBoolean("sharingEnabled", sharingEnabled);
		f.setArguments(args);
		return f;
	}

	public void setSelectionListener(SharingSelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Funktion, um den Text der Buttons zum Drucken bzw. Download dem
	 * soeben aktuellen View anzupassen. Es wird die Anzahl der aktuell selektierten
	 * Seiten abgefragt und die Buttons neu beschriftet
	 */
	public void updateLabels() {
		
		// Without a listener, the last known selection is kept.
		if(selectionListener!=null)
			selectedPages = selectionListener.getPageSelection();
		// Example: a selection of {4, 5} shows both left and right buttons with left-page labels,
		// while {4} hides the right buttons and uses current-page labels.
		if (selectedPages.length > 1) {
			printLeftButton.setText(printLeftText);
			printRightButton.setVisibility(View.VISIBLE);
			downloadLeftButton.setText(downloadLeftText);
			downloadRightButton.setVisibility(View.VISIBLE);
		} else {
			printLeftButton.setText(printCurrentText);
			printRightButton.setVisibility(View.GONE);
			downloadLeftButton.setText(downloadCurrentText);
			downloadRightButton.setVisibility(View.GONE);
		}
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A flag missing from the arguments reads as false, which hides that section.
		printLayout.setVisibility(getArguments().getBoolean("printingEnabled") ? View.VISIBLE : View.GONE);
		downloadLayout.setVisibility(getArguments().getBoolean("downloadEnabled") ? View.VISIBLE : View.GONE);
		shareLayout.setVisibility(View.GONE);
		
		printLeftText = getResources().getString(R.string.lvb_reader_print_page_left);
		printCurrentText = getResources().getString(R.string.lvb_reader_print_page_current);
		downloadLeftText = getResources().getString(R.string.lvb_reader_download_page_left);
		downloadCurrentText = getResources().getString(R.string.lvb_reader_download_page_current);
		updateLabels();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_menu_sharing, null);
	}
	
	public void onResume() {
		super.onResume();
		// The shown pages may have changed while the fragment was paused, so the labels are
		// recomputed on each resume.
		updateLabels();
	}

	public void onViewCreated(View v, Bundle savedInstanceState) {

		super.onViewCreated(v, savedInstanceState);

		printLayout = (LinearLayout) v.findViewById(R.id.layout_reader_menu_sharing_print);
		downloadLayout = (LinearLayout) v.findViewById(R.id.layout_reader_menu_sharing_download);
		shareLayout = (LinearLayout) v.findViewById(R.id.layout_reader_menu_sharing_share);
		
		printLeftButton = (Button) v.findViewById(R.id.button_reader_menu_sharing_print_left);
		printLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectionListener != null) {
					// The left buttons always pass index 0; the right buttons pass index 1 and are
					// visible only when the selection has more than one page.
					selectionListener.onPrint(selectedPages[0]);
				}
			}
		});
		printRightButton = (Button) v.findViewById(R.id.button_reader_menu_sharing_print_right);
		printRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectionListener != null) {
					selectionListener.onPrint(selectedPages[1]);
				}
			}
		});
		downloadLeftButton = (Button) v.findViewById(R.id.button_reader_menu_sharing_download_left);
		downloadLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectionListener != null) {
					selectionListener.onDownload(selectedPages[0]);
				}
			}
		});
		downloadRightButton = (Button) v.findViewById(R.id.button_reader_menu_sharing_download_right);
		downloadRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectionListener != null) {
					selectionListener.onDownload(selectedPages[1]);
				}
			}
		});

		facebookButton = (Button) v.findViewById(R.id.button_reader_menu_sharing_facebook);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectionListener != null) {
					selectionListener.onFacebookShare();
				}
			}
		});

		twitterButton = (Button) v.findViewById(R.id.button_reader_menu_sharing_twitter);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (selectionListener != null) {
					selectionListener.onTwitterShare();
				}
			}
		});

	}

}
