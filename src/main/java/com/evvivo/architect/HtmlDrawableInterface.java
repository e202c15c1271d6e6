package com.evvivo.architect;

import android.content.Context;

class HtmlDrawableInterface extends ArchitectInterface {
	
	static final String INTERFACE_NAME = "htmlDrawableInterface";
	
	static {
		if ( !ArchitectView.nativeLoaded ) {
			System.loadLibrary("architect");
		}
	}
	
	public HtmlDrawableInterface(Context activity) {
		super(activity);
	}


	/**
	 * lets Architect know that a new Frame is available.
	 *
	 * @param id The id of the target of the update call
	 * @param imageData the pixels of the frame
	 * @param bytesPerRow The number of bytes per row of the image
	 * @param index The index of the frame
	 */
	public native void frameAvailable(long id, byte[] imageData, long bytesPerRow, int index);

	/**
	 * called when the document location of a renderer changes.
	 *
	 * @param id The id of the target of the call
	 * @param url URL to be loaded
	 */
	public native boolean onDocumentLocationChange(long id, String url);

	
	@Override
	String getInterfaceName() {
		return INTERFACE_NAME;
	}

}
