package com.evvivo.architect;

import android.content.Context;

class BenchmarkInterface extends ArchitectInterface {

		static final String INTERFACE_NAME = "benchmarkInterface";

		static {
			if ( !ArchitectView.nativeLoaded ) {
				System.loadLibrary("architect");
			}
		}

	public BenchmarkInterface(Context activity) {
		super(activity);

	}



	/**
	 * starts the fps measuring
	 * 
	 */
	public native void startFpsMeasure();

	/**
	 * stops the fps measuring, a string is passed with a comment
	 * 
	 * @param comment
	 */
	public native void stopFpsMeasure(String comment);

	
	/**
	 * getUsedTextureMemory
	 * @return the total used memory the actual texture cache takes up from the
	 *         available memory
	 */
	public native long getUsedTextureMemory();

	/**
	 * getUsedMainMemory
	 * @return the total used memory
	 */
	public native long getUsedMainMemory();



	
	public native void setOrientationHeading(int orientation);
	
	public native void setOrientationAngles(float rotatingAngle, float bearing, float compassStability);
	
	@Override
	String getInterfaceName() {
		return INTERFACE_NAME;
	}
}
