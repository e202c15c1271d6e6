package unnamed;

/**
 * Receives the orientation of the device from an OrientationListenerRegistry.
 */
public interface OrientationListener {
	void onOrientationChanged(float[] matrix, float[] eulerAngles, float timeStampNs);
	void onAxisChanged(int rotation);
	void onDisplayRotationChanged(int rotation);
	void onAccuracyChanged(int accuracy);
}
