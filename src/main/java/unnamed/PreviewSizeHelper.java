/*
 * Lazily creates one shared instance on the first getInstance call and passes preview size queries
 * straight to the given camera parameters.
 */
package unnamed;

import android.hardware.Camera;

import java.util.List;

/**
 * This class provides temporary feature to manage {@link Camera.Parameters#getSupportedPreviewSizes()}.
 *
 */
public class PreviewSizeHelper {
	private static PreviewSizeHelper instance;
	public static final PreviewSizeHelper getInstance() {
		if (instance == null) {
			instance = new PreviewSizeHelper();
		}
		return instance;
	}
	
	public List<Camera.Size> getSupportedSizes(Camera.Parameters param) {
		return param.getSupportedPreviewSizes();
	}
}
