package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.evvivo.tools.views.CameraPreview;
import com.evvivo.tools.views.RotationLayout;

import java.io.IOException;

import unnamed.LogoOverlay;

/**
 * The AR view an app puts into its Activity: camera preview, render view, html
 * drawables, the web view of the ARchitect world and the logo, bottom to top.
 * The Activity forwards its lifecycle to it.
 */
public class ArchitectView extends FrameLayout {

	static boolean nativeLoaded = false;

	static {
		System.loadLibrary("architect");
		nativeLoaded = true;
	}

	private ArchitectWebView architectWebView;
	private PVRShellView pvrShellView;
	private ServiceManager serviceManager;

	public ArchitectView(final Context context) {
		super(context);
	}

	public ArchitectView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Builds the views and services of the AR view.
	 * 
	 * @param vuforiaInterface
	 *            the app's Vuforia implementation, may be null
	 * @param modeListener
	 *            notified about AR mode changes, may be null
	 */
	public void onCreate(final VuforiaInterface vuforiaInterface, final ARModeChangeListener modeListener) {
		final Activity activity = (Activity) getContext();
		pvrShellView = new PVRShellView(activity);
		final CameraPreview cameraPreview = new CameraPreview(activity) {
			@Override
			public void setCameraParams(final Camera.Parameters params) {
				super.setCameraParams(params);
				pvrShellView.setCameraParameters(params);
			}
		};
		final FrameLayout htmlContainer = new FrameLayout(activity);
		final RotationLayout rotationLayout = new RotationLayout(activity);
		architectWebView = new ArchitectWebView(activity);
		rotationLayout.addView(architectWebView);
		final FrameLayout logoLayout = new FrameLayout(activity);

		addView(cameraPreview);
		addView(pvrShellView);
		addView(htmlContainer);
		addView(rotationLayout);
		addView(logoLayout);

		serviceManager = new ServiceManager(activity, modeListener, cameraPreview, pvrShellView);
		serviceManager.initVuforia(vuforiaInterface != null ? vuforiaInterface : new DefaultVuforiaInterface());

		architectWebView.setServiceManager(serviceManager);
		architectWebView.setHtmlContainerView(htmlContainer);
		architectWebView.setRotationLayout(rotationLayout);

		LogoOverlay.show(activity, logoLayout, true, true);
	}

	public void onResume() {
		serviceManager.resumeServices();
		pvrShellView.onResume();
		architectWebView.onResumeArchitect();
	}

	public void onPause() {
		architectWebView.onPauseArchitect();
		pvrShellView.onPause();
		serviceManager.pauseServices();
	}

	public void onLowMemory() {
		architectWebView.onLowMemory();
	}

	public void onDestroy() {
		serviceManager.releaseServices();
		architectWebView.onDestroy();
	}

	/**
	 * Loads an ARchitect world: http and https urls from the web, anything else
	 * from the app's assets.
	 */
	public void load(final String url) throws IOException {
		if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			architectWebView.loadArchitectFileFromWeb(url);
		} else {
			architectWebView.loadArchitectFileFromAssets(url);
		}
	}

	public void loadArchitectFileFromString(final String html) {
		architectWebView.loadArchitectFileFromString(html);
	}

	/**
	 * Runs javascript in the world; calls made while the world loads are
	 * cached and run once it has loaded.
	 */
	public void callJavascript(final String js) {
		if (!architectWebView.isLoadingFinished()) {
			architectWebView.cacheJSCall(js);
		} else {
			architectWebView.callJavaScript(js);
		}
	}

	public void registerUrlListener(final ArchitectUrlListener listener) {
		architectWebView.registerUrlHandler(listener);
	}

	public void registerSensorAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		serviceManager.addAccuracyListener(listener);
	}

	public void unregisterSensorAccuracyChangeListener(final SensorAccuracyChangeListener listener) {
		serviceManager.removeAccuracyListener(listener);
	}

	public void setLocation(final Location location) {
		final SensorService sensorService = serviceManager.getSensorService();
		if (location.hasAltitude()) {
			sensorService.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude(),
					location.getProvider(), location.getAccuracy(), location.getTime());
		} else {
			sensorService.setLocationAltitudeUnknown(location.getLatitude(), location.getLongitude(),
					location.getProvider(), location.getAccuracy(), location.getTime());
		}
	}

	/**
	 * Deletes the files of the app's cache that are older than the given days.
	 */
	public static void clearCache(final Context context, final int daysToStore) {
		ArchitectWebView.clearCache(context, daysToStore);
	}

	/**
	 * The code names no blacklisted device.
	 */
	static boolean isBlacklistedDevice() {
		return false;
	}

	/**
	 * Placeholder for a missing Vuforia implementation; the vuforia service
	 * refuses to start with it.
	 */
	public static class DefaultVuforiaInterface implements VuforiaInterface {

		public void setInitParameters(final Activity activity, final int flags) {
		}

		public int init() {
			return -1;
		}

		public void onResume() {
		}

		public void onPause() {
		}

		public void onSurfaceCreated() {
		}

		public void onSurfaceChanged(final int width, final int height) {
		}
	}
}
