/*
 * Tests CameraPreview and the Compat helpers under Robolectric, using the activity, view and
 * waitFor from ArchitectTestCase. Some tests take the preview the view already holds and drive its
 * lifecycle. Others build a bare preview, hand it parameters listing chosen sizes and measure it
 * directly. Display rotation is set through the display's shadow.
 */
package com.evvivo.tools.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.evvivo.architect.ArchitectTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

import unnamed.Compat;

public class CameraPreviewTest extends ArchitectTestCase {

	/**
	 * The activity's default display, which the tests turn through its shadow.
	 */
	private Display display() {
		return ((WindowManager) activity.getSystemService(WindowManager.class)).getDefaultDisplay();
	}

	/**
	 * Reads the varargs as width, height pairs, so (1280, 720, 640, 480) adds two sizes; an odd
	 * count fails at sizes[i + 1].
	 */
	private static Camera.Parameters sizes(Camera camera, int... sizes) {
		Camera.Parameters params = camera.getParameters();
		for (int i = 0; i < sizes.length; i += 2) {
			shadowOf(params).addSupportedPreviewSize(sizes[i], sizes[i + 1]);
		}
		return params;
	}

	@Test
	public void startsThePreviewOnResumeAndReleasesTheCameraOnPause() {
		// Runs work queued on the main looper during setup before the preview's camera is read.
		shadowOf(Looper.getMainLooper()).idle();
		CameraPreview preview = (CameraPreview) view.getChildAt(0);
		Camera camera = preview.camera;
		// the surface host reports the laid out surface
		preview.surfaceChanged(preview.surfaceHolder, 0, preview.getWidth(), preview.getHeight());
		// At the default rotation the camera is previewing at a supported size, the one the
		// preview chose, with display orientation 90.
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(camera.getParameters().getSupportedPreviewSizes().contains(preview.previewSize));
		assertEquals(preview.previewSize, camera.getParameters().getPreviewSize());
		assertEquals(90, shadowOf(camera).getDisplayOrientation());

		view.onPause();
		assertTrue(shadowOf(camera).isReleased());
		assertNull(preview.camera);
	}

	@Test
	public void choosesTheNarrowestPreviewAtLeastAsWideAsTheView() {
		CameraPreview preview = new CameraPreview(activity);
		// The supported widths are 1280, 640 and 960. A 600x400 view's longer side is 600, and the
		// narrowest width of at least 600 is 640.
		preview.setCameraParams(sizes(Camera.open(), 1280, 720, 640, 480, 960, 540));
		preview.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		assertEquals(640, preview.previewSize.width);
		// portrait views are measured by their longer side
		preview.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		// A longer side of 900 leaves 960 and 1280, and 960 is the narrower.
		assertEquals(960, preview.previewSize.width);
		// none is wide enough: the closest
		preview.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		// 2000 exceeds every width, so the largest, 1280, is the nearest.
		assertEquals(1280, preview.previewSize.width);
	}

	@Test
	public void scalesTheChildToCoverTheView() {
		CameraPreview preview = new CameraPreview(activity);
		preview.setCameraParams(sizes(Camera.open(), 640, 480));
		preview.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		preview.layout(0, 0, 800, 480);
		// 640x480 scaled by 800 / 640 = 1.25 becomes 800x600, which covers the 800x480 view.
		assertEquals(800, preview.getChildAt(0).getWidth());
		assertEquals(600, preview.getChildAt(0).getHeight());
		// a later layout pass at the same size keeps the scaled child
		preview.requestLayout();
		preview.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		preview.layout(0, 0, 800, 480);
		assertEquals(600, preview.getChildAt(0).getHeight());
	}

	@Test
	public void configuresTheCameraForTheDisplayRotation() {
		CameraPreview preview = (CameraPreview) view.getChildAt(0);
		// Each expected camera rotation is (90 − display degrees) mod 360, so ROTATION_180 gives
		// 270; even rotation constants mean portrait.
		int[][] expected = { { Surface.ROTATION_0, 90 }, { Surface.ROTATION_90, 0 }, { Surface.ROTATION_180, 270 }, { Surface.ROTATION_270, 180 } };
		for (int[] rotation : expected) {
			shadowOf(display()).setRotation(rotation[0]);
			Camera.Parameters params = preview.configureParameters();
			assertEquals(rotation[0] % 2 == 0 ? "portrait" : "landscape", params.get("orientation"));
			assertEquals(rotation[1], params.getInt("rotation"));
		}
	}

	@Test
	public void compatHelpersFollowTheSdk() throws Exception {
		assertTrue(Compat.isHoneycombOrLater());
		assertTrue(Compat.isGingerbreadOrLater());
		shadowOf(display()).setRotation(Surface.ROTATION_90);
		assertEquals(Surface.ROTATION_90, Compat.getDisplayRotation(display()));
		Camera camera = ((CameraPreview) view.getChildAt(0)).camera;
		// back camera mounted at 90 degrees, display turned by 90
		Compat.setCameraDisplayOrientation(activity, 0, camera);
		// A mount angle of 90 less a display angle of 90 leaves 0.
		assertEquals(0, shadowOf(camera).getDisplayOrientation());
		// a front camera mounted at 270 is mirrored: 0, where a back camera would give 180
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		// Registers camera id 1, so the lookup for that id finds a front camera mounted at 270.
		ShadowCamera.addCameraInfo(1, front);
		Compat.setCameraDisplayOrientation(activity, 1, camera);
		assertEquals(0, shadowOf(camera).getDisplayOrientation());

		// A one-element array lets the anonymous task set a value the test can read, since
		// captured locals must be effectively final.
		Object[] ran = new Object[1];
		Compat.executeAsyncTask(new AsyncTask<Object, Void, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				ran[0] = "ran";
				return null;
			}
		}, null);
		// doInBackground runs off the test thread, so the flag is polled rather than read at once.
		assertTrue(waitFor(() -> ran[0] != null));
	}
}
