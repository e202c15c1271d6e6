/*
 * Keeps bitmaps in memory behind soft references keyed by ImageKey, so the garbage collector may
 * reclaim them when memory runs low. Entries whose bitmap was reclaimed are dropped lazily on
 * lookup, or all at once by evictCleared.
 */
package unnamed;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MemoryCache {
	public static final String TAG = "ImageCacher";

	/**
	 * All methods also lock this instance, so each check-then-act sequence on the map runs as one
	 * unit.
	 */
	private final Map<ImageKey, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<ImageKey, SoftReference<Bitmap>>());

	public synchronized boolean contains(ImageKey key) {
		if (cache.containsKey(key)) {
			SoftReference<Bitmap> ref = cache.get(key);
			if (ref == null || ref.get() == null) {
				cache.remove(key);
			} else {
				return true;
			}
		}
		return false;
	}

	public synchronized Bitmap get(ImageRequest req) {
		return get(req.key);
	}

	public synchronized Bitmap get(ImageKey key) {
		if (cache.containsKey(key)) {
			SoftReference<Bitmap> ref = cache.get(key);
			if (ref == null || ref.get() == null) {
				cache.remove(key);
			} else {
				return ref.get();
			}
		}
		return null;
	}

	public synchronized void put(ImageRequest req,Bitmap bitmap) {
		put(req.key, bitmap);
	}

	public synchronized void put(ImageKey key, Bitmap bitmap) {
		// A live entry is never replaced. The first bitmap stored for a key stays until it is
		// reclaimed or clear is called.
		if (cache.containsKey(key) && (cache.get(key) == null || cache.get(key).get() == null)) {
			cache.remove(key);
			cache.put(key, new SoftReference<Bitmap>(bitmap));
		}else if(!cache.containsKey(key)){
			cache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}

	public synchronized void clear() {
		cache.clear();
	}

	public synchronized void evictCleared() {
		// Removing through the iterator avoids ConcurrentModificationException, and the instance
		// lock keeps other cache calls out meanwhile.
		Iterator<ImageKey> i = cache.keySet().iterator();
		while(i.hasNext()){
			ImageKey key = i.next();
			SoftReference<Bitmap> value = cache.get(key);
			if(value == null || value.get() == null){
				i.remove();
			}
		}
	}
}
