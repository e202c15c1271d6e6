/*
 * Loads images, label bitmaps, script text and downloaded or zipped files for an Android screen,
 * and hands the results to callback interfaces. In loadImage, an image load task fetches a URL,
 * and the default callback checks, shrinks and converts the bitmap to raw bytes before passing it
 * to ImageResourceInterface. inlineArchitectScript uses readArchitectJs to swap a script reference
 * in a jsoup Document for the script's inline code. createLabelBitmap renders text into a fixed
 * 256x256 ARGB buffer. unzipArchive and downloadFile write under a folder named after the app's
 * package on external storage and return local paths, reporting errors through null or
 * TrackerInterface.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.evvivo.architect.BitmapDataWithSize;
import com.evvivo.architect.ImageResourceInterface;
import com.evvivo.architect.StyleOptionsFont;
import com.evvivo.architect.TrackerInterface;
import com.evvivo.tools.activities.MediaPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EvvivoHelper {


	EvvivoHelper() {

	}

	private static final String TAG = EvvivoHelper.class.getSimpleName();
	public static final String imageCacheName = "PoisListImages";
	/**
	 * Longest side, in pixels, that an image may keep before onBitmapLoaded scales it down.
	 */
	private static final int MAX_IMAGE_SIZE = 640;
	private static final String ARCHITECT_JS_PATH = "architect.js";

	public static void loadImage(final long id, final String url, final ImageResourceInterface imageInterface, final BitmapCallback bitmapCallback,
			final Activity activity, final View v) {
		URL imageUrl = null;
		try {
			// A malformed URL is reported to imageInterface right away, and no load task is
			// started.
			imageUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			imageInterface.errorLoadingImage(id, "Malformed URL");
			return;
		}


		// Used only when the caller passes no bitmapCallback of its own; a caller's callback
		// replaces all of this checking and conversion.
		final BitmapCallback defaultBitmapCallback = new BitmapCallback() {


			@Override
			public void onLoadStarted(ImageKey key, Object userData) {
				imageInterface.errorLoadingImage(id, "Timeout during image loading");

			}

			@Override
			public void onBitmapLoaded(ImageKey key, Object userData, Bitmap bitmap) {
				// Errors are not reported once the activity is null or finishing, so callbacks
				// that arrive after the screen closes stay silent.
				if (bitmap == null) {
					if (activity == null || activity.isFinishing()) {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
						return;
					}
					imageInterface.errorLoadingImage(id, "Error, image could not be loaded");
					return;
				}
				// The raw byte copy below assumes four bytes per pixel, so any other or unknown
				// config is rejected.
				if (bitmap.getConfig() == null || bitmap.getConfig().compareTo(Bitmap.Config.ARGB_8888) != 0) {
					if (activity == null || activity.isFinishing()) {
						Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
						return;
					}
					imageInterface.errorLoadingImage(id, "Error, image is not in ARGB_8888 format");
					return;
				}
				int imageWidth = bitmap.getWidth();
				int imageHeight = bitmap.getHeight();
				int maxSide = Math.max(imageWidth, imageHeight);

				if (maxSide > MAX_IMAGE_SIZE) {
					// The divisor is rounded up to a whole number, so the result fits within 640
					// but may be much smaller. For 1500x1000, 1500/640 is 2.34, the factor becomes
					// 3, and the image becomes 500x333.
					double factor = Math.ceil((double) maxSide / MAX_IMAGE_SIZE);
					bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.round((imageWidth / factor)), (int) Math.round((imageHeight / factor)), true);
				}

				// Sized from row bytes rather than width, so any row padding is part of the copied
				// array.
				ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
				bitmap.copyPixelsToBuffer(byteBuffer);
				byteBuffer.order(ByteOrder.nativeOrder());
				boolean bigEndian = ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
				byte[] byteArray = byteBuffer.array();

				boolean processed;
				// The pixels are delivered only while the activity is alive and the target view is
				// shown; otherwise processed stays false and the bitmap is not kept.
				if (activity == null || activity.isFinishing() || v == null || !v.isShown()) {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.finishedLoadingImage()'");
					processed = false;
				} else {
					Log.d("imageLoaded", ">>> imageInterface.finishedLoadingImage()");

					// Receives the scaled size first and the original, unscaled imageWidth and
					// imageHeight last, together with the native byte order flag.
					processed = imageInterface.finishedLoadingImage(id, bitmap.getWidth(), bitmap.getHeight(), byteArray, byteArray.length, bigEndian, true,
							imageWidth, imageHeight);
				}
				// keep a reference to each bitmap the interface accepted
				if (processed && !imageInterface.bitmaps.contains(bitmap)) {
					// The contains check stops a bitmap that is delivered twice from being added
					// twice.
					imageInterface.bitmaps.add(bitmap);
				}
			}

			@Override
			public void onLoadFailed(Exception e, ImageKey key, Object userData) {
				// Uses the same finishing-activity guard as onBitmapLoaded before reporting the
				// error.
				e.printStackTrace();
				if (activity == null || activity.isFinishing()) {
					Log.e("imageLoaded", "Activity is already finishing -> do not fire 'imageInterface.errorLoadingImage()'");
					return;
				}
				imageInterface.errorLoadingImage(id, "Error, image could not be loaded");
			}

		};
		if (bitmapCallback == null) {
			ImageLoadTask.load(imageUrl, ImageTransformation.TYPE_RAW, imageCacheName, defaultBitmapCallback, activity);
		} else {
			ImageLoadTask.load(imageUrl, ImageTransformation.TYPE_RAW, imageCacheName, bitmapCallback, activity);
		}
	}

	private static int[] bitmapToPixels(Bitmap bitmap) {
		// For ARGB_8888, row bytes equal four times the width, so one int holds one pixel. A
		// 256x256 bitmap has 1024 row bytes and gives 256*1024/4 = 65536 ints.
		IntBuffer byteBuffer = IntBuffer.allocate(bitmap.getHeight() * bitmap.getRowBytes() / 4);
		bitmap.copyPixelsToBuffer(byteBuffer);
		return byteBuffer.array();
	}

	public static boolean isBigEndian() {
		return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
	}

	public static String readAssetText(String path, Context context) {
		// Each line gets a trailing newline, so line endings in the asset become "\n". On an
		// IOException, the text read so far is returned, which may be empty.
		StringBuffer buffer = new StringBuffer();
		InputStream inputStream = null;
		try {
			inputStream = context.getResources().getAssets().open(path);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = bufferedReader.readLine();
			while (line != null) {
				buffer.append(line);
				buffer.append("\n");
				line = bufferedReader.readLine();
			}
		} catch (IOException e) { // Intentionally left blank
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {// Intentionally left blank
			}
		}
		return buffer.toString();
	}

	public static String readArchitectJs(Context context) {
		String jsContent = null;
		try {
			// The class loader of the context's own class is asked first; if it has no such
			// resource, the same name is read as an absolute file path.
			InputStream stream = context.getClass().getResourceAsStream("/" + ARCHITECT_JS_PATH);
			BufferedReader reader = null;
			if (stream != null)
				reader = new BufferedReader(new InputStreamReader(stream));
			else
				reader = new BufferedReader(new FileReader(new File("/" + ARCHITECT_JS_PATH)));
			// Any exception, including a missing file, leaves jsContent null, and callers treat
			// null as "unavailable".
			jsContent = readAllLines(reader);
		} catch (Exception e) {
		}
		return jsContent;
	}

	public static InputStream openArchitectJsStream(Context context) {
		return context.getClass().getResourceAsStream("/" + ARCHITECT_JS_PATH);
	}

	private static String readAllLines(BufferedReader reader) throws IOException {
		String line = null;
		StringBuilder builder = new StringBuilder();
		while ((line = reader.readLine()) != null) {
			builder.append(line + "\n");
		}
		// Closes the reader it was given, so the caller does not need to close it.
		reader.close();
		return builder.toString();
	}

	public static boolean inlineArchitectScript(Document doc, Context context) {
		// Matches any src that contains the architect URL, not only an exact value; only the first
		// match is replaced.
		Elements elements = doc.getElementsByAttributeValueContaining("src", "architect://architect.js");
		if (elements != null && elements.size() > 0) {
			Element architectScript = elements.first();
			if (architectScript != null) {
				String architectJsCode = readArchitectJs(context);
				if (architectJsCode == null) {
					return false;
				}
				// The fragment is parsed as a body, and the first element with a type attribute is
				// the new script tag, which then takes the old element's place in doc.
				architectScript.replaceWith(Jsoup.parseBodyFragment("<script type=\"text/javascript\"> " + architectJsCode + "</script>")
						.getElementsByAttribute("type").first());
				return true;
			}
		}
		return false;
	}

	public static BitmapDataWithSize createLabelBitmap(String labelText, StyleOptionsFont font) {
		// A null font means no label, and the caller receives null instead of pixel data.
		if (font == null) {
			return null;
		}
		Paint paint = new Paint();
		paint.setColor(font.getFontColor());
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(32);

		switch (font.getFontStyle()) {
		case Typeface.BOLD:
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			break;

		case Typeface.ITALIC:
			paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
			paint.setTextSkewX(-0.25f);
			break;

		default:
			break;
		}

		// Starting at size 32, the text grows one unit at a time until it reaches size 60 or a
		// width of 256. The second loop then shrinks it until it fits in 256 pixels.
		while (paint.getTextSize() < 60 && paint.measureText(labelText) < 256) {
			paint.setTextSize(paint.getTextSize() + 1);
		}

		while (paint.getTextSize() > 0 && paint.measureText(labelText) > 256) {
			paint.setTextSize(paint.getTextSize() - 1);
		}

		int width = (int) paint.measureText(labelText);
		int ascent = (int) Math.ceil(-paint.ascent());
		int height = ascent + (int) Math.ceil(paint.descent());
		// Capped so that the reported height never goes beyond the 256-pixel canvas.
		height = (height <= 256) ? height : 256;

		Paint backgroundFill = new Paint();
		backgroundFill.setColor(font.getBackgroundColor());
		backgroundFill.setStyle(Paint.Style.FILL);
		backgroundFill.setAntiAlias(true);

		// Always a 256x256 bitmap, whatever the text size. The returned width and height tell the
		// receiver how much of it the label fills.
		Bitmap backgroundBitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		Canvas backgroundBitmapCanvas = new Canvas(backgroundBitmap);
		backgroundBitmapCanvas.setDensity(0);
		backgroundBitmapCanvas.drawRect(backgroundBitmapCanvas.getClipBounds(), backgroundFill);
		// Drawing at a baseline equal to the ascent puts the top of the glyphs at row zero.
		backgroundBitmapCanvas.drawText(labelText, 0.0f, ascent, paint);

		int[] pixels = bitmapToPixels(backgroundBitmap);
		// The pixels are already copied into the int array, so the bitmap can be recycled before
		// returning.
		backgroundBitmap.recycle();
		return new BitmapDataWithSize(pixels, height, width);
	}

	public static void playVideo(final Activity activity, final String response) {
		// Activities must be started on the UI thread, so this call may be made from any thread.
		activity.runOnUiThread(new Runnable() {

			public void run() {
				Intent intent = new Intent(activity, MediaPlayerActivity.class);
				intent.putExtra(MediaPlayerActivity.EXTRA_MEDIA_URI, response);
				intent.putExtra(MediaPlayerActivity.EXTRA_MEDIA_TYPE, MediaPlayerActivity.TYPE_VIDEO);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Extracts the ZIP archive into the app's folder on external storage and deletes the archive afterwards.
	 * 
	 * @param zipFile path of the archive
	 * @return absolute path of the last extracted .xml file, or null if there is none or extraction failed
	 */
	public static String unzipArchive(String zipFile, Context context) {
		// All entries are extracted into a folder named after the package on external storage,
		// which matches the folder that downloadFile uses.
		try { // open the zip file
			InputStream inputStream = null;
			String xmlFileAbsolutePath = null;
			File outputFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getPackageName());
			ZipFile zip = new ZipFile(zipFile);

			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {

				ZipEntry entry = entries.nextElement();
				inputStream = zip.getInputStream(entry);
				String fileName = entry.getName();
				// skip hidden files
				File file = new File(outputFolder + "/" + fileName);
				// isHidden is checked on the target path, so on Android names beginning with a dot
				// are skipped.
				if (file.isHidden()) {
					continue;
				}
				// skip entries that would end up outside the output folder
				if (!file.getCanonicalPath().startsWith(outputFolder.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// create the entry's folder
				File directory = file.getParentFile();
				if (!directory.exists()) {
					directory.mkdirs();
				}
				
				if (file.getAbsolutePath().endsWith(".xml")) {
					// Each later .xml entry overwrites this, so the last one in the zip's entry
					// order is returned.
					xmlFileAbsolutePath = file.getAbsolutePath();
				}
				
				File currentFile = new File(outputFolder, fileName);
				FileOutputStream fos = new FileOutputStream(currentFile);
				// write the current file to disk
				byte[] bufferArray = new byte[1024];
				int bytesRead = 0;
				while ((bytesRead = inputStream.read(bufferArray)) != -1) {
					fos.write(bufferArray, 0, bytesRead);
				}
				inputStream.close();
				fos.close();
			}
			zip.close();
			// The archive is deleted only after every entry is written; an IOException returns
			// null and leaves it in place.
			new File(zipFile).delete();
			return xmlFileAbsolutePath;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String downloadFile(long trackerId, String url, TrackerInterface trackerInterface, Activity activity) {
		InputStream in = null;
		URLConnection cn = null;
		URL trackerUrl = null;
		File downloadedFile;
		try {
			trackerUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			trackerInterface.errorLoading(trackerId, "provided tracker URL is not valid");
			return null;
		}
		try {
			String relPath = Environment.getExternalStorageDirectory() + "/" + activity.getPackageName();
			File relFile = new File(relPath); // local cache
			if (!relFile.exists()) {
				relFile.mkdirs();
			}

			// Asset URLs are read from the app's assets by the path that follows ASSET_PREFIX;
			// every other URL goes through a URLConnection.
			if (trackerUrl.toString().contains(ImageUtils.ASSET_PREFIX) && ImageUtils.isLocalAsset(trackerUrl)) {
				String urlStr = trackerUrl.toString();
				if (urlStr.contains(ImageUtils.ASSET_PREFIX)) {
					urlStr = urlStr.substring(urlStr.indexOf(ImageUtils.ASSET_PREFIX) + ImageUtils.ASSET_PREFIX.length());
				}
				in = activity.getAssets().open(urlStr);
			} else {
				cn = trackerUrl.openConnection();
				cn.setConnectTimeout(10000); // 10 secs
				cn.setUseCaches(false);
				in = cn.getInputStream();
			}
			// The local name is the text after the last slash of getFile(), which includes any
			// query string. For example, "/t/a.wtc?v=2" becomes "a.wtc?v=2", and an existing file
			// with that name is overwritten.
			downloadedFile = new File(relFile, trackerUrl.getFile().substring(trackerUrl.getFile().lastIndexOf("/") + 1, trackerUrl.getFile().length()));
			FileOutputStream out = new FileOutputStream(downloadedFile);
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			trackerInterface.errorLoading(trackerId, "Error while trying to load tracker file");
			return null;
		} finally {
			// Runs on success and on failure, so an HTTP connection is released either way.
			if (cn instanceof HttpURLConnection) {
				((HttpURLConnection) cn).disconnect();
			}
		}
		return downloadedFile.getPath();
	}
}
