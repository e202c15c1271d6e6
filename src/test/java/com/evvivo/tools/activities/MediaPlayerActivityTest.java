/*
 * Opens the media player activity with a URI, a type and a title in its intent, and checks the
 * layout it builds. Audio plays through a MediaPlayer under its title, any other type plays in a
 * VideoView with a progress bar, and a missing URI or type shows a message instead. The activity
 * finishes when audio fails or when the video completes. The helpers reach the activity's views by
 * position and its mediaPlayer field by name, so they depend on that layout and that field.
 */
package com.evvivo.tools.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerActivityTest {

	static final String AUDIO = "http://127.0.0.1/song.mp3";

	/**
	 * setup() takes the activity through create, start and resume before the checks run.
	 */
	private static MediaPlayerActivity open(String uri, String type, String title) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class);
		intent.putExtra(MediaPlayerActivity.EXTRA_MEDIA_URI, uri);
		intent.putExtra(MediaPlayerActivity.EXTRA_MEDIA_TYPE, type);
		intent.putExtra(MediaPlayerActivity.EXTRA_MEDIA_TITLE, title);
		return Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
	}

	private static View content(MediaPlayerActivity activity) {
		// Returns the root view the activity set, the first child of the content frame.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static ShadowMediaPlayer player(MediaPlayerActivity activity) {
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer"));
	}

	@Test
	public void playsAudioWithItsTitle() {
		// a stream that takes half a second to buffer
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(AUDIO)),
				new ShadowMediaPlayer.MediaInfo(1000, 500));
		// The type is Audio here and audio in the next test, and both take the audio path, so the
		// type is matched regardless of case.
		MediaPlayerActivity activity = open(AUDIO, "Audio", "Song");
		TextView title = (TextView) ((ViewGroup) ((ViewGroup) content(activity)).getChildAt(0)).getChildAt(0);
		assertEquals("Song", title.getText().toString());
		// the UI thread isn't held while it buffers: it plays once prepared
		assertEquals(ShadowMediaPlayer.State.PREPARING, player(activity).getState());
		// The stream prepares in 500 ms, so advancing the clock by 500 ms completes preparation
		// and starts playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(ShadowMediaPlayer.State.STARTED, player(activity).getState());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void closesWhenTheAudioCantBePlayed() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(AUDIO)),
				new ShadowMediaPlayer.MediaInfo(1000, 500));
		MediaPlayerActivity buffering = open(AUDIO, "audio", null);
		// An error while still buffering finishes the activity.
		player(buffering).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertTrue(buffering.isFinishing());

		// When setting the data source throws, the activity is already finishing by the end of
		// setup.
		ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(AUDIO)), new IOException("gone"));
		assertTrue(open(AUDIO, "audio", null).isFinishing());
	}

	@Test
	public void playsVideoWithAProgressBarUntilPrepared() {
		// Any type other than audio is played as video.
		MediaPlayerActivity activity = open("http://127.0.0.1/v.mp4", "anything", null);
		ViewGroup outer = (ViewGroup) content(activity);
		VideoView video = (VideoView) outer.getChildAt(0);
		ProgressBar progress = (ProgressBar) ((ViewGroup) outer.getChildAt(1)).getChildAt(0);
		assertEquals("http://127.0.0.1/v.mp4", shadowOf(video).getVideoURIString());
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The progress bar hides once the video is prepared, and completion finishes the activity.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, progress.getVisibility());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsAMessageWithoutUriOrType() {
		// A null URI and a null type each give the same message view as the whole content.
		assertEquals("File is not available. Please check data!", ((TextView) content(open(null, "video", null))).getText().toString());
		assertEquals("File is not available. Please check data!", ((TextView) content(open(AUDIO, null, null))).getText().toString());
	}
}
