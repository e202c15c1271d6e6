package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * This class is provided for managing calls to 
 * {@link WindowManager} and {@link Camera#setDisplayOrientation(int)}.
 * <p>
 * Used on ECLAIR_MR1 and FROYO.
 *
 */
public class LegacyOrientationHelper {

	/**
	 * Log tag is shared by name with other logging under the same tag.
	 */
	private static final String TAG = "Capsule";
	
	private static LegacyOrientationHelper instance;

	/**
	 * Ensures there is one instance of this helper.
	 */
	public static final LegacyOrientationHelper getInstance() {
		if (instance == null) {
			instance = new LegacyOrientationHelper();
		}
		return instance;
	}

	/**
	 * This method ensures it is safe to invoke
	 * {@link android.view.Display#getRotation()} from this helper class.
	 * 
	 * @return value of Display.getRotation()
	 */
	public int getDisplayRotation(Display defaultDisplay) {
		return defaultDisplay.getRotation();
	}

	/**
	 * This method manages calls to {@link Camera#setDisplayOrientation(int)} through reflection
	 * and logs an error if the call fails.
	 */
	public void setDisplayOrientation(Activity activity, Camera camera) {
		WindowManager windowMgr = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		// wrapper around display.getRotation() -- uses display.getOrientation() for SDK7 
		int rotation = Compat.getDisplayRotation(display);
		int degrees = 0;
		// The degrees here assume a back camera mounted for landscape; portrait (ROTATION_0) needs
		// 90. Unknown rotations keep 0.
		switch (rotation) {
			// Meaning 0 degrees, typically ROTATION_0.
			case Surface.ROTATION_0: degrees = 90; break;
			// Meaning 90 degrees counter-clockwise, typically ROTATION_90.
			case Surface.ROTATION_90: degrees = 0; break;
			// Meaning 180 degrees, typically ROTATION_180.
			case Surface.ROTATION_180: degrees = 270; break;
			// Meaning 270 degrees counter-clockwise, typically ROTATION_270.
			case Surface.ROTATION_270: degrees = 180; break;
		}
		try {
			// Reflection lets this compile and run against SDKs that lack the method; on failure
			// only an error is logged.
			Method setDisplayOrientation = camera.getClass().getMethod("setDisplayOrientation", new Class[] { Integer.TYPE });
			if (setDisplayOrientation != null) {
				setDisplayOrientation.invoke(camera, new Object[]{ Integer.valueOf(degrees) });
			}
		} catch (Exception e) {
			Log.e(TAG, "error while setting display orientation");
			e.printStackTrace();
		}
	}

}
