/*
 * Full-screen player that reads a media URI, type and title from its launch intent on each resume.
 * Audio shows a centered bold title and plays through a MediaPlayer prepared asynchronously. Any
 * other non-null type plays in a VideoView with media controls and a spinner that the prepared
 * callback hides. A missing URI or type shows an error text instead. The end of a video, a player
 * error, a setup exception and every pause all finish the activity.
 */
package com.evvivo.tools.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import unnamed.ImageUtils;

public class MediaPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener {

	public static final String EXTRA_MEDIA_URI = "mediaUri";
	public static final String EXTRA_MEDIA_TITLE = "mediatitle";
	public static final String EXTRA_MEDIA_TYPE = "mediatype";

	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";

	private Uri mediaUri;
	private String mediaType;
	private String mediaTitle;

	private ProgressBar progressBar;

	/**
	 * Used only on the audio path; video plays through the VideoView's own player, so
	 * releasePlayer has nothing to free there.
	 */
	private MediaPlayer mediaPlayer;

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Prepares in the background and starts once prepared. A failure in setDataSource or prepare
	 * closes the activity instead of playing.
	 */
	public void playMedia(final Uri media) {
		mediaPlayer = new MediaPlayer();

		try {
			mediaPlayer.setDataSource(this, media);
		} catch (final Exception e) {
			e.printStackTrace();
			finish();
			return;
		}

		// Playback starts from this callback because prepareAsync returns before the data is
		// ready.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(final MediaPlayer mp) {
				mp.start();
			}
		});
		// Returning true marks the error as handled, which keeps MediaPlayer from calling a
		// completion listener; the activity closes instead.
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(final MediaPlayer mp, final int what, final int extra) {
				finish();
				return true;
			}
		});
		try {
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
			return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// These window settings come before any setContentView below, because requestWindowFeature
		// must precede setting content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		try {

			final Bundle extras = this.getIntent().getExtras();

			// Each extra overwrites its field only when present, so a missing extra keeps whatever
			// value the field already held.
			if (extras != null) {
				// fetch extra data
				final String type = extras.getString(EXTRA_MEDIA_TYPE);
				final String uri = extras.getString(EXTRA_MEDIA_URI);
				final String title = extras.getString(EXTRA_MEDIA_TITLE);

				if (type != null) {
					mediaType = type;
				}
				if (uri != null) {
					mediaUri = Uri.parse(uri);
				}
				if (title != null) {
					mediaTitle = title;
				}
			}

			// Both URI and type are required; the title is optional, and without one the text view
			// stays empty.
			if (mediaUri == null || mediaType == null) {
				final TextView tv = new TextView(this);
				tv.setText("File is not available. Please check data!");
				setContentView(tv);
				return;
			}

			// The match ignores case, so "Audio" or "AUDIO" also take this path.
			if (TYPE_AUDIO.equalsIgnoreCase(mediaType)) {
				// audio shows its title while playing

				// outer layout
				final LinearLayout outer = new LinearLayout(this);

				outer.setLayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				outer.setGravity(Gravity.CENTER);
				outer.setOrientation(LinearLayout.VERTICAL);

				// title layout
				final LinearLayout innerTitleLayout = new LinearLayout(this);
				innerTitleLayout.setLayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				innerTitleLayout.setGravity(Gravity.CENTER);
				final int inOutPadding = ImageUtils.dpToPx(this, 5);
				innerTitleLayout.setPadding(inOutPadding, inOutPadding, inOutPadding, inOutPadding);
				innerTitleLayout.setOrientation(LinearLayout.VERTICAL);

				final TextView tv = new TextView(this);
				tv.setLayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				final int innerInnerPadding = ImageUtils.dpToPx(this, 7);
				tv.setPadding(innerInnerPadding, innerInnerPadding, innerInnerPadding, innerInnerPadding);
				tv.setTextSize(ImageUtils.dpToPx(this, 14));
				tv.setTypeface(Typeface.create("", Typeface.BOLD));

				if (mediaTitle != null) {
					tv.setText(mediaTitle);
				}

				// build layouts
				innerTitleLayout.addView(tv);
				outer.addView(innerTitleLayout);

				// set final view
				setContentView(outer);

				// play media
				playMedia(mediaUri);
				return;
			}

			// any other media type is played as video
			try {

				// outer layout
				final FrameLayout outer = new FrameLayout(this);

				outer.setLayoutParams(
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				outer.setBackgroundColor(Color.BLACK);

				// video/surface view
				final VideoView videoView = new VideoView(this);
				videoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

				// build layouts
				outer.addView(videoView);

				// 2nd inner layout for progress bar
				final LinearLayout progressContainer = new LinearLayout(this);
				progressContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

				// progress bar
				progressBar = new ProgressBar(this);
				progressBar.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				progressBar.setVisibility(View.VISIBLE);

				// add progress bar to container
				progressContainer.addView(progressBar);

				// add container to outer layout
				outer.addView(progressContainer);

				// set outer layout as final view for activity
				setContentView(outer);

				// play video
				videoView.setVideoURI(mediaUri);

				// set controller
				videoView.setMediaController(new MediaController(this));
				// The activity itself receives completion, which closes it, and preparation, which
				// hides the spinner.
				videoView.setOnCompletionListener(this);
				videoView.setOnPreparedListener(this);
				// Calling start before preparation is allowed; the VideoView begins playback once
				// the video is prepared.
				videoView.start();

			} catch (final Exception e) {
				finish();
			}

		} catch (final Exception e) {
			// Any exception while reading extras or building the audio view also closes the
			// activity.
			finish();
		}

	}

	/**
	 * Registered only on the VideoView, so this fires when a video ends.
	 */
	public void onCompletion(final MediaPlayer mp) {
		finish();
	}

	/**
	 * Pausing always releases the audio player and finishes, so leaving the screen ends playback
	 * rather than keeping it for a later resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		releasePlayer();
		finish();
	}

	/**
	 * progressBar is created only on the video path, which is also the only path that registers
	 * this callback.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {
		progressBar.setVisibility(View.GONE);

	}

}
