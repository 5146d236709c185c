/*
 * Plays a video stream from a URL passed in the "url" intent extra, using ExoMedia's VideoView.
 * launch builds that intent and starts the activity. onCreate inflates the layout, registers the
 * activity as the prepared listener and hands the parsed URI to the view. Playback starts only in
 * onPrepared, once the view reports it is ready. If the extra is missing, onCreate throws
 * IllegalArgumentException.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.devbrackets.android.exomedia.ui.widget.VideoView;

import de.diefachwelt.kiosk.R;

import com.devbrackets.android.exomedia.listener.OnPreparedListener;

public class HSLVideoPlayerActivity extends Activity implements OnPreparedListener {

    private VideoView videoView;

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, HSLVideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onPrepared() {
        videoView.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_hsl_view);

        videoView = findViewById(R.id.video_view);

        // onPrepared is the only place this activity starts playback, so the view needs this
        // listener for anything to play.
        videoView.setOnPreparedListener(this);
        String url = null;
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");
            if (url != null) {
                videoView.setVideoURI(Uri.parse(url));
            }
        }
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }

}
