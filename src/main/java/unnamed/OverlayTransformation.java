/*
 * Resizes an input bitmap to fit within 32x32 pixels and draws it slightly above the center of a
 * mutable copy of a drawable resource, returning that copy. The constructor fixes the aspect flag
 * and resource id, and equals compares just these two, while hashCode returns a key derived from
 * the same two values.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

public class OverlayTransformation extends ImageTransformation {
    private final boolean preserveAspect;
    private final int key;
    private int overlayResId;


    public OverlayTransformation(boolean preserveAspect, int resId) {
        this.preserveAspect = preserveAspect;
        // The hash key depends on preserveAspect and the overlay resource.
        key = HashUtils.hash(HashUtils.hash(HashUtils.HASH_SEED, preserveAspect), resId);
        this.overlayResId = resId;
    }

    @Override
    public Bitmap transform(Context context, Bitmap original) {
        if (original == null) return null;
        // Fits the image into 32x32: with preserveAspect it keeps its aspect ratio and smaller
        // images keep their size; without, it is stretched to 32x32.
        Bitmap overlay = ImageUtils.resizeBitmap(original, original.getConfig(), 0, 0, 32, 32, preserveAspect, ImageUtils.RESIZE_TO_MIN);
        // Gives up when a side comes out empty, e.g. a 1x100 source with its aspect kept scales by
        // 0.32 to width 0.
        if (overlay == null || overlay.getWidth() <= 0 || overlay.getHeight() <= 0) return null;
        Bitmap baseImage = ImageUtils.decodeResource(context.getResources(), overlayResId, false);
        // Decoded resources are immutable and a Canvas needs a mutable bitmap, so the base is
        // copied before drawing on it.
        if (baseImage != null) baseImage = baseImage.copy(Bitmap.Config.ARGB_8888, true);
        if (baseImage == null || baseImage.getWidth() <= 0 || baseImage.getHeight() <= 0) return null;
        // center, slightly raised
        int marginX = (baseImage.getWidth() - overlay.getWidth()) / 2;
        // E.g. base height 100 and overlay height 32 give 34 * 0.85 = 28.9, truncated to 28.
        int marginY = (int) ((baseImage.getHeight() - overlay.getHeight()) / 2 * 0.85);

        Canvas canvas = new Canvas(baseImage);
        canvas.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(overlay, marginX, marginY, new Paint());
        baseImage.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return baseImage;
    }

    @Override
    public int hashCode() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof OverlayTransformation)) return false;
        OverlayTransformation that = (OverlayTransformation) other;
        return this.preserveAspect == that.preserveAspect && this.overlayResId == that.overlayResId;
    }
}
