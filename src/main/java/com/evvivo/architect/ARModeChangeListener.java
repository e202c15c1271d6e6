package com.evvivo.architect;

/**
 * Notified when the AR mode changes between image recognition and geo.
 */
public interface ARModeChangeListener {

	public enum AR_MODE {
		IR_MODE, GEO_MODE
	}

	public void onARModeChanged(AR_MODE mode);
}
