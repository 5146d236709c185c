/*
 * Builds a player view for the application's active media hotspot, titled with its tooltip label,
 * and starts playback at once. getMediaUri turns the hotspot's file into a URI. Playback is paused
 * when the fragment pauses, and the close button only dismisses the dialog.
 */
package de.seltatec.android.view.reader.pdfreader.enrichments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import de.diefachwelt.kiosk.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.hotspots.HotspotAudioPlayer;
import de.seltatec.android.domain.book.hotspots.HotspotVideoPlayer;
import de.seltatec.android.model.resources.File;

/**
 * Plays the application's active video or audio hotspot: an ONLINE file by its name (a URL), any
 * other from the book folder (app.activeBookId holds the book id).
 */
public class HotspotVideoPlayerDialogFragment extends DialogFragment {

	public static HotspotVideoPlayerDialogFragment newInstance() {
		return new HotspotVideoPlayerDialogFragment();
	}

	/**
	 * The URI of the active hotspot's media file.
	 */
	public static Uri getMediaUri(SeltatecAndroidApplication app) {
		// A video hotspot plays its MP4 file. Any other hotspot is cast to HotspotAudioPlayer, so
		// a hotspot of a third type throws ClassCastException here.
		File file = app.activeHotspot instanceof HotspotVideoPlayer
				? ((HotspotVideoPlayer) app.activeHotspot).getFileMP4()
				: ((HotspotAudioPlayer) app.activeHotspot).getFile();
		if (file.getLocation() == File.Location.ONLINE) {
			return Uri.parse(file.getName());
		}
		return Uri.fromFile(new java.io.File(app.booksPath + "/" + app.activeBookId + "/" + file.getPath()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_hotspot_video_player, container, false);
		SeltatecAndroidApplication app = (SeltatecAndroidApplication) requireActivity().getApplication();

		((TextView) view.findViewById(R.id.textview_hotspot_video_player_title)).setText(app.activeHotspot.getTooltipLabel());

		VideoView videoView = (VideoView) view.findViewById(R.id.videoview_hotspot_video_player);
		MediaController controller = new MediaController(requireActivity());
		// The controller's play, pause and seek controls are placed against the video view.
		controller.setAnchorView(videoView);
		videoView.setMediaController(controller);
		videoView.setVideoURI(getMediaUri(app));
		// Started right away, so the media plays without a tap once it has loaded.
		videoView.start();

		((Button) view.findViewById(R.id.button_hotspot_video_player_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// getView is null once the view is destroyed, and then there is nothing to pause.
		VideoView videoView = getView() != null ? (VideoView) getView().findViewById(R.id.videoview_hotspot_video_player) : null;
		if (videoView != null) {
			videoView.pause();
		}
	}
}
