/*
 * Tests image loading and bitmap helpers under Robolectric. Each test gets a new activity and a
 * local HTTP server that answers every path with the same 64x32 blue PNG and counts requests, so
 * distinct URLs differ only as cache and request keys. Loads report through a Recorder or land in
 * an ImageView. waitFor idles the main looper while polling, since results are delivered there.
 * ImageUtils' cache expiry is static, so the test that changes it restores it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

	private Activity activity;
	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();

	/** records what an image request delivers */
	static class Recorder implements BitmapCallback {
		/**
		 * Bitmaps and exceptions go into one list in arrival order; load starts add nothing.
		 */
		final List<Object> results = new ArrayList<Object>();

		public void onBitmapLoaded(ImageKey key, Object tag, Bitmap bitmap) {
			results.add(bitmap);
		}

		public void onLoadStarted(ImageKey key, Object tag) {
		}

		public void onLoadFailed(Exception ex, ImageKey key, Object tag) {
			results.add(ex);
		}
	}

	static Bitmap bitmap(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each round.
	 * It returns the last check so callers can assert it.
	 */
	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		byte[] image = png(bitmap(64, 32, Color.BLUE));
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private URL url(String path) throws Exception {
		return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
	}

	@Test
	public void loadsAnImageIntoAnImageViewWithAPreset() throws Exception {
		File file = new File(activity.getCacheDir(), "green.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(bitmap(80, 40, Color.GREEN)));
		}
		ImageView imageView = new ImageView(activity);
		// An 80x40 green PNG is written to the cache directory and loaded by file URL; the
		// small-icon preset yields 20x10, keeping the aspect.
		ImageLoader.load(imageView, activity, file.toURI().toURL(), ImageTransformation.TYPE_SMALL_ICON);
		assertTrue(waitFor(() -> imageView.getDrawable() != null));
		Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
		assertEquals(20, shown.getWidth());
		assertEquals(10, shown.getHeight());
		assertEquals(Color.GREEN, shown.getPixel(5, 5));

		// a second view of the same image is served from the memory cache at once
		ImageView second = new ImageView(activity);
		// There is no waitFor here: the cached bitmap, the same object, is set during the call.
		ImageLoader.load(second, activity, file.toURI().toURL(), ImageTransformation.TYPE_SMALL_ICON);
		assertSame(shown, ((BitmapDrawable) second.getDrawable()).getBitmap());
	}

	@Test
	public void mergesEqualRequestsIntoOneLoad() throws Exception {
		Recorder first = new Recorder();
		Recorder second = new Recorder();
		// Two loads for the same URL and transformation are issued before either finishes. The
		// server sees one request, and both recorders get the same 64-pixel-wide bitmap, left
		// untouched by the raw type.
		ImageLoadTask.load(url("/merged.png"), ImageTransformation.TYPE_RAW, null, first, activity);
		ImageLoadTask.load(url("/merged.png"), ImageTransformation.TYPE_RAW, null, second, activity);
		assertTrue(waitFor(() -> !first.results.isEmpty() && !second.results.isEmpty()));
		assertEquals(1, requests.get());
		assertSame(first.results.get(0), second.results.get(0));
		assertEquals(64, ((Bitmap) first.results.get(0)).getWidth());
	}

	@Test
	public void refusesAFailedUrlUntilItExpires() throws Exception {
		// A file URL points to a file that is never written, so the load fails.
		URL missing = new File(activity.getCacheDir(), "missing.png").toURI().toURL();
		Recorder failed = new Recorder();
		ImageLoadTask.load(missing, ImageTransformation.TYPE_RAW, null, failed, activity);
		assertTrue(waitFor(() -> !failed.results.isEmpty()));

		Recorder refused = new Recorder();
		// The repeat is refused during the call, with no waitFor, because the URL is on the failed
		// list.
		ImageLoadTask.load(missing, ImageTransformation.TYPE_RAW, null, refused, activity);
		assertTrue(((Exception) refused.results.get(0)).getMessage().contains("List of not loadable URL's"));

		// An expiry of 0 plus a 5 ms sleep lets the failed entry lapse, so the third load runs
		// again: nothing arrives during the call, and the load error comes later.
		ImageUtils.setCacheExpiry(0);
		try {
			Thread.sleep(5);
			Recorder retried = new Recorder();
			ImageLoadTask.load(missing, ImageTransformation.TYPE_RAW, null, retried, activity);
			assertTrue(retried.results.isEmpty());
			assertTrue(waitFor(() -> !retried.results.isEmpty()));
			assertTrue(((Exception) retried.results.get(0)).getMessage().contains("Error while loading"));
		} finally {
			// Restores the 20000 expiry so later tests see the usual value.
			ImageUtils.setCacheExpiry(20000);
		}
	}

	@Test
	public void dropsTheRequestsOfAFinishedActivityAndGoesOnWithTheQueue() throws Exception {
		Activity finished = Robolectric.buildActivity(Activity.class).setup().get();
		// ten loads hold every slot until the main looper delivers them
		Recorder busy = new Recorder();
		for (int i = 0; i < 10; i++) {
			ImageLoadTask.load(url("/busy" + i + ".png"), ImageTransformation.TYPE_RAW, null, busy, activity);
		}
		Recorder waiting = new Recorder();
		ImageLoadTask.load(url("/waiting.png"), ImageTransformation.TYPE_RAW, null, waiting, activity);
		// queued ahead of it: more requests than slots, of an activity that has finished since
		for (int i = 0; i < 10; i++) {
			// All ten belong to an activity that is finished before they run. The wait passes only
			// if those are dropped and the queue still reaches the waiting request.
			ImageLoadTask.load(url("/gone" + i + ".png"), ImageTransformation.TYPE_RAW, null, new Recorder(), finished);
		}
		finished.finish();
		assertTrue(waitFor(() -> busy.results.size() == 10 && !waiting.results.isEmpty()));
	}

	@Test
	public void resizesByMode() {
		Bitmap source = bitmap(200, 100, Color.RED);
		// A 200x100 source fitted inside 100x100 keeps its 2:1 aspect and becomes 100x50; a max of
		// 0 sets no cap in these calls.
		Bitmap fitted = ImageUtils.resizeBitmap(source, null, 0, 0, 100, 100, true, ImageUtils.RESIZE_TO_MIN);
		assertEquals(100, fitted.getWidth());
		assertEquals(50, fitted.getHeight());
		// Covering 300x300 at 2:1 needs 600x300; without a kept aspect, both sides become 300.
		Bitmap covering = ImageUtils.resizeBitmap(source, null, 300, 300, 0, 0, true, ImageUtils.RESIZE_TO_MAX);
		assertEquals(600, covering.getWidth());
		assertEquals(300, covering.getHeight());
		Bitmap stretched = ImageUtils.resizeBitmap(source, null, 300, 300, 0, 0, false, ImageUtils.RESIZE_TO_MAX);
		assertEquals(300, stretched.getWidth());
		assertEquals(300, stretched.getHeight());
		// within the bounds, fill keeps the bitmap; too small, it grows to the min bounds
		assertSame(source, ImageUtils.resizeBitmap(source, null, 100, 50, 400, 400, true, ImageUtils.RESIZE_TO_FILL));
		assertEquals(400, ImageUtils.resizeBitmap(source, null, 400, 50, 0, 0, true, ImageUtils.RESIZE_TO_FILL).getWidth());
		// stretched, only the side below its min grows
		Bitmap taller = ImageUtils.resizeBitmap(source, null, 0, 200, 0, 0, false, ImageUtils.RESIZE_TO_FILL);
		// Only the height rises to its minimum of 200; the width stays at the source's 200.
		assertEquals(200, taller.getWidth());
		assertEquals(200, taller.getHeight());
		// NONE hands back the source, and a null source gives null.
		assertSame(source, ImageUtils.resizeBitmap(source, null, 1, 1, 2, 2, true, ImageUtils.RESIZE_NONE));
		assertNull(ImageUtils.resizeBitmap(null, null, 1, 1, 2, 2, true, ImageUtils.RESIZE_TO_MIN));

		try {
			// Covering 300x300 needs 600x300, which is past the 400 maximum width, so no size
			// satisfies both.
			ImageUtils.resizeBitmap(source, null, 300, 300, 400, 400, true, ImageUtils.RESIZE_TO_MIN);
			fail("covering 300x300 needs more than 400x400 allows");
		} catch (IllegalArgumentException expected) {
		}
		try {
			ImageUtils.resizeBitmap(source, null, 0, 0, 0, 0, true, 42);
			fail("unknown mode");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void scalesDrawsAndLoadsImages() throws Exception {
		// Factor 3 turns 10x5 into 30x15 in the config asked for; a zero width makes scaleBitmap
		// return null.
		Bitmap scaled = ImageUtils.scaleBitmapByFactor(bitmap(10, 5, Color.RED), Bitmap.Config.RGB_565, 3);
		assertEquals(30, scaled.getWidth());
		assertEquals(Bitmap.Config.RGB_565, scaled.getConfig());
		assertNull(ImageUtils.scaleBitmap(scaled, null, 0, 5));

		// With no config given the result is RGB_565, and the drawable fills all 8x4 pixels,
		// corner (7, 3) included.
		Bitmap drawn = ImageUtils.drawableToBitmap(new ColorDrawable(Color.YELLOW), null, 8, 4);
		assertEquals(Color.YELLOW, drawn.getPixel(7, 3));
		assertEquals(Bitmap.Config.RGB_565, drawn.getConfig());

		// Loads over HTTP from the local server; dpToPx truncates 10 times the density.
		Bitmap fromWeb = ImageUtils.loadFromUri(activity, url("/uri.png").toString());
		assertEquals(Color.BLUE, fromWeb.getPixel(1, 1));
		assertEquals((int) (10 * activity.getResources().getDisplayMetrics().density), ImageUtils.dpToPx(activity, 10));

		// the system package, which a device has
		PackageInfo system = new PackageInfo();
		// Installs the system package so a name like android:drawable/star_big_on resolves. The
		// overlay is drawn into the target, which is returned.
		system.packageName = "android";
		system.applicationInfo = new ApplicationInfo();
		system.applicationInfo.packageName = "android";
		shadowOf(activity.getPackageManager()).installPackage(system);
		Bitmap target = bitmap(100, 100, Color.BLACK);
		assertSame(target, ImageUtils.drawOverlayResource(target, "android:drawable/star_big_on", false, activity, null));
		assertTrue(target.getPixel(50, 50) != Color.BLACK);
		Bitmap untouched = bitmap(100, 100, Color.BLACK);
		// An unknown drawable name leaves the target as it was and still returns it.
		assertSame(untouched, ImageUtils.drawOverlayResource(untouched, "android:drawable/no_such_drawable", false, activity, null));
		assertEquals(Color.BLACK, untouched.getPixel(50, 50));
	}

	@Test
	public void transformsWithPresetsAndOverlays() throws Exception {
		// The large and medium presets are equal, so they share one cache key; the scaled type
		// builds an OverlayTransformation.
		assertEquals(ImageTransformation.createPresetTransformation(activity, ImageTransformation.TYPE_LARGE),
				ImageTransformation.createPresetTransformation(activity, ImageTransformation.TYPE_MEDIUM));
		assertTrue(ImageTransformation.createTransformation(activity, ImageTransformation.TYPE_SCALED, 0) instanceof OverlayTransformation);
		// overlays with other resources are other cache keys
		assertNotEquals(new OverlayTransformation(true, android.R.drawable.star_big_on), new OverlayTransformation(true, android.R.drawable.star_big_off));
		try {
			ImageTransformation.createPresetTransformation(activity, ImageTransformation.TYPE_SCALED);
			fail("no preset for scaled");
		} catch (IllegalArgumentException expected) {
		}

		Bitmap overlaid = new OverlayTransformation(true, android.R.drawable.star_big_on).transform(activity, bitmap(64, 64, Color.RED));
		// For a 64x64 result, x = 16 + 16 = 32 and y = (int) (16 × 0.85) + 16 = 13 + 16 = 29.
		int x = (overlaid.getWidth() - 32) / 2 + 16;
		int y = (int) ((overlaid.getHeight() - 32) / 2 * 0.85) + 16;
		assertEquals(Color.RED, overlaid.getPixel(x, y));

		// an overlay that can't be decoded fails the load, and the URL is refused after it
		Recorder failed = new Recorder();
		// Resource 0 gives an overlay that can't be decoded. The first recorder gets one failure,
		// and the repeat is refused during the call.
		ImageLoadTask.enqueue(new ImageRequest(url("/overlaid.png"), new OverlayTransformation(true, 0), null, failed, activity));
		assertTrue(waitFor(() -> !failed.results.isEmpty()));
		Recorder refused = new Recorder();
		ImageLoadTask.enqueue(new ImageRequest(url("/overlaid.png"), new OverlayTransformation(true, 0), null, refused, activity));
		assertEquals(1, failed.results.size());
		assertTrue(((Exception) refused.results.get(0)).getMessage().contains("List of not loadable URL's"));
	}

	@Test
	public void logoOverlayFallsBackWhenItsResourcesDontMatch() {
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(new View(activity));
		layout.setVisibility(View.GONE);
		LogoOverlay.show(activity, layout, true, true);
		// With resources that don't match, show removes the layout's children and makes the layout
		// visible.
		assertEquals(0, layout.getChildCount());
		assertEquals(View.VISIBLE, layout.getVisibility());
	}

	@Test
	public void hashesValuesAndDigests() throws Exception {
		// An array hashes as its elements folded in order from the seed, and null hashes as 0. The
		// digest of a stream matches the digest of the same string.
		assertEquals(856, HashUtils.hash(23, 5));
		assertEquals(HashUtils.hash(HashUtils.hash(23, 1), 2), HashUtils.hash(23, new int[] { 1, 2 }));
		assertEquals(HashUtils.hash(23, 0), HashUtils.hash(23, (Object) null));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5Hex("abc"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtils.md5HexOfStream(new ByteArrayInputStream("abc".getBytes())));
	}
}
