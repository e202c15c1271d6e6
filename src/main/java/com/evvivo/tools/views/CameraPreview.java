/*
 * Shows the back camera's live preview on a SurfaceView inside a frame layout and serves as the
 * "camera" platform service. onResume opens the camera and onPause releases it. The surface
 * callbacks attach the display and start the preview once a surface exists. Measuring picks a
 * preview size, and startPreview needs an open camera, a context and that size before it applies
 * rotation-dependent parameters. start and stop toggle visibility on the UI thread and open or
 * close the camera.
 */
package com.evvivo.tools.views;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evvivo.tools.services.PlatformService;

import java.util.List;

import unnamed.Compat;
import unnamed.ScreenStateService;

public class CameraPreview extends FrameLayout implements ScreenStateService, SurfaceHolder.Callback {
	/**
	 * Begins as STARTED, so isStarted reports true before start is called.
	 */
	private PlatformService.State state = PlatformService.State.STARTED;
	protected Camera camera;
	protected boolean previewing = false;

	/**
	 * Lets surfaceChanged start the preview only on its first call after each resume or release.
	 */
	protected boolean surfaceReady = false;
	protected SurfaceHolder surfaceHolder;
	private boolean surfaceAvailable = true;

	protected Size previewSize;
	List<Size> supportedSizes;
	SurfaceView surfaceView;
	private final String TAG = "Preview";

	public CameraPreview(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initSurface(context);
	}

	public CameraPreview(final Context context) {
		super(context);
		initSurface(context);
	}

	protected void initSurface(final Context context) {
		this.state = PlatformService.State.STARTED;
		surfaceView = new SurfaceView(context);
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setCameraParams(final Camera.Parameters params) {
		if (params != null) {
            supportedSizes = Compat.getSupportedPreviewSizes(params);
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = getMeasuredWidth();
		final int height = getMeasuredHeight();
		// Sizes are compared with the longer side as width, so a 1080x1920 portrait view asks for
		// a width of at least 1920.
		if (supportedSizes != null) {
			if (width >= height) {
				previewSize = chooseOptimalSize(supportedSizes, width, height);
			} else {
				previewSize = chooseOptimalSize(supportedSizes, height, width);
			}
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0) {
			// Width and height are swapped when needed so that width is always the longer side.
			int width = r - l;
			int height = b - t;
			if (height > width) {
				final int temp = width;
				width = height;
				height = temp;
			}

			int previewWidth = width;
			int previewHeight = height;
			if (previewSize != null) {
				previewWidth = previewSize.width;
				previewHeight = previewSize.height;
			}

			// Scale the preview down when it is smaller than the view in one direction.
			final int widthDiff = previewWidth - width;
			final int heightDiff = previewHeight - height;

			// The side with the larger shortfall is matched to the view, and the other side is
			// scaled by the same factor. A 1280x720 preview in a 1920x1080 view gets scale 1.5 and
			// becomes 1920x1080.
			if ((widthDiff < 0) || (heightDiff < 0)) {
				if (widthDiff < heightDiff) {
					final float scale = (float) width / previewWidth;
					previewHeight = (int) (previewHeight * scale);
					previewWidth = width;
				} else {
					final float scale = (float) height / previewHeight;
					previewWidth = (int) (previewWidth * scale);
					previewHeight = height;
				}

			}
			for (int i = 0; i < getChildCount(); i++) {
				final View childToLayout = getChildAt(i);
				if (getMeasuredHeight() > getMeasuredWidth()) {
					childToLayout.layout(l, t, previewHeight, previewWidth);
				} else {
					childToLayout.layout(l, t, previewWidth, previewHeight);
				}
			}
		}
	}

	public void surfaceCreated(final SurfaceHolder holder) {
		this.surfaceHolder = holder;
		surfaceAvailable = true;
		attachPreviewDisplay();
	}

	public void surfaceDestroyed(final SurfaceHolder holder) {
		surfaceAvailable = false;
	}

	/**
	 * Only widths are compared, and the height argument plays no part in the choice; a null or
	 * empty list gives null.
	 */
	private Size chooseOptimalSize(final List<Size> supportedPreviewSizes, final int maxWidth, final int maxHeight) {
		final double targetRatio = (double) maxWidth / maxHeight;

		if (supportedPreviewSizes == null) return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		final int targetWidth = maxWidth;

		// Find the narrowest size that is at least as wide as the target
		for (Size size : supportedPreviewSizes) {
			// The strict less-than keeps the earlier of two equally wide sizes. With widths 640,
			// 1280 and 1920 and a target of 1080, 1280 wins.
			if (((size.width - targetWidth) < minDiff) && ((size.width - targetWidth) >= 0)) {
				optimalSize = size;
				minDiff = Math.abs(size.width - targetWidth);
			}
		}

		// No size is wide enough, take the one with the closest width
		if (optimalSize == null) {
			// With a target of 2560 and the same sizes, no width qualifies, so this pass picks
			// 1920 as the closest.
			minDiff = Double.MAX_VALUE;
			for (Size size : supportedPreviewSizes) {
				if (Math.abs(size.width - targetWidth) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.width - targetWidth);
				}
			}
		}
		return optimalSize;
	}

	@Override
	public void setState(int rotation) {
		startPreview();
	}

	public void startPreview() {
		// startPreview does nothing when no camera is open or no size has been chosen yet. A
		// running preview is stopped and set up again for the current display rotation.
		if ((camera == null) || (getContext() == null) || (previewSize == null)) {
			return;
		}

		// A running preview is stopped first because the preview size cannot change while the
		// camera is previewing.
		if (previewing) {
			camera.stopPreview();
		}

		final Camera.Parameters cameraParameters = configureParameters();
		// The context must be an Activity here; any other context type makes this cast throw.
		Compat.setCameraDisplayOrientation((Activity) getContext(), Camera.CameraInfo.CAMERA_FACING_BACK, camera);

		cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
		camera.setParameters(cameraParameters);
		camera.startPreview();
		previewing = true;

	}

	public void surfaceChanged(final SurfaceHolder holder, final int format, final int w, final int h) {
		if ((camera != null) && !surfaceReady) {
			startPreview();
			surfaceReady = true;
		}
	}

	/**
	 * If binding the surface fails, the camera is released and nulled, so later startPreview calls
	 * do nothing until the next onResume opens it again.
	 */
	private void attachPreviewDisplay() {
		if (camera != null) {
			if (surfaceAvailable) {
				try {
					camera.setPreviewDisplay(surfaceHolder);
					startPreview();
				} catch (final Exception exception) {
					if (camera != null) {
						camera.release();
					}
					camera = null;
					Log.e(TAG, "Exception on Setting PreviewDisplay", exception);
				}
			}
		}
	}

	public void onResume() {
		// Opens a camera only when none is held; Camera.open returns null without a back camera,
		// so then no sizes are set.
		if (camera == null) {
			camera = Camera.open();
			if (camera != null) {
				setCameraParams(camera.getParameters());
			}
			attachPreviewDisplay();
		}
		surfaceReady = false;
	}

	public void onPause() {
		if (camera != null) {
			camera.stopPreview();
			previewing = false;
			camera.release();
			camera = null;
		}
	}

	/**
	 * Display rotation 0 maps to portrait with 90 degrees, 90 to landscape with 0, 180 to portrait
	 * with 270, and 270 to landscape with 180. The degrees are skipped when Compat.isEclairMr1()
	 * is true. camera must be non-null.
	 */
	public Camera.Parameters configureParameters() {
		final int rotation = Compat.getDisplayRotation(((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
		final Camera.Parameters params = camera.getParameters();
		switch (rotation) {
			case Surface.ROTATION_0:
				params.set("orientation", "portrait");
				if (!Compat.isEclairMr1()) {// not on Android 2.1
					params.set("rotation", 90);
				}
				break;
			case Surface.ROTATION_90:
				params.set("orientation", "landscape");
				if (!Compat.isEclairMr1()) {// not on Android 2.1
					params.set("rotation", 0);
				}
				break;
			case Surface.ROTATION_180:
				params.set("orientation", "portrait");
				if (!Compat.isEclairMr1()) {// not on Android 2.1
					params.set("rotation", 270);
				}
				break;
			case Surface.ROTATION_270:
				params.set("orientation", "landscape");
				if (!Compat.isEclairMr1()) {// not on Android 2.1
					params.set("rotation", 180);
				}
				break;
		}
		return params;
	}

	@Override
	public boolean start() {
		// The change runs later on the UI thread and true is returned at once; with a non-Activity
		// context nothing happens, yet true is still returned.
		if (getContext() instanceof Activity) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					surfaceView.setVisibility(View.VISIBLE);
					CameraPreview.this.state = PlatformService.State.STARTED;
					onResume();
				}
			});
		}
		return true;
	}

	@Override
	public void stop() {
		if (getContext() instanceof Activity) {

			// While the activity is finishing, stop returns without changing state or releasing
			// the camera.
			if (((Activity) getContext()).isFinishing()) {
				return;
			}

			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					surfaceView.setVisibility(View.INVISIBLE);
				}
			});
		}
		// State and onPause take effect right away on the calling thread, while hiding the surface
		// is posted to the UI thread.
		this.state = PlatformService.State.STOPPED;
		onPause();
	}

	@Override
	public boolean isStarted() {
		return this.state.equals(PlatformService.State.STARTED);
	}

	@Override
	public String getName() {
		return "camera";
	}

	@Override
	public void release() {
		previewing = false;
		surfaceReady = false;
		surfaceAvailable = true;
	}
}
