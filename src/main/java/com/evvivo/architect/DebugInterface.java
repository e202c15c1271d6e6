package com.evvivo.architect;

import android.content.Context;

class DebugInterface extends ArchitectInterface {

	static final String INTERFACE_NAME = "debugInterface";

	static {
		if (!ArchitectView.nativeLoaded) {
			System.loadLibrary("architect");
		}
	}

	public DebugInterface(final Context context) {
		super(context);
	}

	/**
	 * Prints a snapshot of the entire architect world.
	 */
	public native void printSnapshot();

	/**
	 * prints a snapshot of the specific interface.
	 * 
	 * @param ifName
	 */
	public native void printInterface(String ifName);

	/**
	 * prints a snapshot of the specific object with the passed id.
	 * 
	 * @param objectId
	 */
	public native void printObject(long objectId);

	@Override
	String getInterfaceName() {
		return INTERFACE_NAME;
	}

}
