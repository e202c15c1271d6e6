package unnamed;

/**
 * Loads and plays the sounds of the engine. Each play gets its own play id.
 */
public interface SoundManager {
	void cache(String url);
	int play(String url);
	int playWithLoops(String url, int loops);
	void pause(int playId);
	void resume(int playId);
	void stop(int playId);
	void unload(String url);
	void pauseAll();
	void resumeAll();
	void release();
}
