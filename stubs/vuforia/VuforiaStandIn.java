/*
 * Stand-in for Vuforia, the device AR library that an app hands in as a VuforiaInterface. It
 * keeps the activity and flags it is given, reports init progress that reaches 100 over a few
 * calls and logs the other calls; it tracks nothing.
 */
package vuforia;

import android.app.Activity;
import android.util.Log;

import com.evvivo.architect.VuforiaInterface;

public class VuforiaStandIn implements VuforiaInterface {

	private static final String TAG = "VuforiaStandIn";

	public Activity activity;
	public int flags;
	private int progress = 0;

	public void setInitParameters(Activity activity, int flags) {
		this.activity = activity;
		this.flags = flags;
		Log.i(TAG, "setInitParameters(" + flags + ")");
	}

	public int init() {
		progress = Math.min(100, progress + 25);
		Log.i(TAG, "init() = " + progress);
		return progress;
	}

	public void onResume() {
		Log.i(TAG, "onResume()");
	}

	public void onPause() {
		Log.i(TAG, "onPause()");
	}

	public void onSurfaceCreated() {
		Log.i(TAG, "onSurfaceCreated()");
	}

	public void onSurfaceChanged(int width, int height) {
		Log.i(TAG, "onSurfaceChanged(" + width + ", " + height + ")");
	}
}
