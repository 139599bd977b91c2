/*
 * onCreate does everything: it sets the layout, closes at once when there is no path, and
 * otherwise attaches the controls and the end and error listeners before starting playback.
 */
package com.veltera.applock.vault;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.veltera.applock.R;

/**
 * Plays the video file of the "path" extra with the standard controls; closes when it ends or
 * cannot be played.
 */
public class VideoPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_player);
		String path = getIntent().getStringExtra("path");
		if (path == null) {
			// Without a path the activity closes before touching the video view.
			finish();
			return;
		}
		VideoView videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				finish();
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own and does not call the completion listener.
				return true;
			}
		});
		videoView.setVideoPath(path);
		// May be called before the file is prepared; VideoView starts playing once it is.
		videoView.start();
	}
}
