package com.evvivo.architect;

/**
 * Notified when the accuracy of the compass changes.
 */
public interface SensorAccuracyChangeListener {

	public void onCompassAccuracyChanged(int accuracy);
}
