/*
 * Receives the loading, start, loop-end and error events of the sounds.
 */
package unnamed;

public interface SoundEventListener {
	void onSoundFinishedLoading(String url);
	void onSoundStartsPlaying(String url, int playId, int loops);
	void onSoundFinishedPlaying(String url, int playId, int loopNumber);
	void onSoundError(String url, int errorCode, String message);
}
