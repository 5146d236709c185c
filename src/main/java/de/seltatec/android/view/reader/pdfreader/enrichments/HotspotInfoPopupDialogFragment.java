/*
 * Builds the popup's view from the hotspot the application marks as active, loading its image with
 * Glide. The close button only dismisses the dialog.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.HotspotInfoPopup;
import de.seltatec.android.model.resources.File;
import de.seltatec.android.model.resources.Image;

/**
 * Shows the application's active info popup hotspot: headline, text and an optional image from
 * the book folder (app.activeBookId holds the book id) or the web.
 */
public class HotspotInfoPopupDialogFragment extends DialogFragment {

	public static HotspotInfoPopupDialogFragment newInstance() {
		return new HotspotInfoPopupDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_hotspot_info_popup, container, false);
		SeltatecAndroidApplication app = (SeltatecAndroidApplication) requireActivity().getApplication();
		// The active hotspot must be a HotspotInfoPopup; any other type makes this cast throw
		// ClassCastException.
		HotspotInfoPopup hotspot = (HotspotInfoPopup) app.activeHotspot;

		((TextView) view.findViewById(R.id.textview_hotspot_info_popup_title)).setText(hotspot.getTitle());
		((TextView) view.findViewById(R.id.textview_hotspot_info_popup_text)).setText(hotspot.getText());

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview_hotspot_info_popup);
		Image image = hotspot.getImage();
		if (image != null) {
			String path = image.getLocation() == File.Location.ONLINE ? image.getName()
					: "file://" + app.booksPath + java.io.File.separator + app.activeBookId + java.io.File.separator + image.getPath();
			// Glide is bound to this fragment, so the load follows the fragment's lifecycle.
			GlideApp.withFragment(this).load(path).into(imageView);
		} else {
			// GONE rather than INVISIBLE, so no empty space is left for the missing image.
			imageView.setVisibility(View.GONE);
		}

		((Button) view.findViewById(R.id.button_hotspot_info_popup_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}
}
