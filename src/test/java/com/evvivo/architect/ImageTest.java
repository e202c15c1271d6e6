/*
 * Checks the bitmaps handed to the engine. Images loaded by id through the web view are scaled
 * down and reported through the imageResourceInterface bridge, and failures are logged as
 * errorLoadingImage. Text labels are drawn into a 256x256 pixel array, which is compared with
 * pixels read back the way the engine gets them.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class ImageTest extends ArchitectTestCase {

	/** a colour as the engine gets it: the pixel copied out of an ARGB_8888 bitmap */
	static int enginePixel(int color) {
		// A one-pixel bitmap is erased to the colour and copied out raw, so the expected value has
		// the same byte order as the label's pixels.
		Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		pixel.eraseColor(color);
		IntBuffer buffer = IntBuffer.allocate(1);
		pixel.copyPixelsToBuffer(buffer);
		return buffer.get(0);
	}

	@Test
	public void loadsImagesForTheEngineScaledTo640() throws Exception {
		ImageResourceInterface images = (ImageResourceInterface) shadowWeb.getJavascriptInterface("imageResourceInterface");
		File file = new File(activity.getCacheDir(), "big.png");
		// 1300 is above 640. Dividing by 2 gives 650, still above, so the whole factor is 3, and
		// integer division gives 1300 / 3 = 433 and 700 / 3 = 233.
		Bitmap big = Bitmap.createBitmap(1300, 700, Bitmap.Config.ARGB_8888);
		big.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(file)) {
			big.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		web.loadImage(11, "file://" + file.getPath());
		assertTrue(waitFor(() -> images.isLoaded(11)));
		// scaled down by the whole factor 3
		assertEquals(433, images.getWidth(11));
		assertEquals(233, images.getHeight(11));

		File broken = new File(activity.getCacheDir(), "broken.png");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("no image".getBytes());
		}
		// Id 12 is a file that exists but does not decode, and id 13 is not a URL at all. They
		// fail with different messages, and the malformed one is logged exactly once.
		web.loadImage(12, "file://" + broken.getPath());
		web.loadImage(13, "no url");
		assertTrue(waitFor(() -> engineLog().contains("errorLoadingImage(12, Error, image could not be loaded)")));
		assertEquals(List.of("errorLoadingImage(13, Malformed URL)"),
				engineLog().stream().filter(line -> line.startsWith("errorLoadingImage(13,")).collect(Collectors.toList()));
	}

	@Test
	public void drawsTextLabelsInTheirStyle() {
		// colours come as RGBA: red text on blue
		BitmapDataWithSize label = web.createTextBitmapAsByteArray("Label", new StyleOptionsFont(1, 0xFF0000FF, 0x0000FFFF));
		// The label always fills a 256x256 array, while width and height give the drawn area
		// inside it. The last pixel lies below that area, so it holds the blue background.
		assertEquals(256 * 256, label.pixels.length);
		assertTrue(label.width > 100 && label.width <= 256);
		assertTrue(label.height > 30 && label.height < 256);
		assertEquals(enginePixel(Color.BLUE), label.pixels[256 * 256 - 1]);
		assertTrue(Arrays.stream(label.pixels).anyMatch(pixel -> pixel == enginePixel(Color.RED)));
	}
}
