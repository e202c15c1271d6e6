package com.evvivo.architect;

/**
 * Receives the architectsdk:// urls invoked inside the ARchitect world.
 */
public interface ArchitectUrlListener {

	public void urlWasInvoked(String url);
}
