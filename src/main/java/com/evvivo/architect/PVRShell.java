/*
 * Java side of the native renderer: the native methods set up and release the view, render a
 * frame, and take the surface size, orientation, touches, keys, field of view, culling and
 * clipping values. The static block loads the architect library unless ArchitectView's flag
 * reports it already loaded. The constructor keeps nothing of the context.
 */
package com.evvivo.architect;

import android.content.Context;

/**
 * Java side of the native renderer.
 */
class PVRShell {

	static {
		if (!ArchitectView.nativeLoaded) {
			System.loadLibrary("architect");
		}
	}

	public PVRShell(final Context context) {
	}

	public native void initialise();

	public native void destroy();

	public native void InitViewNative();

	public native void ReleaseViewNative();

	public native void RenderSceneNative();

	public native void SurfaceChangedNative(int width, int height);

	public native void OrientationChangedNative(int mode);

	public native boolean IsDefinedNative(String define);

	public native void SetIntNative(int attribute, int value);

	public static native int GetIntNative(int attribute);

	public static native void SetTouch(float x, float y, boolean down);

	public static native void KeyPressed(int key);

	public native void setFieldOfViewNative(float fieldOfView);

	public native void setCullingDistance(float distance);

	public native float getCullingDistance();

	public native void setFarClippingPlane(float farClippingPlane);

	public native void setDistanceBasedScalingParams(float cullingDistance, float minDistance, float maxDistance);
}
