/*
 * Groups every caller waiting for the same image. Only the key decides identity, since equals and
 * hashCode ignore the targets. Each target holds one caller's context, callback and tag.
 * Duplicates are merged by appending targets, and delivery walks the list under the request's
 * lock, so a merge cannot change it mid-delivery.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageRequest {

	/**
	 * Inner, non-static class, so each target keeps a reference to its enclosing request.
	 */
	public class Target {

		public Context context;

		public BitmapCallback callback;

		public Object tag;

		public Target(Context context, BitmapCallback callback,Object tag) {
			this.context  = context;
			this.callback = callback;
			this.tag = tag;
		}

	}

	public final ImageKey key;
	public final List<Target> targets;

	/**
	 * Starts with no targets, so delivery notifies nobody until addTarget or mergeFrom adds one.
	 */
	public ImageRequest(URL url, ImageTransformation transformation) {
		this.key = new ImageKey(transformation, url);
		this.targets = new ArrayList<Target>();
	}

	public ImageRequest(URL url, ImageTransformation transformation, Object tag, BitmapCallback callback, Context context) {
		this.key = new ImageKey(transformation, url);
		this.targets = new ArrayList<Target>();
		this.targets.add(new Target(context,callback,tag));
	}

	public ImageRequest(ImageKey key,Object tag, BitmapCallback callback, Context context) {
		this.key = key;
		this.targets = new ArrayList<Target>();
		this.targets.add(new Target(context,callback,tag));
	}

	public synchronized void deliverBitmap(Bitmap bitmap) {
		for(Target t : targets) {
			t.callback.onBitmapLoaded(this.key,t.tag, bitmap);
		}
	}

	public synchronized void deliverException(Exception ex) {
		for(Target t : targets) {
			t.callback.onLoadFailed(ex,this.key,t.tag);
		}
	}

	public synchronized void addTarget(BitmapCallback callback, Object tag, Context context) {
		targets.add(new Target(context,callback,tag));
	}

	public synchronized void mergeFrom(ImageRequest otherRequest) {
		// Targets are appended without removing duplicates, so merging the same request twice
		// notifies its callers twice.
		this.targets.addAll(otherRequest.targets);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a non-null key this is 31 + key.hashCode(), matching equals, which also compares
		// only the key.
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ImageRequest other = (ImageRequest) obj;
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}






}
