/*
 * Describes how a downloaded bitmap is turned into the bitmap that is cached and shown, and builds
 * presets from TYPE_* codes. ConfiguredTransformation compares and hashes by all seven of its
 * settings, so separately built instances with equal settings are equal. Presets give sizes in
 * device pixels, taken from the screen density or the system app-icon dimension.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

public abstract class ImageTransformation {

	public static final int TYPE_NONE = 0;
	public static final int TYPE_SCALED = 1;
	public static final int TYPE_SCALED_CROPPED = 2;
	public static final int TYPE_SMALL_ICON = 3;
	public static final int TYPE_LARGE = 4;
	public static final int TYPE_MEDIUM = 5;
	public static final int TYPE_ROUNDED_DIM = 6;
	public static final int TYPE_THUMB = 7;
	public static final int TYPE_FIXED = 8;

	//no transformation at all
	public static final int TYPE_RAW = 2001;

	/**
	 * May return null. ConfiguredTransformation does so when the raw bitmap is null.
	 */
	public abstract Bitmap transform(Context context, Bitmap rawBitmap);

	/**
	 * Only TYPE_SCALED and TYPE_SCALED_CROPPED are accepted, differing only in the boolean passed
	 * on. Every other code throws.
	 */
	public static ImageTransformation createTransformation(Context context, int type,final int overlayResId) {
		switch(type) {
			case TYPE_SCALED:
				return new OverlayTransformation(false,overlayResId);
			case TYPE_SCALED_CROPPED:
				return new OverlayTransformation(true,overlayResId);
			default:
				throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}
	}

	public static ImageTransformation createPresetTransformation(Context context, int type) {
		// Density scales dp to pixels. Example: at 1.5, a 20 dp icon becomes Math.round(30.0) = 30
		// px.
		float densityFactor = context.getResources().getDisplayMetrics().density;
		int width = 0;
		int height = 0;
		switch(type) {
			// Zero bounds with RESIZE_NONE leave the size to resizeBitmap's no-resize mode.
			case TYPE_NONE:
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_NONE,
						true
				);
			case TYPE_SMALL_ICON:
				width  = Math.round(20*densityFactor);
				height = Math.round(20*densityFactor);
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_TO_FILL,
						true
				);
			case TYPE_LARGE:
				// TYPE_LARGE and TYPE_MEDIUM build identical 72 dp settings, so their
				// transformations compare equal.
				width  = Math.round(72*densityFactor);
				height = Math.round(72*densityFactor);
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_TO_FILL,
						true
				);
			case TYPE_MEDIUM:
				width  = Math.round(72*densityFactor);
				height = Math.round(72*densityFactor);
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_TO_FILL,
						true
				);
			case TYPE_FIXED:
				// getDimension returns pixels as a float, and the cast truncates rather than
				// rounds.
				width = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
				height = width;
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_TO_MIN,
						true
				);
			case TYPE_ROUNDED_DIM:
				width = (int)context.getResources().getDimension(android.R.dimen.app_icon_size);
				height = width;
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_TO_MIN,
						true
				);
			case TYPE_THUMB:
				// Example: at density 2.0 the thumbnail is 36 x 36 px, resized with RESIZE_TO_MIN.
				width  = Math.round(18*densityFactor);
				height = Math.round(18*densityFactor);
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_TO_MIN,
						true
				);
			// Builds the same settings as TYPE_NONE, so both codes give equal transformations with
			// equal hashes.
			case TYPE_RAW:
				return new ConfiguredTransformation(
						0,
						0,
						width,
						height,
						Config.ARGB_8888,
						ImageUtils.RESIZE_NONE,
						true
				);
			default:
	            // TYPE_SCALED and TYPE_SCALED_CROPPED also land here; they are handled only by
	            // createTransformation.
	            throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}
	}
	public static class ConfiguredTransformation extends ImageTransformation {

		private final int minWidth;

		private final int minHeight;

		private final int maxWidth;

		private final int maxHeight;

		private final Config config;

		private final int mode;

		private final boolean keepAspect;

		/**
		 * Computed once from all fields in a fixed order, for hashCode.
		 */
		private final int hash;


		public ConfiguredTransformation(int minWidth, int minHeight, int maxWidth,
										int maxHeight, Config config, int mode, boolean keepAspect) {
			super();
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.config = config;
			this.mode = mode;
			this.keepAspect = keepAspect;
			// Fields are fed in a fixed order, so equal settings always give equal hashes, as
			// equals requires. The hash is stored once because every field is final.
			int temp_hash = HashUtils.HASH_SEED;
			temp_hash = HashUtils.hash(temp_hash, this.minWidth);
			temp_hash = HashUtils.hash(temp_hash, this.minHeight);
			temp_hash = HashUtils.hash(temp_hash, this.maxWidth);
			temp_hash = HashUtils.hash(temp_hash, this.maxHeight);
			// Config goes through the Object overload, so a null config contributes 0.
			temp_hash = HashUtils.hash(temp_hash, this.config);
			temp_hash = HashUtils.hash(temp_hash, this.mode);
			temp_hash = HashUtils.hash(temp_hash, this.keepAspect);
			this.hash = temp_hash;
		}

		@Override
		public Bitmap transform(Context context, Bitmap rawBitmap) {
			Bitmap resBitmap = null;
			if(rawBitmap!=null){
				// Locking the source bitmap makes concurrent transforms of the same Bitmap object
				// run one after another.
				synchronized (rawBitmap) {
					resBitmap = ImageUtils.resizeBitmap(
							rawBitmap,
							this.config,
							this.minWidth,
							this.minHeight,
							this.maxWidth,
							this.maxHeight,
							this.keepAspect,
							this.mode
					);
				}
			}
			return resBitmap;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// instanceof accepts subclasses, while equality still rests only on the seven settings
			// below.
			if (!(obj instanceof ConfiguredTransformation)) {
				return false;
			}
			ConfiguredTransformation other = (ConfiguredTransformation) obj;
			// Config is an enum, so == is enough for comparison.
			return minWidth == other.minWidth && minHeight == other.minHeight && maxWidth == other.maxWidth && maxHeight == other.maxHeight
					&& config == other.config && mode == other.mode && keepAspect == other.keepAspect;
		}
	}

}
