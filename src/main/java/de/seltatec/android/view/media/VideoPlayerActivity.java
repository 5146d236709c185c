/*
 * Plays a video from a URL passed in the "url" intent extra, using the platform VideoView with a
 * MediaController for user controls. launch builds that intent. onCreate wires up the controller
 * and the completion listener, sets the URI and calls start at once, without waiting for
 * preparation. When playback completes, the activity closes itself. If the extra is missing,
 * onCreate throws IllegalArgumentException.
 */
package de.seltatec.android.view.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import de.diefachwelt.kiosk.R;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener {

    public static void launch(Context context, String url) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Closes the player as soon as the video ends, so the user returns to the previous screen
        // without pressing back.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video);
        VideoView videoView = findViewById(R.id.videoView);
        String url = null;
        if (getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url");
            if (url != null) {
                videoView.setMediaController(new MediaController(this));
                videoView.setOnCompletionListener(this);
                videoView.setVideoURI(Uri.parse(url));
                videoView.start();
            }
        }
        if (url == null) {
            throw new IllegalArgumentException("Must set url extra parameter in intent.");
        }
    }

}
