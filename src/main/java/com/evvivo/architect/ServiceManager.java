package com.evvivo.architect;

import android.app.Activity;
import android.util.Log;

import com.evvivo.tools.services.PlatformService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.OrientationListener;
import unnamed.OrientationManager;
import unnamed.ScreenStateService;
import unnamed.VuforiaService;
import unnamed.ZoomService;

/**
 * the service manager instantiates, holds and controls the different platform
 * services, like the sensor service or the camera service. It forwards
 * orientation updates to native code and also holds accuracy listeners that are
 * called when the accuracy of sensory data changed.
 */
public class ServiceManager {

	/** logging tag */
	private static final String TAG = ServiceManager.class.getSimpleName();

	/** map that holds references of all platform services */
	private Map<String, PlatformService> services = null;

	/** reference to the current app activity */
	private final Activity activity;

	/** collection of accuracy listeners */
	private List<SensorAccuracyChangeListener> accuracyListeners = null;

	/* references to the services */
	private ScreenStateService cameraService = null;
	private SensorService sensorService = null;
	private VuforiaService vuforiaService;
	private ZoomService surfaceService = null;

	private OrientationManager sensorManager;
	private final ARModeChangeListener modeListener;

	/**
	 * create a new service manager and register the default services (sensor
	 * service, camera service, surface service).
	 *
	 */
	public ServiceManager(final Activity activity, final ARModeChangeListener modeListener,
						  final ScreenStateService cameraService, final ZoomService surfaceService) {

		// initialize the services map
		services = new HashMap<String, PlatformService>();

		// set activity
		this.activity = activity;

		// initialize accuracy listener collection
		accuracyListeners = new ArrayList<SensorAccuracyChangeListener>();

		// Stored so that the VuforiaService created later by initVuforia receives it.
		this.modeListener = modeListener;

		// create the services and add them to the services map
		sensorService = new SensorService(activity, sensorListener);
		// Services are keyed by getName(), so two services that share a name would replace each
		// other in the map.
		services.put(sensorService.getName(), sensorService);

		this.cameraService = cameraService;
		services.put(this.cameraService.getName(), this.cameraService);

		this.surfaceService = surfaceService;
		services.put(this.surfaceService.getName(), this.surfaceService);
	}

	/**
	 * Must run before startPlatformService or stopPlatformService, which both call vuforiaService
	 * without a null check. The cast needs the surface service to be a PVRShellView.
	 */
	public void initVuforia(final VuforiaInterface vuforiaInterface) {
		vuforiaService = new VuforiaService(activity, vuforiaInterface, modeListener);
		services.put(vuforiaService.getName(), vuforiaService);

		((PVRShellView)surfaceService).setVuforiaInterface(vuforiaInterface);
	}

	public VuforiaService getVuforiaService() {
		return vuforiaService;
	}

	public SensorService getSensorService() {
		return sensorService;
	}

	public ZoomService getSurfaceService() {
		return surfaceService;
	}

	public ScreenStateService getCameraService() {
		return cameraService;
	}


	/**
	 * notify all started PlatformServices that the application has resumed to
	 * enable them to also resume their activities and/or sensor listeners.
	 */
	public void resumeServices() {
		// Only started services are resumed, so a service that was stopped explicitly stays
		// stopped across an activity resume.
		for (final PlatformService service : this.services.values()) {

			if (service.isStarted()) {
				service.onResume();
			}
		}
	}

	/**
	 * notify all started PlatformServices that the application has paused to
	 * enable them to also pause their activities and/or sensor listeners.
	 */
	public void pauseServices() {

		for (final PlatformService service : this.services.values()) {

			if (service.isStarted()) {
				service.onPause();
			}
		}
	}

	/**
	 * notify all PlatformServices that the application is destroyed to enable
	 * them to release their resources.
	 */
	public void releaseServices() {

		// Every service is released, whether it is started or not.
		for (final PlatformService service : this.services.values()) {

			service.release();
		}
	}

	public boolean startPlatformService(final String name) {

		Log.d(TAG, "starting platform service with name: " + name);

		final PlatformService service = this.services.get(name);

		// Starting the camera always starts the surface service too. If Vuforia is already
		// running, the camera is only reported as started to native code and is not opened here,
		// leaving the camera to Vuforia.
		if (name.equals(cameraService.getName())) {
			surfaceService.start();
			if (vuforiaService.isStarted()) {
				platformServiceStarted(name);
				return true;
			}
		}

		if (service != null && (!service.isStarted())) {
			if ( service.start()) {
				// The Vuforia service's start is not reported to native code from here.
				if (!name.equals(vuforiaService.getName())) {
					platformServiceStarted(name);
				}
			} else {
				platformServiceFailed(name, "could not start service");
			}
		} else {
			Log.i(TAG, "Service already started: " + name);
		}
		// Returns false only for an unknown service. A failure to start is reported only through
		// platformServiceFailed.
		return service != null;
	}

	public void stopPlatformService(final String name) {
		Log.d(TAG, "stopping platform service with name: " + name);

		final PlatformService service = this.services.get(name);

		// Nothing is stopped once the activity is finishing. Teardown is left to pauseServices and
		// releaseServices.
		if (activity == null || activity.isFinishing()) {
			return;
		}

		if (name.equals(cameraService.getName()) && (!vuforiaService.isStarted())) {
			// The surface is stopped after 400 ms on a timer thread, and only if Vuforia has still
			// not started by then.
			Timer unpauseTimer = new Timer();
			unpauseTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!vuforiaService.isStarted()) {
						surfaceService.stop();
					}
					unpauseTimer.cancel();
				}
			}, 400);
		}

		// The stop also runs for a service that is already stopped whenever Vuforia is not
		// running.
		if (service != null && (service.isStarted() || !vuforiaService.isStarted())) {
			service.stop();
		} else {
			Log.i(TAG, "Service already stopped: " + name);
		}
	}

	public void handleServiceEvent(final String msg) {
	}

	public void addAccuracyListener(final SensorAccuracyChangeListener listener) {
		this.accuracyListeners.add(listener);
	}

	public void removeAccuracyListener(final SensorAccuracyChangeListener listener) {
		this.accuracyListeners.remove(listener);
	}

	/**
	 * Orientation listener that forwards orientation updates to native code and
	 * notifies the accuracy listeners about compass accuracy changes.
	 */
	private final OrientationListener sensorListener = new OrientationListener() {

		@Override
		public void onAxisChanged(int axis) {
			// nothing to do here
		}

		@Override
		public void onOrientationChanged(final float[] orientationMatrix, final float[] eulerAngles,
										 final float interpolationFactor) {
			// updates the native code with the current orientation of the device.
			// the euler angles are not used
			setOrientationMatrix(orientationMatrix);
		}

		@Override
		public void onAccuracyChanged(final int accuracy) {
			// notify all registered accuracy listeners
			for (final SensorAccuracyChangeListener listener : new ArrayList<SensorAccuracyChangeListener>(accuracyListeners)) {
				listener.onCompassAccuracyChanged(accuracy);
			}
		}

		@Override
		public void onDisplayRotationChanged(int rotation) {
			// Blacklisted devices never get their camera state updated on a display rotation.
			if(!ArchitectView.isBlacklistedDevice() && cameraService != null) {
				cameraService.setState(rotation);
			}

		}
	};

	// native service state notifications
	public static native void platformServiceStarted(String serviceName);
	static native void platformServiceFailed(String serviceName, String message);

	// native setters
	private native void setOrientationMatrix(float[] matrix);

}
