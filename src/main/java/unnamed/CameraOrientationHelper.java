package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/**
 * This class is provided for managing calls to 
 * {@link Camera.CameraInfo#orientation}.
 * <p>
 * Requires GINGERBREAD or later.
 *
 */
public class CameraOrientationHelper {

	private static CameraOrientationHelper instance;

	/**
	 * Ensures there is one instance of this helper.
	 */
	public static final CameraOrientationHelper getInstance() {
		if (instance == null) {
			instance = new CameraOrientationHelper();
		}
		return instance;
	}

	/**
	 * This method ensures it is safe to invoke
	 * {@link android.hardware.Camera.CameraInfo#orientation} from this helper class.
	 * 
	 * @return int camera orientation
	 */
	public int getCameraOrientation(int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		return info.orientation;
	}

	/**
	 * Sets the camera display orientation from the camera's orientation
	 * ({@link android.hardware.Camera.CameraInfo}) and the display rotation.
	 */
	public void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		int result = 0;
		int camOrientation = Compat.getCameraInfoOrientation(cameraId, camera);

		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			// Meaning 0 degrees, typically ROTATION_0.
			case Surface.ROTATION_0: result = 0; break;
			// Meaning 90 degrees counter-clockwise, typically ROTATION_90.
			case Surface.ROTATION_90: result = 90; break;
			// Meaning 180 degrees, typically ROTATION_180.
			case Surface.ROTATION_180: result = 180; break;
			// Meaning 270 degrees counter-clockwise, typically ROTATION_270.
			case Surface.ROTATION_270: result = 270; break;
		}
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// a front camera's preview is mirrored, so its rotation is turned back
			result = (360 - (camOrientation + result) % 360) % 360;
		} else {
			// Adding 360 keeps the result non-negative; e.g. camera 90 and display 270 give (90 - 270
			// + 360) % 360 = 180.
			result = (camOrientation - result + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

}
