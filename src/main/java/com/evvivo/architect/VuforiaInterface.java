package com.evvivo.architect;

import android.app.Activity;

/**
 * Vuforia implementation handed in by the app, started by the vuforia platform
 * service.
 */
public interface VuforiaInterface {

	public void setInitParameters(Activity activity, int flags);

	/**
	 * @return the init progress from 0 to 100, -1 on failure
	 */
	public int init();

	public void onResume();

	public void onPause();

	public void onSurfaceCreated();

	public void onSurfaceChanged(int width, int height);
}
