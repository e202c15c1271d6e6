/*
 * Lifecycle contract for a named service that can be started, stopped, paused, resumed and
 * released.
 */
package com.evvivo.tools.services;

public interface PlatformService {

	public enum State {
		STARTED, STOPPED
	}

	public boolean start();

	public void stop();

	public void onResume();

	public void onPause();

	public void release();

	public boolean isStarted();

	public String getName();
}
