/*
 * Hosts an OpenGL ES 2 surface whose EGL setup, drawing and resizing are driven by a native shell,
 * and exposes it as a service that starts and stops rendering. The constructor installs custom
 * window-surface and context factories and a renderer. The first context creation initialises the
 * engine, and surface creation and changes feed the native view and the Vuforia interface. Each
 * frame calls the native renderer while rendering is active, throttled to one frame per 50 ms.
 * Camera parameters, when set, give the field of view passed on each surface change, and the
 * service value maps to the culling distance.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import unnamed.ZoomService;

class PVRShellView extends GLSurfaceView implements ZoomService {

	public static final String logTag = "PVRShellView";

	private final PVRShell shell;
	private boolean engineStarted = false;

	/**
	 * Written by start and stop on other threads and read on the GL thread in onDrawFrame, hence
	 * volatile.
	 */
	public volatile boolean renderingActive = false;

	/**
	 * Camera angles outside these ranges are rejected in favour of the defaults.
	 */
	private static final float DEFAULT_HORIZONTAL_FOV = 54.0f;
	private static final float MIN_HORIZONTAL_FOV = 40.0f;
	private static final float MAX_HORIZONTAL_FOV = 65.0f;

	private static final float DEFAULT_VERTICAL_FOV = 42.0f;
	private static final float MIN_VERTICAL_FOV = 30.0f;
	private static final float MAX_VERTICAL_FOV = 50.0f;

	private Camera.Parameters cameraParameters;
	private float horizontalFov;
	private float verticalFov;
	private VuforiaInterface vuforiaInterface;
	/**
	 * Static and read in onSurfaceCreated, so a change takes effect only for surfaces created
	 * afterwards.
	 */
	private static float defaultCullingDistance = 0.1f;

	public PVRShellView( final Context context ) {
		this(context, null);
	}
	public PVRShellView( final Context context, final AttributeSet attrs )
	{
		super(context, attrs);

		shell = new PVRShell( this.getContext() );

		// With no context or a finishing Activity, the view is left without EGL factories or a
		// renderer.
		if ( getContext() == null || getContext() instanceof Activity && ((Activity) getContext()).isFinishing() ) {
			return;
		}
		
		setEGLWindowSurfaceFactory( new WindowSurfaceFactory() );
		
		setEGLContextFactory( new ContextFactory() );

		setEGLContextClientVersion( 2 );

		// 8 bits per RGBA channel, a 16-bit depth buffer and no stencil; with the translucent
		// holder format and the zero-alpha clear color, areas the scene leaves undrawn stay
		// transparent.
		setEGLConfigChooser( 8, 8, 8, 8, 16, 0 ); 
		
		setRenderer( new PvrRenderer() );

		getHolder().setFormat( PixelFormat.TRANSLUCENT );
	}

	@Override
	public void setRange( int min, int max )
	{
		// Cycles the GL thread through pause and resume, so the surface callbacks run again.
		this.onPause();
		this.onResume();
	}

	public void setCameraParameters( Camera.Parameters params ) {
		cameraParameters = params;
	}

	/**
	 * Camera angles are used only when both lie within their ranges. Otherwise the horizontal
	 * angle is 54 degrees and the vertical one follows the preview aspect ratio, e.g. a 640 by 480
	 * preview gives 54 × 480 / 640 = 40.5 degrees, or 42 degrees without a preview size.
	 */
	@SuppressWarnings( "deprecation" )
	private void updateFieldOfView() {

		int resultCode = 0;
		float aovH = -1.0f;
		float aovV = -1.0f;

		try {
			if (cameraParameters != null) {
				aovH = cameraParameters.getHorizontalViewAngle();
				aovV = cameraParameters.getVerticalViewAngle();
			}
		} catch (NullPointerException npe) {
			// A parameters object that throws on reading is dropped so the defaults are used.
			cameraParameters = null;
		}

		if (cameraParameters != null) {
			try {
				aovH = cameraParameters.getHorizontalViewAngle();
				aovV = cameraParameters.getVerticalViewAngle();
			} catch (Exception ex) {
				aovH = -1.0f;
				aovV = -1.0f;
				Log.d(logTag, "Error getting FoV angles");
			}

			if (aovH != -1.0f && aovV != -1.0f) {
				if (aovH >= MIN_HORIZONTAL_FOV && aovH <= MAX_HORIZONTAL_FOV &&
					aovV >= MIN_VERTICAL_FOV && aovV <= MAX_VERTICAL_FOV) {
						resultCode = 1;
				} else {
					Log.d(logTag, "Untrustable Angle Of View - AOV-H: " + aovH + ", AOV-V: " + aovV);
				}
			}
		}

		if (resultCode == 0) {
			aovH = DEFAULT_HORIZONTAL_FOV;
			if (cameraParameters != null && cameraParameters.getPreviewSize() != null) {
				aovV = aovH * cameraParameters.getPreviewSize().height / cameraParameters.getPreviewSize().width;
			} else {
				aovV = DEFAULT_VERTICAL_FOV;
			}
		}

		horizontalFov = aovH;
		verticalFov = aovV;
	}

	@Override
	public void setValue(float value) {
		// The zoom service value is the shell's culling distance.
		shell.setCullingDistance(value);
	}

	@Override
	public float getValue() {
		return shell.getCullingDistance();
	}

	public void setFarClippingPlane( float farClippingPlane )
	{
		shell.setFarClippingPlane( farClippingPlane );
	}

	public static void setDefaultCullingDistance( float defaultCullingDistance, float minCullingDistance, float maxCullingDistance )
	{
		PVRShellView.defaultCullingDistance = defaultCullingDistance;
	}

	public void destroyRenderer() {
		shell.destroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	class WindowSurfaceFactory implements EGLWindowSurfaceFactory
	{		
		public EGLSurface createWindowSurface( final EGL10 egl, final EGLDisplay display, final EGLConfig eglConfig, final Object nativeWindow )
		{
			int[] vals = new int[1];

			egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_BUFFER_SIZE, vals );
			// vals is reused, so the value passed to native attribute 18 is the config ID from
			// this second query.
			egl.eglGetConfigAttrib( display, eglConfig, EGL10.EGL_CONFIG_ID, vals );

			// attribute 18 of the native view
			shell.SetIntNative( 18, vals[0] );

			return egl.eglCreateWindowSurface( display, eglConfig, nativeWindow, null );
		}

		public void destroySurface( final EGL10 egl, final EGLDisplay display, final EGLSurface surface )
		{
			egl.eglDestroySurface( display, surface );
		}
	}
	
	class ContextFactory implements EGLContextFactory
	{
		// EGL_CONTEXT_CLIENT_VERSION
		private static final int CONTEXT_VERSION_ATTRIB = 12440;

		public EGLContext createContext( final EGL10 egl, final EGLDisplay display, final EGLConfig eglConfig )
		{
			// The engine is initialised only on the first context creation; later contexts, such
			// as after a pause, reuse it.
			if ( !engineStarted )
			{
				engineStarted = true;

				shell.initialise();
			}

			// 32 slots ending in EGL_NONE, though at most three are written and the list ends at
			// the EGL_NONE placed after them.
			int[] attrib = new int[32];
			attrib[31] = EGL10.EGL_NONE;

			int ci = 0;

			// request GLES version 2 when built for OGLES2
			if ( shell.IsDefinedNative( "BUILD_OGLES2" ) )
			{
				attrib[ci++] = CONTEXT_VERSION_ATTRIB;
				attrib[ci++] = 2;
			}

			attrib[ci++] = EGL10.EGL_NONE;

			return egl.eglCreateContext( display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib );
		}

		public void destroyContext( final EGL10 egl, final EGLDisplay display, final EGLContext context )
		{	
			// The native view is released while its GL context still exists.
			shell.ReleaseViewNative();
			egl.eglDestroyContext( display, context );
		}
	}

	class PvrRenderer implements Renderer {
		private long lastFrameTime;
		
		public void onDrawFrame( final GL10 gl )
		{
			// While rendering is stopped, frames return at once and draw nothing.
			if (renderingActive) {
				// render at most one frame every 50 ms
				long diffSinceLastFrame = System.currentTimeMillis() - lastFrameTime;
				// Sleeps out the rest of the 50 ms window, capping rendering at about 20 frames
				// per second; e.g. 20 ms after the last frame it sleeps 30 ms.
				if (diffSinceLastFrame < 50) {
					try {
						Thread.sleep(50 - diffSinceLastFrame);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				lastFrameTime = System.currentTimeMillis();
				shell.RenderSceneNative();
			}
		}
		
		public void onSurfaceCreated( final GL10 gl, final EGLConfig config )
		{
			shell.InitViewNative();

			gl.glDisable( GL10.GL_DITHER );

			gl.glClearColor( 0.0f, 0.0f, 0.0f, 0.0f );

			gl.glEnable( GL10.GL_CULL_FACE );

			// Shading - use smooth shading.
			gl.glShadeModel( GL10.GL_SMOOTH );

			// Depth buffer setup.
			gl.glEnable( GL10.GL_DEPTH_TEST );

			// 3D hint - fastest perspective correction.
			gl.glHint( GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST );

			// Uses the static default culling distance current at surface creation.
			shell.setDistanceBasedScalingParams( defaultCullingDistance, 10.0f, 20000.0f );

			// run slightly below the default thread priority
			android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE );
			
			this.lastFrameTime = System.currentTimeMillis();
			// setVuforiaInterface must have been called before the surface is created, as this
			// method and onSurfaceChanged use the field directly.
			vuforiaInterface.onSurfaceCreated();
		}
		
		public void onSurfaceChanged( final GL10 gl, final int w, final int h )
		{
			gl.glViewport( 0, 0, w, h );

			if (cameraParameters != null) {

				updateFieldOfView();

				float fovY;
				// Landscape surfaces use the vertical angle as is, while portrait surfaces derive
				// the angle with computeHorizontalFov.
				if (w > h) {
					fovY = verticalFov;
				} else {
					fovY = computeHorizontalFov(w, h);
				}
				shell.setFieldOfViewNative( fovY );
			}

			// native view attributes 2 and 3: width and height
			shell.SetIntNative( 2, w );
			shell.SetIntNative( 3, h );
			vuforiaInterface.onSurfaceChanged( w, h );
			shell.SurfaceChangedNative( w, h );
		}

		/**
		 * Returns 2·atan(tan(verticalFov/2)·height/width) in degrees. For example, 42 degrees on a
		 * 720 by 1280 surface gives tan(21°) ≈ 0.384, times 1280/720 ≈ 0.682, so about 68.6
		 * degrees.
		 */
		private float computeHorizontalFov(int width, int height) {
			// calculate the new fov based on new screen dimensions
			float y = (float) (Math.tan((float) Math.toRadians(verticalFov * 0.5)) * height / width);
			double x = 2.0 * Math.atan(y);
			return (float) (Math.toDegrees(x));
		}
	}

	public void setVuforiaInterface( VuforiaInterface vuforiaInterface ) {
		this.vuforiaInterface = vuforiaInterface;
	}

	@Override
	public boolean start() {
		Log.d(logTag, "Start rendering");
		// onDrawFrame begins drawing on its next call.
		renderingActive = true;
		return true;
	}

	@Override
	public void stop() {
		Log.d(logTag, "Stop rendering");
		renderingActive = false;
	}

	@Override
	public void release() {
		Log.d(logTag, "View will be destroyed. Engine dead");
		destroyRenderer();
	}

	@Override
	public boolean isStarted() {
		return renderingActive;
	}

	@Override
	public String getName() {
		return "renderservice";
	}

	@Override
	public void reset() {
		postInvalidate();
	}

	@Override
	public void setMode(int mode) {
		// Passes the mode to the shell as an orientation change.
		shell.OrientationChangedNative(mode);
	}
}
