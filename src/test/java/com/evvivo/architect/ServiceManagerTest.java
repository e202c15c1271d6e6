/*
 * Drives the platform services that the engine starts and stops by name through the web view: the
 * camera, the render service and an AR service. It also covers the sensor listeners the architect
 * view registers. The camera preview and the render view are read as the view's first two
 * children, and the tests check their started state, the AR mode changes collected in modes, and
 * the service callbacks in the engine log. The sensor tests feed Robolectric sensor events. They
 * then check the orientation sent to the engine, the accuracy listeners, the camera's display
 * orientation and the rotation layout's autorotation.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;

import com.evvivo.tools.views.CameraPreview;
import com.evvivo.tools.views.RotationLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import unnamed.OrientationManager;

public class ServiceManagerTest extends ArchitectTestCase {

	// the device on its side: the quaternion of -90 degrees about the y axis
	static final float[] ON_ITS_SIDE = { 0f, -0.70710678f, 0f, 0.70710678f };

	private CameraPreview camera() {
		return (CameraPreview) view.getChildAt(0);
	}

	private PVRShellView renderView() {
		return (PVRShellView) view.getChildAt(1);
	}

	@Test
	public void startsAndStopsServicesOnTheEnginesRequest() throws Exception {
		// The camera runs from setup and stops at once on request, while the render view stops
		// only later, which is why it is polled.
		assertTrue(camera().isStarted());
		web.stopService("camera");
		assertFalse(camera().isStarted());
		// the render view follows the camera after a while, as Vuforia has not started
		assertTrue(waitFor(() -> !renderView().isStarted()));

		// starting the camera starts the render view too
		assertTrue(web.startService("camera"));
		assertTrue(camera().isStarted());
		assertTrue(renderView().isStarted());
		assertTrue(engineLog().contains("platformServiceStarted(camera)"));
		// An unknown service name returns false and logs no callback for it.
		assertFalse(web.startService("gps"));
		assertFalse(engineLog().stream().anyMatch(line -> line.contains("(gps")));
	}

	@Test
	public void startsVuforiaWithTheAppsInterface() throws Exception {
		// The render service is started before the AR service. The AR service receives the
		// activity and switches the mode to IR.
		web.startService("renderservice");
		assertTrue(web.startService("vuforia"));
		assertEquals(activity, vuforia.activity);
		assertEquals(100, vuforia.init());
		assertEquals(List.of(ARModeChangeListener.AR_MODE.IR_MODE), modes);
		assertTrue(waitFor(() -> engineLog().contains("platformServiceStarted(vuforia)")));

		// with Vuforia running the camera is only reported, and the render view keeps running
		web.stopService("camera");
		// Sleeps 600 ms, so that a delayed stop of the render view would already have happened.
		Thread.sleep(600);
		assertTrue(renderView().isStarted());
		// Restarting the camera only logs platformServiceStarted, and the preview itself stays
		// stopped while the AR service runs.
		web.startService("camera");
		assertFalse(camera().isStarted());
		assertTrue(engineLog().contains("platformServiceStarted(camera)"));

		// Stopping the AR service records a second mode change, back to GEO.
		web.stopService("vuforia");
		assertEquals(ARModeChangeListener.AR_MODE.GEO_MODE, modes.get(1));
	}

	@Test
	public void refusesThePlaceholderVuforia() {
		// A second view is built with modes::add as its mode listener, and its web view is the
		// first child of its fourth child.
		ArchitectView other = new ArchitectView(activity);
		other.onCreate(null, modes::add);
		ArchitectWebView otherWeb = (ArchitectWebView) ((ViewGroup) other.getChildAt(3)).getChildAt(0);
		// startService still returns true, but the failure is logged and no mode change is
		// recorded.
		assertTrue(otherWeb.startService("vuforia"));
		assertTrue(engineLog().contains("platformServiceFailed(vuforia, could not start service)"));
		assertTrue(modes.isEmpty());
	}

	@Test
	public void stopsNothingWhileTheActivityFinishes() {
		// Once the activity is finishing, stop requests leave the camera running.
		activity.finish();
		web.stopService("camera");
		assertTrue(camera().isStarted());
	}

	@Test
	public void handsSensorEventsToTheEngineAndTheListeners() {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensorManager);
		Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowSensors.addSensor(rotation);
		List<Integer> accuracies = new ArrayList<Integer>();
		// a calibration hint that goes away once the compass is accurate
		view.registerSensorAccuracyChangeListener(new SensorAccuracyChangeListener() {
			@Override
			public void onCompassAccuracyChanged(int accuracy) {
				if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
					view.unregisterSensorAccuracyChangeListener(this);
				}
			}
		});
		view.registerSensorAccuracyChangeListener(accuracies::add);
		view.registerSensorAccuracyChangeListener(accuracy -> {
		});
		// Pausing and resuming registers the sensor listeners again, now with the rotation vector
		// sensor added above.
		view.onPause();
		view.onResume();

		SensorEvent event = SensorEventBuilder.newBuilder().setSensor(rotation).setValues(ON_ITS_SIDE).setTimestamp(1).build();
		// A rotation vector event reaches the engine as setOrientationMatrix.
		shadowSensors.sendSensorEventToListeners(event, rotation);
		assertTrue(engineLog().stream().anyMatch(line -> line.startsWith("setOrientationMatrix(")));
		// Both accuracy changes go through the first registered sensor listener and reach the
		// accuracy listeners.
		shadowSensors.getListeners().get(0).onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_LOW);
		shadowSensors.getListeners().get(0).onAccuracyChanged(rotation, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
		assertEquals(List.of(SensorManager.SENSOR_STATUS_ACCURACY_LOW, SensorManager.SENSOR_STATUS_ACCURACY_HIGH), accuracies);

		// the display turned: the running preview is set up again for the new rotation
		Camera camera = ReflectionHelpers.getField(camera(), "camera");
		// The preview is first set up for display rotation 0, which gives a camera display
		// orientation of 90.
		shadowOf(Looper.getMainLooper()).idle();
		camera().surfaceChanged(null, 0, 0, 0);
		assertEquals(90, shadowOf(camera).getDisplayOrientation());
		// After the display turns to ROTATION_90, the next sensor event sets the preview up again
		// with orientation 0, and the camera keeps previewing.
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		shadowSensors.sendSensorEventToListeners(event, rotation);
		assertEquals(0, shadowOf(camera).getDisplayOrientation());
		assertTrue(shadowOf(camera).isPreviewing());

		// paused, the manager listens to nothing
		view.onPause();
		assertTrue(shadowSensors.getListeners().isEmpty());
	}

	@Test
	public void autorotatesTheRotationLayoutWithTheDevice() {
		SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Only an accelerometer and a magnetic field sensor are added, so the orientation has to
		// come from these two.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sensorManager).addSensor(accelerometer);
		shadowOf(sensorManager).addSensor(magneticField);
		// The manager follows the activity lifecycle: it is created and resumed here to listen,
		// and paused at the end to stop.
		OrientationManager orientation = new OrientationManager(activity, SensorManager.SENSOR_DELAY_GAME);
		orientation.onActivityCreated(activity);
		orientation.onActivityResumed(activity);
		RotationLayout layout = (RotationLayout) view.getChildAt(3);
		layout.setAutorotate(true, orientation);
		shadowOf(Looper.getMainLooper()).idle();

		// without a rotation vector sensor: gravity along the device's x axis, north along -z
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(magneticField).setValues(new float[] { 0f, 0f, -40f }).build(), magneticField);
		shadowOf(sensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 9.81f, 0f, 0f }).build(), accelerometer);
		// Gravity along the device's x axis puts it on its side, which the layout counts as
		// ROTATION_90.
		assertEquals(Surface.ROTATION_90, layout.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// After layout, the child's measured width and height are the layout's height and width
		// swapped.
		assertEquals(layout.getMeasuredHeight(), layout.getChildAt(0).getMeasuredWidth());
		assertEquals(layout.getMeasuredWidth(), layout.getChildAt(0).getMeasuredHeight());

		orientation.onActivityPaused(activity);
		assertFalse(shadowOf(sensorManager).hasListener(orientation));
	}
}
