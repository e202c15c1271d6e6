/*
 * Loads an image from a URL into an ImageView. Each load call builds a one-use loader bound to the
 * view and an optional animation. The loader is wrapped with the key, tag and context in an
 * ImageRequest and handed to ImageLoadTask's shared queue. When the bitmap arrives, the loader
 * posts a UI-thread update that starts the animation, sets the bitmap and shows the view. Start
 * and failure callbacks are empty, so a failed load leaves the view as it was.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.net.URL;

/**
 * An image loader helper class to load an image asynchronously
 * into an ImageView
 * example:
 * 	ImageLoader.load(imageView, context, imageUrl);
 */
public class ImageLoader implements BitmapCallback {

	private final ImageView imageView;
	private final Animation animation;

	/**
	 * The cast picks the Animation overload, since a bare null would also fit the tag and
	 * transformation overloads.
	 */
	public static void load(ImageView imageView, Context context, URL url) {
		load(imageView, context, url, (Animation)null);
	}

	/**
	 * The type must be a TYPE_* preset accepted by createPresetTransformation. An unknown type
	 * throws IllegalArgumentException before anything is queued.
	 */
	public static void load(ImageView imageView, Context context, URL url, int type) {
		load(imageView,context,url,type,null);
	}

	public static void load(ImageView imageView, Context context,URL url, Object tag) {
		load(imageView, context, url, tag, null);
	}

	public static void load(ImageView imageView, Context context, URL url, ImageTransformation transformation) {
		load(imageView, context, url, transformation, null);
	}

	public static void load(ImageView imageView, Context context, URL url, ImageTransformation transformation, Object tag) {
		load(imageView, context, url, transformation, tag, null);
	}

	public static void load(ImageView imageView, Context context, ImageKey key) {
		load(imageView, context, key, null);
	}

	public static void load(ImageView imageView, Context context, ImageKey key,Object tag) {
		load(imageView, context, key, tag, null);
	}


	public static void load(ImageView imageView, Context context, URL url, Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		// TYPE_NONE gives an ARGB_8888 transformation with zero bounds and no resizing.
		imageLoader.startTask(new ImageRequest(url, ImageTransformation.createPresetTransformation(context,ImageTransformation.TYPE_NONE),null,imageLoader, context));
	}

	public static void load(ImageView imageView,Context context, URL url,int type,  Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		imageLoader.startTask(new ImageRequest(url, ImageTransformation.createPresetTransformation(context,type),null,imageLoader, context));
	}

	public static void load(ImageView imageView, Context context,URL url, Object tag, Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		imageLoader.startTask(new ImageRequest(url, ImageTransformation.createPresetTransformation(context,ImageTransformation.TYPE_NONE),tag,imageLoader,context));
	}

	public static void load(ImageView imageView, Context context,URL url, ImageTransformation transformation, Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		imageLoader.startTask(new ImageRequest(url, transformation,null,imageLoader,context));
	}

	public static void load(ImageView imageView, Context context,URL url, ImageTransformation transformation, Object tag, Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		imageLoader.startTask(new ImageRequest(url, transformation,tag,imageLoader,context));
	}

	public static void load(ImageView imageView,Context context, ImageKey key,Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		// No transformation is built here; the given key is used as it is, so its own
		// transformation applies.
		imageLoader.startTask(new ImageRequest(key, null,imageLoader,context));
	}

	public static void load(ImageView imageView, Context context,ImageKey key,Object tag,Animation animation) {
		ImageLoader imageLoader = new ImageLoader(imageView,animation);
		imageLoader.startTask(new ImageRequest(key, tag,imageLoader,context));
	}

	private ImageLoader(ImageView imageView, Animation animation) {
		this.imageView = imageView;
		this.animation = animation;
	}

	/**
	 * Enqueueing may call back at once on the calling thread when the bitmap is already cached or
	 * the URL recently failed.
	 */
	private void startTask(ImageRequest imageRequest) {
		ImageLoadTask.enqueue(imageRequest);
	}

	@Override
	public void onBitmapLoaded(final ImageKey key, Object tag, final Bitmap bitmap) {
			// The view is only updated when its context is an Activity that is not finishing,
			// because runOnUiThread needs that Activity. A recycled bitmap or any other kind of
			// context is ignored without notice.
			if (bitmap != null
					&& !bitmap.isRecycled()
					&& imageView != null
					&& imageView.getContext() != null
					&& (imageView.getContext() instanceof Activity)
					&& !((Activity)imageView.getContext()).isFinishing() ) {
				((Activity)imageView.getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The animation is started before the bitmap is set, so the new image
						// appears under it.
						if(animation != null) {
							imageView.startAnimation(animation);
						}
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
						imageView.invalidate();

					}
				});

			}

	}

	@Override
	public void onLoadStarted(ImageKey key, Object tag) {

	}

	/**
	 * Nothing is shown or cleared on failure; the view keeps whatever it displayed before.
	 */
	@Override
	public void onLoadFailed(Exception ex, ImageKey key, Object tag) {

	}

}
