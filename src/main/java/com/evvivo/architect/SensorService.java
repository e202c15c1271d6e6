/*
 * Wraps an orientation manager as the "sensors" platform service, which delivers orientation
 * updates to one listener given at construction. The constructor tells the manager that the
 * activity was created. start and onResume then register the listener, and stop and onPause remove
 * it, each paired with the matching activity resume or pause call. release reports the activity's
 * destruction. The state begins as STARTED, so isStarted is true before start is ever called.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.hardware.SensorManager;

import com.evvivo.tools.services.PlatformService;

import unnamed.OrientationListener;
import unnamed.OrientationManager;

class SensorService implements PlatformService
{

	/**
	 * Game delay asks for sensor events at a rate suited to continuous motion tracking.
	 */
	private static final int sensorDelay = SensorManager.SENSOR_DELAY_GAME;

	private State state = PlatformService.State.STARTED;

	private final Activity activity;
	private final OrientationManager orientationSensor;
	private final OrientationListener sensorListener;

	public SensorService(final Activity activity, final OrientationListener sensorListener)
	{
		this.activity = activity;
		this.orientationSensor = new OrientationManager(activity, sensorDelay);
		this.orientationSensor.onActivityCreated(activity);
		this.sensorListener = sensorListener;

	}

	public boolean start()
	{
		state = PlatformService.State.STARTED;
		onResume();
		// Always reports success; there is no failure path here.
		return true;
	}

	public void stop()
	{
		state = PlatformService.State.STOPPED;
		onPause();
	}

	public void onResume()
	{
		this.orientationSensor.onActivityResumed(activity);
		this.orientationSensor.addListener(sensorListener);
	}

	public void onPause()
	{
		this.orientationSensor.onActivityPaused(activity);
		this.orientationSensor.removeListener(sensorListener);
	}

	public void release()
	{
		this.orientationSensor.onActivityDestroyed(activity);
	}

	public boolean isStarted()
	{
		return state.equals(PlatformService.State.STARTED);
	}

	public String getName()
	{
		return "sensors";
	}

	public native void setLocation(double latitude, double longitude, double altitude, String provider, float accuracy, long time);

	public native void setLocationAltitudeUnknown(double latitude, double longitude, String provider, float accuracy, long time);
}
