package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;

import java.util.List;

/**
 * Provides momentary static helper methods to check for sdk compat and supply
 * access to backcompat features regarding the sdk-allowed features.
 *
 */
public class Compat {

	/*
	 * Ensures this class cannot be instantiated
	 */
	private Compat() {
	}
	
	/**
	 * Provides temporary feature to check if SDK API is Honeycomb or later
	 */
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Provides temporary feature to check if SDK API is SDK 7 or 8
	 */
	public static boolean isSdk7Or8() {
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1)
				|| (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO);
	}
	
	/**
	 * Provides temporary feature to check if SDK API is SDK 7 (not 8)
	 */
	public static boolean isEclairMr1() {
		return (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1);
	}
	
	/**
	 * Provides temporary feature to check if SDK API is Gingerbread or later
	 */
	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	/**
	 * Provides temporary feature to check if SDK API is Eclair or later
	 */
	public static boolean isEclairOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
	}
	
	/**
	 * Provides temporary feature to check if SDK API is Froyo or later
	 */
	public static boolean isFroyoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Provides temporary feature to determine in a more SDK-proof manner how
	 * an AsyncTask should be executed.
	 */
	public static void executeAsyncTask(AsyncTask<Object, ?, ?> task, Void parameter) {
		// From Honeycomb on, tasks run on the thread pool; earlier, execute() already ran them in
		// parallel. The parameter is only passed on the pool path.
		if (isHoneycombOrLater()) {
			AsyncTaskExecutor.getInstance().execute(task, parameter);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Provides feature to get display rotation. This is more SDK-proof than Display.getRotation for low SDKs.
	 * <p>
	 */
	public static int getDisplayRotation(Display display) {
		// Display.getRotation exists from Froyo; older SDKs fall back to the deprecated
		// getOrientation.
		if (isFroyoOrLater()) {
			return LegacyOrientationHelper.getInstance().getDisplayRotation(display);
		} else {
			return display.getOrientation();
		}
	}
	
	/**
	 * Provides temporary feature to manage {@link Camera#setDisplayOrientation(int)}.
	 * <p>
	 * Only supports ECLAIR_MR1, FROYO, and GINGERBREAD and later and is a no-op for lower SDKs.
	 */
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		
		// SDK 7 and 8 take the reflective path without a camera id; Gingerbread and later use the
		// camera info.
		if (isSdk7Or8()) {
			LegacyOrientationHelper.getInstance().setDisplayOrientation(activity, camera);
		} else if (isGingerbreadOrLater()) {
			CameraOrientationHelper.getInstance().setCameraDisplayOrientation(activity, cameraId, camera);
		}
	}
	
	/**
	 * Provides temporary feature to manage {@link Camera.CameraInfo#orientation}.
	 * <p>
	 * Only supports GINGERBREAD and later and returns 0 for lower SDKs.
	 * 
	 */
	public static int getCameraInfoOrientation(int cameraId, Camera camera) {
		
		if (isGingerbreadOrLater()) {
			return CameraOrientationHelper.getInstance().getCameraOrientation(cameraId, camera);
		}
		
		return 0;
	}
	
	/**
	 * Provides temporary feature to manage {@link Camera.Parameters#getSupportedPreviewSizes()}.
	 * <p>
	 * Only supports ECLAIR and later and returns null for lower SDKs.
	 */
	public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters parameters) {
		
		if (isEclairOrLater()) {
			return PreviewSizeHelper.getInstance().getSupportedSizes(parameters);
		}
		return null;
	}
}
