package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 	ImageUtils helps to handle bitmaps in many ways.
 * 	This class has several helper methods to make simple pictureoperations, like
 * 	resizing, loading an image from the web, from the assets or through the content resolver easily.
 * 
 */
public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Downloads whose declared Content-Length exceeds this many bytes are refused before any bytes
     * are read.
     */
    private static final int MAX_DOWNLOAD_BYTES = 2000000;
    /**
     * Applies only to establishing the connection; reading the body has no timeout set here.
     */
    private static final int CONNECT_TIMEOUT_MS = 6000;

    /**
     * Specifies to not resize a image
     */
    public static final int RESIZE_NONE = -1;
    /**
     * Specifies to resize a image by the max bounds: with kept aspect ratio to the largest size
     * within the max width and height, else to exactly the max width and height
     */
    public static final int RESIZE_TO_MIN = 1;
    /**
     * Specifies to resize a image by the min bounds: with kept aspect ratio to the smallest size
     * covering the min width and height, else to exactly the min width and height
     */
    public static final int RESIZE_TO_MAX = 2;
    /**
     * Specifies to keep a image that lies within the bounds, else to enlarge it to the min
     * or shrink it to the max bounds
     */
    public static final int RESIZE_TO_FILL = 3;

    // image cache, replaced on reset
    public static MemoryCache cache = new MemoryCache();
    // most recently accessed timestamp (in millis since midnight January 1, 1970 UTC), see {@link System#currentTimeMillis()}
    public static Map<URL, Long> urlTimestamps = Collections.synchronizedMap(new HashMap<URL, Long>());
    // duration of caching in milliseconds
    private static long cacheExpiryMillis = 20000;	
    
    /**
     * Replaces the cache and the url timestamp map with new empty ones
     */
    public static void resetCache() {
    	// Both fields are swapped inside one lock on the old timestamp map, so callers holding
    	// that map see a consistent reset; after this, callers lock on the new map.
    	synchronized (urlTimestamps) {
    		urlTimestamps = Collections.synchronizedMap(new HashMap<URL, Long>());
    		// The old cache is emptied as well, since other code may still hold a reference to it.
    		if (cache != null)
    			cache.clear();
    		cache = new MemoryCache();
		}
    }
    
    /**
     * Sets the duration of caching in milliseconds.
     */
    public static void setCacheExpiry(long millis) {
    	cacheExpiryMillis = millis;
    }
    
    /**
     * With scale false the resource is decoded at its stored pixel size, not scaled to the screen
     * density.
     */
    public static Bitmap decodeResource(Resources res, int resource, boolean scale) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inScaled = scale;
    	return BitmapFactory.decodeResource(res, resource, opts);
    }
    
    /**
     * Loads a bitmap from the url, or from the assets for local asset urls.
     * @return Bitmap or null if problems occur
     */
	public static Bitmap loadUrl(Context context, URL url) {
		Bitmap bitmap = null;
		URLConnection connection = null;
		try {
		    // URLs with the asset prefix and the file protocol but no host are read from the APK
		    // assets, not opened as a connection.
		    if (url.toString().contains(ASSET_PREFIX) && isLocalAsset(url)) {
		        return openAssetBitmap(context, url.toString());
		    }
			connection = url.openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setUseCaches(false);
			// getContentLength returns -1 when the length is unknown, so such responses pass this
			// check and are not bounded.
			if (connection.getContentLength() > MAX_DOWNLOAD_BYTES) {
				throw new IOException("File exceeded max filesize");
			}
			InputStream inputStream = connection.getInputStream();
			// The wrapper makes skip advance fully, so the decoder doesn't stop early on streams
			// whose skip returns zero.
			bitmap = BitmapFactory.decodeStream(new SkipFullyInputStream(inputStream));
			inputStream.close();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			Log.e(TAG, "Out of Memory while loading image: " + url);
		}catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "problem loading URL: " + url);
		}finally {
			// Only HTTP connections need disconnecting; file and other connections are left as
			// they are.
			if (connection != null && connection instanceof HttpURLConnection) {
				((HttpURLConnection)connection).disconnect();
			}
		}
		return bitmap;
	}

    public static final String ASSET_PREFIX = "/android_asset/";

    private static Bitmap openAssetBitmap(Context context, String resource) throws IOException {
        if (resource.contains(ASSET_PREFIX)) {
            int assetIndex = resource.indexOf(ASSET_PREFIX) + ASSET_PREFIX.length();
            resource = resource.substring(assetIndex);
        }
        AssetManager assets = context.getAssets();
        InputStream inputStream = assets.open(resource);
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        inputStream.close();
        return bitmap;
    }

    public static boolean isLocalAsset(URL url) {
        return "file".equalsIgnoreCase(url.getProtocol()) && !hasHost(url);
    }

    public static boolean hasHost(URL url) {
        String host = url.getHost();
        return host != null && !"".equals(host);
    }

    /**
     * 	Loads and decodes a image from an http url or,
     *  for other schemes, through the content resolver
     * @param uriString URL
     * @return Bitmap or null if problems occur
     */
    public static Bitmap loadFromUri(Context context, String uriString) {
    	Uri imageUri = Uri.parse(uriString);
    	Bitmap bitmap = null;
		try {
	    	// Only the exact lowercase "http" scheme goes through a connection; https and all
	    	// other schemes go to the content resolver.
	    	if (imageUri != null && imageUri.getScheme() != null && imageUri.getScheme().equals("http")) {
	    		HttpURLConnection con = null;
	    		InputStream is = null;
	    		try {
		    		con = (HttpURLConnection) (new URL(uriString)).openConnection();
		    		con.setDoInput(true);
		    		con.connect();
		    		is = con.getInputStream();
		    		bitmap = BitmapFactory.decodeStream(is);
	    		}finally {
					try {
						if (is != null)
							is.close();
					} catch (Exception ex) {}
					try {
						if (con != null)
							con.disconnect();
					} catch (Exception ex) {}
				}
	    	}else {
				bitmap =  MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
	    	}
		}catch (FileNotFoundException fnfe) {
		}catch (IOException ioe) {
		}
		return bitmap;
    }
    
    /**
     * Draws a package resource centered onto the source bitmap.
     * @param source Bitmap to draw on
     * @param resource resource name, prefixed with its package name
     * @param absolute unused
     * @param view unused
     * @return source, with the overlay drawn on it if the image loaded successfully
     */
	public static Bitmap drawOverlayResource(Bitmap source, String resource, boolean absolute, Context context, Object view) {
		Bitmap overlay = loadPackageResource(context, resource);
		if (overlay == null) {
			return source;
		}
		
		// the overlay is centered
		int left = (source.getWidth() - overlay.getWidth()) / 2;
		int top = (source.getHeight() - overlay.getHeight()) / 2;
		
		Canvas canvas = new Canvas(source);
		// With no density the overlay is drawn at its raw pixel size, not rescaled between bitmap
		// densities.
		canvas.setDensity(Bitmap.DENSITY_NONE);
		canvas.drawBitmap(overlay, left, top, new Paint());
		
		return source;
	}
    
	public static Bitmap loadPackageResource(Context context, String resource) {
		Bitmap overlay = null;
		
		// The resource name has the form "package:type/name"; the part before the first colon
		// selects the package whose resources are searched.
		String packageName = resource.split(":")[0];
		try {
			PackageManager pm = context.getPackageManager();
			Resources res = pm.getResourcesForApplication(packageName);
			
			// Passing null type and package makes getIdentifier parse the full qualified name.
			int drawableId = res.getIdentifier(resource, null, null);
			// The cast assumes the drawable is bitmap-backed; other drawable types throw
			// ClassCastException, which is not caught here.
			BitmapDrawable drawable = (BitmapDrawable) context.getPackageManager().getDrawable(packageName, drawableId, null);
			// an unknown resource name gives no drawable
			if (drawable != null) {
				overlay = drawable.getBitmap();
			}
		}catch (PackageManager.NameNotFoundException nnfe) {
			Log.d(TAG, "Package not found: " + packageName);
		}
		
		return overlay;
	}
    
    /**
     * 	Scales a given bitmap to the given size.<br/>
     * 	Use this Method if you don't want to consider the 
     * 	surface ratio of the origin size. <br/>
     * 	If you need to scale relative to the original size there is a
     * 	convenience method scaleBitmapByFactor(...)
     * 	
     * 
     * @param srcBitmap original bitmap
     * 
     * @param config the target pixel format 
     * (see {@link android.graphics.Bitmap.Config Bitmap.Config}), 
     * if no config value is applied (null) then use bitmaps given pixel format
     * 
     * @param width The number of horizontal pixels in the new bitmap.
     * @param height The number of vertical pixels in the new bitmap.
     * 
     * @return scaled version of the original bitmap, or <code>null</code> if <code>srcBitmap</code>
     * is <code>null</code>, the width or the height are non-positive or no pixel format is known
     */
	public static Bitmap scaleBitmap(Bitmap srcBitmap, Bitmap.Config config, int width, int height) {
		if (srcBitmap == null)
			return null;
		if ((width <= 0) || (height <= 0))
			return null;
		
		Bitmap.Config targetConfig = (config == null) ? srcBitmap.getConfig(): config;
		if (targetConfig == null)
			return null;
		
		// Filtering is on, so the scaled pixels are interpolated rather than nearest-neighbour.
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, width, height, true);
		if (scaledBitmap != null) {
			// The copy converts to the target config and is mutable, so callers may draw on the
			// result.
			scaledBitmap = scaledBitmap.copy(targetConfig, true);
			srcBitmap = null;
		}
		return scaledBitmap;
	}
	
    /**
     * 	Scales a given bitmap by the factor from the given origin size.<br/>
     * @param srcBitmap original bitmap
     * 
     * @param config the target pixel format 
     * (see {@link android.graphics.Bitmap.Config Bitmap.Config}), 
     * if no config value is applied (null) then use bitmaps given pixel format
     * 
     * @param factor scale factor from the original size
     * 
     * @return scaled version of the original bitmap, or <code>null</code> if <code>srcBitmap</code>
     * is <code>null</code> or the <code>factor</code> is not positive
     */
	public static Bitmap scaleBitmapByFactor(Bitmap srcBitmap, Bitmap.Config config, int factor) {
		if (srcBitmap == null)
			return null;
		// The factor is an int, so only whole-number enlargements are possible; 0 or negative
		// factors give non-positive sizes and thus null.
		return scaleBitmap(srcBitmap, config, srcBitmap.getWidth() * factor, srcBitmap.getHeight() * factor);
	}
    
	/**
	 * Resizes a Drawable to the specified Bounds
	 */
    public static Drawable resizeDrawable(Drawable src, int width, int height) {
		// A PaintDrawable has no intrinsic size of its own, so it is given the target size before
		// drawing.
		if (src instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) src;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
	    }
    	// Translucent drawables get ARGB_8888 to keep alpha; opaque ones use the smaller RGB_565.
    	Bitmap dst = Bitmap.createBitmap(width, height, 
				(src.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
    	
        Canvas canvas = new Canvas(dst);
        // Dithering is turned on for all paints while drawing, which softens banding in RGB_565.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
        Rect rect = new Rect();
        // The drawable's bounds are saved and restored afterwards, because other users of the same
        // drawable rely on them.
        rect.set(src.getBounds());
        src.setBounds(0, 0, width, height);
        src.draw(canvas);
        src.setBounds(rect);
        
        return new BitmapDrawable(dst);
    }
	
    
    /**
     * Draws a drawable into a new bitmap of the given size.
     * 
     * @param drawable The drawable which should be resized
     * @param config The Config of the bitmap, if <code>null</code> ARGB_8888 or RGB_565 is chosen by the opacity
     * @return the drawn bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable, Bitmap.Config config, int width, int height) {
    	if (drawable instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) drawable;
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
	    }
    	// When no config is given, translucent drawables get ARGB_8888 and opaque ones RGB_565.
    	Bitmap.Config targetConfig = 
    		(config == null) ? ((drawable.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565): config;  
    	
		Bitmap bitmap = Bitmap.createBitmap(width, height, targetConfig);
		Canvas canvas = new Canvas(bitmap);
	    canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, 0));
	    Rect rect = new Rect();
	    rect.set(drawable.getBounds());
	    drawable.setBounds(0, 0, width, height);
	    drawable.draw(canvas);
	    drawable.setBounds(rect);
		
		return bitmap;
	}
    
    /**
     * 	Resizes a given bitmap to the given min and max bounds depending on the mode
     * and the argument keepAspactRatio.<br/>
     * Negative min sizes count as zero, non-positive max sizes as unbounded.<br/>
     * All operations on the bitmap instance referenced by
     * the srcBitmap argument are synchronized on it.
     * 
     * @param srcBitmap Bitmap to resize
     * 
     * @param config the target pixel format 
     * (see {@link android.graphics.Bitmap.Config Bitmap.Config}), 
     * if no config value is applied (<code>null</code>)
     * then use the config of the given bitmap's
     * 
     * @param minWidth minimum width in pixel of the resized Bitmap
     * @param minHeight minimum height in pixel of the resized Bitmap
     * @param maxWidth maximum width in pixel of the resized Bitmap
     * @param maxHeight maximum height in pixel of the resized Bitmap
     * 
     * @param keepAspactRatio if this boolean is <code>true</code> both sides are scaled by the same factor,
     * else the bitmap may be stretched
     * 
     * @param mode has to be one of the RESIZE_... statics
     * 
     * @return the unaltered <code>src</code> bitmap if neither size nor config change,
     * else the scaled version of it; <code>null</code> if <code>src</code> is <code>null</code>
     * or can't be scaled
     * 
     * @throws IllegalArgumentException if the given size cant be resized conform to the given bounds 
     * or the mode is unknown
     */
	public static Bitmap resizeBitmap(Bitmap srcBitmap, Bitmap.Config config, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspactRatio, int mode) {
		if (srcBitmap == null)
			return null;
		
		// Locking the source bitmap keeps other callers that lock on it from changing it while its
		// size is read and it is scaled.
		synchronized (srcBitmap) {
				int[] scaleSize = computeResizedDimensions(srcBitmap,
					minWidth, minHeight, maxWidth, maxHeight, keepAspactRatio, mode);
				
			// A non-null config always forces a copy, even when the size is unchanged.
			if ((scaleSize[0] != srcBitmap.getWidth()) || 
				(scaleSize[1] != srcBitmap.getHeight()) ||
				(config != null)) {
				
				return scaleBitmap(srcBitmap, config, scaleSize[0], scaleSize[1]);
			}
			return srcBitmap;
		}
	}
    
    /**
     * 	Resizes/strectchs a given Drawable to the given min and max bounds depending on the mode
     * and the argument keepAspactRatio.<br/>
     * Negative min sizes count as zero, non-positive max sizes as unbounded.
     * 
     * @param src Drawable to resize
     * 
     * @param minWidth minimum width in pixel of the resized Drawable
     * @param minHeight minimum height in pixel of the resized Drawable
     * @param maxWidth maximum width in pixel of the resized Drawable
     * @param maxHeight maximum height in pixel of the resized Drawable
     * 
     * @param keepAspactRatio if this boolean is <code>true</code> both sides are scaled by the same factor,
     * else the drawable may be stretched
     * 
     * @param mode has to be one of the RESIZE_... statics
     * 
     * @return a new drawable of the resized size
     * 
     * @throws IllegalArgumentException if the given size cant be resized conform to the given bounds 
     * or the mode is unknown
     */
    public static Drawable resizeDrawableWithMode(Drawable src, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspactRatio, int mode) {
		int[] scaledSize = computeResizedDimensions(src, minWidth, minHeight, maxWidth, maxHeight, keepAspactRatio, mode);
    	return resizeDrawable(src, scaledSize[0], scaledSize[1]);
    }
    
	
    /**
     * 	Draws a given Drawabel into a bitmap sized to the given min and max bounds depending on the mode
     * and the argument keepAspectRatio.<br/>
     * Negative min sizes count as zero, non-positive max sizes as unbounded.
     * 
     * @param src Drawable to resize
     * 
     * @param config the target pixel format 
     * (see {@link android.graphics.Bitmap.Config Bitmap.Config}), 
     * if no config value is applied (<code>null</code>)
     * then ARGB_8888 or RGB_565 is chosen by the opacity
     * 
     * @param minWidth minimum width in pixel of the resized Bitmap
     * @param minHeight minimum height in pixel of the resized Bitmap
     * @param maxWidth maximum width in pixel of the resized Bitmap
     * @param maxHeight maximum height in pixel of the resized Bitmap
     * 
     * @param keepAspactRatio if this boolean is <code>true</code> both sides are scaled by the same factor,
     * else the drawable may be stretched
     * 
     * @param mode has to be one of the RESIZE_... statics
     * 
     * @return a new bitmap of the resized size
     * 
     * @throws IllegalArgumentException if the given size cant be resized conform to the given bounds,
     * the mode is unknown or <code>src</code> is <code>null</code>
     */
    public static Bitmap drawableToBitmapWithMode(Drawable src, Bitmap.Config config, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspactRatio, int mode) {
    	int[] scaledSize = computeResizedDimensions(src, minWidth, minHeight, maxWidth, maxHeight, keepAspactRatio, mode);
    	return drawableToBitmap(src, config, scaledSize[0], scaledSize[1]);
    }
	
    /**
     * Computes the new sizes for the given bitmap with the given bounds and the given mode
     * returns the origin size if RESIZE_NONE is given
     */
	private static int[] computeResizedDimensions(Object bitmapOrDrawable, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean keepAspactRatio, int mode) {
    	float scaleXMin = 1.0f, scaleYMin = 1.0f,
    		scaleXMax = 1.0f, scaleYMax = 1.0f,
    		minUniformScale = 1.0f, maxUniformScale = 1.0f;
    	
    	// Defaults to 1x1 only until the type checks run; anything other than a Bitmap or Drawable
    	// throws.
    	int currentWidth = 1, currentHeight = 1;
		if (bitmapOrDrawable instanceof Bitmap) {
			currentWidth = ((Bitmap) bitmapOrDrawable).getWidth();
			currentHeight = ((Bitmap) bitmapOrDrawable).getHeight();
		}else if (bitmapOrDrawable instanceof Drawable) {
			// Drawables without an intrinsic size report -1, which makes the scale factors below
			// negative.
			currentWidth = ((Drawable) bitmapOrDrawable).getIntrinsicWidth();
			currentHeight = ((Drawable) bitmapOrDrawable).getIntrinsicHeight();
		}else {
			throw new IllegalArgumentException("The parameter 'bitmapOrDrawable' for the Funktion ImageUtil.resize has to be a Bitmap or a Drawable");
		}
    	
    	if (mode == RESIZE_NONE)
    		return new int[] {currentWidth, currentHeight};
    	
    	// negative min sizes count as zero, non-positive max sizes as unbounded
    	minWidth = (minWidth < 0) ? 0: minWidth;
    	minHeight = (minHeight < 0) ? 0: minHeight;
    	
    	// Integer.MAX_VALUE as an unbounded max makes the max scale factor huge, so it never
    	// limits the result.
    	maxWidth = ((maxWidth <= 0)) ? Integer.MAX_VALUE: maxWidth;
    	maxHeight = ((maxHeight <= 0)) ? Integer.MAX_VALUE: maxHeight;
    	
    	// Example: a 200x100 source with min 100x100 gives scaleXMin 0.5, scaleYMin 1.0, so 1.0 is
    	// the smallest uniform factor covering the min box.
    	scaleXMin = (float) minWidth / (float) currentWidth;
    	scaleYMin = (float) minHeight / (float) currentHeight;
    	// minUniformScale is the smallest uniform factor that reaches both minimum sides.
    	minUniformScale = Math.max(scaleXMin, scaleYMin);
    	
    	scaleXMax = (float) maxWidth / (float) currentWidth;
    	scaleYMax = (float) maxHeight / (float) currentHeight;
    	// maxUniformScale is the largest uniform factor that stays within both maximum sides; e.g.
    	// max 400x400 on 200x100 gives 2.0.
    	maxUniformScale = Math.min(scaleXMax, scaleYMax);
    	
    	// special case for filling the frames
    	if (mode == RESIZE_TO_FILL) {
    		// In fill mode a source already between the bounds on both axes keeps its size.
    		if ((minUniformScale <= 1.0f) && (maxUniformScale >= 1.0f))
    			return new int[] {currentWidth, currentHeight};
    	}
    	// The bounds can't be met if a side's min exceeds its max, or, with kept aspect, if
    	// covering the min box needs more scale than the max box allows.
    	if (((minUniformScale > maxUniformScale) && keepAspactRatio) ||
    		(scaleXMin > scaleXMax) ||
    		(scaleYMin > scaleYMax))
    	{
    			throw new IllegalArgumentException("The Given Bitmap(" + currentWidth + ", " + currentHeight + ") cant be" +
    			" resized to be conform with min(" + minWidth +", " + minHeight + ") and max(" + maxWidth +
    			"," + maxHeight + ")" +
    			" and keepAspactRatio: " + keepAspactRatio);
    	}
    	
		int newWidth, newHeight;
    	
		// calculate the new scale factores
    	switch (mode) {
    	case RESIZE_TO_MIN:
    		if (keepAspactRatio)
    			scaleXMax = scaleYMax = maxUniformScale;
    		break;
    	case RESIZE_TO_MAX:
    		if (keepAspactRatio) {
    			scaleXMax = scaleYMax = minUniformScale;
    		}else {
    			scaleXMax = scaleXMin;
    			scaleYMax = scaleYMin;
    		}
    		break;
        case RESIZE_TO_FILL:
        	if (keepAspactRatio) {
        		// Small images grow to cover the min box; otherwise the factor shrinks them into
        		// the max box, which is at least 1 only when they already fit.
        		scaleXMax = scaleYMax = (minUniformScale > 1.0f) ? minUniformScale: maxUniformScale;
        	}else {
        		// each side grows to its min, shrinks to its max, or else keeps its size
        		scaleXMax = (scaleXMin > 1.0f) ? scaleXMin: Math.min(scaleXMax, 1.0f);
        		scaleYMax = (scaleYMin > 1.0f) ? scaleYMin: Math.min(scaleYMax, 1.0f);
        	}
        	break;
    	default:
    		throw new IllegalArgumentException("The parameter 'mode' (" + mode + ") for the Funktion" +
    			" ImageUtil.resize has to be one of the ImageUtil.RESIZE_MODE... statics");
    	}
    	
    	// Truncation toward zero can leave a side one pixel under the exact product, e.g. 3 *
    	// 0.3333 gives 0.
    	newWidth = (int) (currentWidth * scaleXMax);
		newHeight = (int) (currentHeight * scaleYMax);
    	
    	return new int[] {newWidth, newHeight};
	}
    
    public static int dpToPx(Context context, int dp) {
    	float density = context.getResources().getDisplayMetrics().density;
    	// Truncates, so 1 dp at density 1.5 gives 1 px.
    	return (int) ((float) dp * density);
    }
    
    /**
     * evicts all cleared cache entries from this cache map
     */
    public static void clearCache() {
    	cache.evictCleared();
    }
    
    /**
     * Evaluates if the cache for a URL has expired or not
     * 
     * @param url url of the image in cache
     * @return true if cache has expired, false otherwise
     */
    static boolean isCacheExpired(URL url) {
    	// Throws NullPointerException when the URL has no recorded timestamp; callers must store
    	// one first.
    	Long mostRecentAccessTime = urlTimestamps.get(url);
    	long curretTime = System.currentTimeMillis();
    	// An expired URL's timestamp is removed, so a second check of it without a new timestamp
    	// throws.
    	if (curretTime > (mostRecentAccessTime.longValue() + cacheExpiryMillis)) {
    		urlTimestamps.remove(url);
    		return true;
    	}
    	   	
    	return false;
    }
    
    // skips fully by reading a single byte whenever the wrapped stream skips nothing
    static class SkipFullyInputStream extends FilterInputStream {

        public SkipFullyInputStream(InputStream in) {
            super(in);
        }
        
        @Override
        public long skip(long n) throws IOException {
            // Keeps skipping until n bytes are passed; a zero skip falls back to reading one byte,
            // and end of stream returns the count skipped so far.
            long skipped = 0L;
            while (skipped < n) {
                long step = in.skip(n-skipped);
                if (step == 0L) {
                	int one = read();
                	if (one < 0) 
                		return skipped;
                    step = 1L;
                }
                skipped += step;
            }
            return skipped;
        }
    }
}
