package com.evvivo.architect;

/**
 * The pixels of a label bitmap and the size of its text, read by the engine.
 */
public class BitmapDataWithSize {

	public final int[] pixels;
	public final int height;
	public final int width;

	public BitmapDataWithSize(final int[] pixels, final int height, final int width) {
		this.pixels = pixels;
		this.height = height;
		this.width = width;
	}
}
