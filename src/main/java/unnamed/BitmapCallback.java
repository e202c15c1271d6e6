/*
 * Receives each load's start, finished bitmap or failure, with the image key and caller tag.
 */
package unnamed;

import android.graphics.Bitmap;

public interface BitmapCallback {

	void onBitmapLoaded(ImageKey key, Object tag, Bitmap bitmap);

	void onLoadStarted(ImageKey key, Object tag);

	void onLoadFailed(Exception ex,ImageKey key, Object tag);
}
