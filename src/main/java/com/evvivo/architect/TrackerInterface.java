/*
 * Architect interface registered under the name "trackerInterface", whose load-result callbacks
 * are native methods.
 */
package com.evvivo.architect;

import android.content.Context;

public class TrackerInterface extends ArchitectInterface {

	static final String INTERFACE_NAME = "trackerInterface";
	static {
		// Loads the architect library only when ArchitectView has not already loaded native code.
		if (!ArchitectView.nativeLoaded) {
			// load native code
			System.loadLibrary("architect");
		}
	}

	public TrackerInterface(final Context c) {
		super(c);
	}

	@Override
	String getInterfaceName() {
		return INTERFACE_NAME;
	}

	public native void finishedLoading(long id, String path);

	public native void errorLoading(long id, String message);
}
