/*
 * Plays sounds through the web view's sound callbacks and checks the loading, finished-playing and
 * error callbacks in the engine log. Two 100 ms sounds are registered with Robolectric's media
 * player before each test. play advances the main looper's clock so that playback time passes, and
 * count gives how often an exact callback line was logged.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SoundTest extends ArchitectTestCase {

	static final String A = "http://127.0.0.1/a.mp3";
	static final String B = "http://127.0.0.1/b.mp3";

	@Before
	public void addSounds() {
		// MediaInfo(100, 0) means 100 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	private static void play(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static long count(String event) {
		return engineLog().stream().filter(event::equals).count();
	}

	@Test
	public void loadsAndPlaysSoundsForTheEngine() {
		web.soundLoadUrlCallback(A);
		// play(0) runs the posted work without moving time, which is enough for the load callback.
		play(0);
		assertEquals(1, count("onSoundFinishedLoading(" + A + ")"));
		// A loop count of 2 gives two finished plays of 100 ms each within the 350 ms.
		int loop = web.soundPlayLoopCallback(A, 2);
		// B was never loaded, so playing it loads it first, and that load is reported once.
		int once = web.soundPlayCallback(B);
		play(350);
		assertEquals(2, count("onSoundFinishedPlaying(" + A + ", " + loop + ")"));
		assertEquals(1, count("onSoundFinishedLoading(" + B + ")"));
		assertEquals(1, count("onSoundFinishedPlaying(" + B + ", " + once + ")"));

		web.soundLoadUrlCallback("http://127.0.0.1/unknown.mp3");
		assertTrue(engineLog().stream().anyMatch(line -> line.startsWith("onSoundError(http://127.0.0.1/unknown.mp3, -1,")));
		// After a low-memory signal, loading is refused with a LOW MEMORY error.
		view.onLowMemory();
		web.soundLoadUrlCallback(B);
		assertTrue(engineLog().contains("onSoundError(" + B + ", -1, LOW MEMORY ERROR )"));
	}

	@Test
	public void pausesResumesAndStopsOnePlay() {
		// -1 loops without end, and each 100 ms of playback reports one finished play.
		int id = web.soundPlayLoopCallback(A, -1);
		play(50);
		web.soundPauseCallback(id);
		play(500);
		assertEquals(0, count("onSoundFinishedPlaying(" + A + ", " + id + ")"));
		web.soundResumeCallback(id);
		// 50 ms had played before the pause, so 200 ms more ends the sound at 50 ms and again at
		// 150 ms, two in all.
		play(200);
		assertEquals(2, count("onSoundFinishedPlaying(" + A + ", " + id + ")"));

		// After a stop, resume has no effect, and the count stays at 2.
		web.soundStopCallback(id);
		web.soundResumeCallback(id);
		play(500);
		assertEquals(2, count("onSoundFinishedPlaying(" + A + ", " + id + ")"));
	}

	@Test
	public void resumesOnlyWhatWasPlayingWhenTheViewPaused() {
		int a = web.soundPlayLoopCallback(A, -1);
		int b = web.soundPlayLoopCallback(B, -1);
		play(50);
		// B is paused by the engine before the view pauses, so only A resumes with the view.
		web.soundPauseCallback(b);
		view.onPause();
		play(500);
		assertEquals(0, count("onSoundFinishedPlaying(" + A + ", " + a + ")"));
		view.onResume();
		// A had played 50 ms, so within 100 ms of the resume it finishes once, at 50 ms.
		play(100);
		assertEquals(1, count("onSoundFinishedPlaying(" + A + ", " + a + ")"));
		assertEquals(0, count("onSoundFinishedPlaying(" + B + ", " + b + ")"));
	}

	@Test
	public void aSoundReadyWhileTheViewIsPausedWaitsForTheResume() {
		String slow = "http://127.0.0.1/slow.mp3";
		// MediaInfo(100, 100) means this sound takes 100 ms to prepare.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(100, 100));
		int id = web.soundPlayCallback(slow);
		view.onPause();
		// The sound finishes loading while the view is paused but does not start until the resume,
		// and then plays its 100 ms within the 150.
		play(300);
		assertEquals(1, count("onSoundFinishedLoading(" + slow + ")"));
		assertEquals(0, count("onSoundFinishedPlaying(" + slow + ", " + id + ")"));
		view.onResume();
		play(150);
		assertEquals(1, count("onSoundFinishedPlaying(" + slow + ", " + id + ")"));
	}

	@Test
	public void loadsAnUnloadedSoundAgain() {
		web.soundLoadUrlCallback(A);
		play(0);
		// Destroying the sound unloads it, so playing it loads it again, giving two load callbacks
		// in all.
		web.soundDestroyCallback(A);
		int id = web.soundPlayCallback(A);
		play(150);
		assertEquals(2, count("onSoundFinishedLoading(" + A + ")"));
		assertEquals(1, count("onSoundFinishedPlaying(" + A + ", " + id + ")"));
	}
}
