/*
 * Plays sounds by URL through one cached MediaPlayer per URL. sound() creates and prepares that
 * player asynchronously, and each play call makes a Play with a new id and binds it to the sound.
 * The sound starts at once if it is prepared, or otherwise from onPrepared. Binding a new Play to
 * a sound drops the old play's id, so that id then does nothing in pause, resume or stop. The
 * paused flag and pausedSounds, shared by pauseAll, resumeAll and onPrepared, keep sounds that
 * become ready during a pause from starting until resumeAll.
 */
package unnamed;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SoundManager on android's MediaPlayer: one prepared player per URL, played by one play at a
 * time. Every play gets a new play id; its events go to the SoundEventListener.
 */
public class MediaPlayerSoundManager implements SoundManager {

	private final Context context;
	private final SoundEventListener listener;
	private final Map<String, Sound> sounds = new HashMap<String, Sound>();
	private final Map<Integer, Play> plays = new HashMap<Integer, Play>();
	private final List<Sound> pausedSounds = new ArrayList<Sound>();
	/**
	 * Pre-incremented, so the first id handed out is 1.
	 */
	private int lastPlayId = 0;
	private boolean paused = false;

	public MediaPlayerSoundManager(Context context, SoundEventListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void cache(String url) {
		sound(url);
	}

	public int play(String url) {
		return playWithLoops(url, 1);
	}

	/**
	 * @param loops how often the sound is played, -1 until it is stopped
	 */
	public int playWithLoops(String url, int loops) {
		Sound sound = sound(url);
		// An id is taken even when the sound fails to load; it never enters plays, so pause,
		// resume and stop ignore it.
		Play play = new Play(++lastPlayId, sound, loops);
		if (sound != null) {
			if (sound.play != null) {
				plays.remove(sound.play.id);
			}
			sound.play = play;
			plays.put(play.id, play);
			// An unprepared sound keeps the play and starts it in onPrepared.
			if (sound.prepared) {
				sound.start();
			}
		}
		return play.id;
	}

	public void pause(int playId) {
		Play play = plays.get(playId);
		if (play != null && play.sound.player.isPlaying()) {
			play.sound.player.pause();
		}
	}

	public void resume(int playId) {
		Play play = plays.get(playId);
		// The prepared check stops a start before prepareAsync has finished.
		if (play != null && play.sound.prepared && !play.sound.player.isPlaying()) {
			play.sound.player.start();
		}
	}

	public void stop(int playId) {
		Play play = plays.remove(playId);
		if (play != null) {
			// Stop only pauses the player; the next start() seeks back to 0.
			play.sound.play = null;
			if (play.sound.player.isPlaying()) {
				play.sound.player.pause();
			}
		}
	}

	public void unload(String url) {
		Sound sound = sounds.remove(url);
		if (sound != null) {
			sound.release();
		}
	}

	/**
	 * Pauses what is playing; resumeAll starts only that again, and what became ready meanwhile.
	 */
	public void pauseAll() {
		paused = true;
		for (Sound sound : sounds.values()) {
			if (sound.player.isPlaying()) {
				sound.player.pause();
				pausedSounds.add(sound);
			}
		}
	}

	public void resumeAll() {
		paused = false;
		for (Sound sound : pausedSounds) {
			// A started play continues where it was paused. A sound that became ready during the
			// pause starts from the beginning and reports the start.
			if (sound.play != null && sound.play.started) {
				sound.player.start();
			} else if (sound.play != null) {
				sound.start();
			}
		}
		pausedSounds.clear();
	}

	public void release() {
		for (Sound sound : sounds.values()) {
			sound.release();
		}
		sounds.clear();
	}

	/**
	 * The cached sound of the URL, loaded first where there is none; null when it can't be loaded.
	 */
	private Sound sound(String url) {
		Sound sound = sounds.get(url);
		if (sound == null) {
			sound = new Sound(url);
			try {
				sound.player.setDataSource(url);
				// prepareAsync returns at once; onPrepared follows later.
				sound.player.prepareAsync();
			} catch (Exception e) {
				sound.player.release();
				// The failed sound isn't cached, so the next call tries to load it again.
				listener.onSoundError(url, -1, "could not load sound: " + e.getMessage());
				return null;
			}
			sounds.put(url, sound);
		}
		return sound;
	}

	private class Play {
		final int id;
		final Sound sound;
		final int loops;
		int loopNumber = 0;
		boolean started = false;

		Play(int id, Sound sound, int loops) {
			this.id = id;
			this.sound = sound;
			this.loops = loops;
		}
	}

	private class Sound implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		final String url;
		final MediaPlayer player = new MediaPlayer();
		boolean prepared = false;
		Play play;

		Sound(String url) {
			this.url = url;
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}

		void start() {
			// Seeking to 0 makes a replaced or stopped play begin at the start.
			player.seekTo(0);
			player.start();
			play.started = true;
			listener.onSoundStartsPlaying(url, play.id, play.loops);
		}

		void release() {
			if (play != null) {
				plays.remove(play.id);
			}
			pausedSounds.remove(this);
			player.release();
		}

		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			listener.onSoundFinishedLoading(url);
			if (play != null && paused) {
				pausedSounds.add(this);
			} else if (play != null) {
				start();
			}
		}

		public void onCompletion(MediaPlayer mp) {
			if (play == null) {
				return;
			}
			Play finished = play;
			finished.loopNumber++;
			listener.onSoundFinishedPlaying(url, finished.id, finished.loopNumber);
			// With loops 3 the sound restarts after completions 1 and 2 and ends after 3. With
			// loops 1 or 0 it ends after the first completion, and with -1 it never ends.
			if (finished.loops == -1 || finished.loopNumber < finished.loops) {
				player.seekTo(0);
				player.start();
			} else {
				plays.remove(finished.id);
				play = null;
			}
		}

		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Removing the sound from the cache first keeps a released player from being handed
			// out again.
			sounds.remove(url);
			release();
			listener.onSoundError(url, what, "error playing sound: " + extra);
			// Returning true marks the error handled, so MediaPlayer doesn't also call
			// onCompletion.
			return true;
		}
	}
}
