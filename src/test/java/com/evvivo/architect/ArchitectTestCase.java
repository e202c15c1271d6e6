package com.evvivo.architect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import vuforia.VuforiaStandIn;

/**
 * An Activity with an ArchitectView, created and resumed as an app does it; the tests play the
 * engine's part through the web view's IArchitectCallbackListener methods.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ArchitectTestCase {

	/** the app's Activity: architect.js is read through its class */
	public static class TestActivity extends Activity {
	}

	protected Activity activity;
	protected ArchitectView view;
	protected ArchitectWebView web;
	protected ShadowWebView shadowWeb;
	protected final VuforiaStandIn vuforia = new VuforiaStandIn();
	protected final List<ARModeChangeListener.AR_MODE> modes = new ArrayList<ARModeChangeListener.AR_MODE>();

	@Before
	public void createView() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		view = new ArchitectView(activity);
		activity.setContentView(view);
		view.onCreate(vuforiaInterface(), modes::add);
		view.onResume();
		web = (ArchitectWebView) ((ViewGroup) view.getChildAt(3)).getChildAt(0);
		shadowWeb = shadowOf(web);
	}

	protected VuforiaInterface vuforiaInterface() {
		return vuforia;
	}

	/** what reached the engine stand-in */
	protected static List<String> engineLog() {
		List<String> log = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ArchitectEngine")) {
			log.add(item.msg);
		}
		return log;
	}

	/** runs the main looper until the condition holds, for work done on other threads */
	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
