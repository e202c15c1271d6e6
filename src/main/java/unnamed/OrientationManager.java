package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the sensor events into the orientation of the device for its listeners: the rotation
 * matrix with the euler angles, the compass accuracy, the edge of the device that points up and
 * the display rotation. Listens to the sensors only while the activity is resumed.
 */
public class OrientationManager implements ActivityLifecycleListener, OrientationListenerRegistry, SensorEventListener {

	private final Activity activity;
	private final int sensorDelay;
	private final SensorManager sensorManager;
	private final List<OrientationListener> listeners = new ArrayList<OrientationListener>();

	private final float[] matrix = new float[16];
	// the last accelerometer and magnetic field values, where there is no rotation vector sensor
	private float[] gravity;
	private float[] geomagnetic;

	private int accuracy = -1;
	private int axis = Surface.ROTATION_0;
	private int displayRotation;

	public OrientationManager(Activity activity, int sensorDelay) {
		this.activity = activity;
		this.sensorDelay = sensorDelay;
		this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
	}

	public void onActivityCreated(Activity activity) {
		displayRotation = Compat.getDisplayRotation(activity.getWindowManager().getDefaultDisplay());
	}

	public void onActivityStarted(Activity activity) {
	}

	/**
	 * Listens to the rotation vector, or to accelerometer and magnetic field where it is missing.
	 * The sensor manager registers a listener for a sensor once.
	 */
	public void onActivityResumed(Activity activity) {
		Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationVector != null) {
			sensorManager.registerListener(this, rotationVector, sensorDelay);
		} else {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sensorDelay);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), sensorDelay);
		}
	}

	public void onActivityPaused(Activity activity) {
		sensorManager.unregisterListener(this);
	}

	public void onActivityStopped(Activity activity) {
	}

	public void onActivityDestroyed(Activity activity) {
		onActivityPaused(activity);
		listeners.clear();
	}

	public void addListener(OrientationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(OrientationListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR:
				SensorManager.getRotationMatrixFromVector(matrix, event.values);
				break;
			case Sensor.TYPE_ACCELEROMETER:
				gravity = event.values.clone();
				if (geomagnetic == null || !SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) {
					return;
				}
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = event.values.clone();
				if (gravity == null || !SensorManager.getRotationMatrix(matrix, null, gravity, geomagnetic)) {
					return;
				}
				break;
			default:
				return;
		}
		float[] eulerAngles = SensorManager.getOrientation(matrix, new float[3]);
		for (int i = 0; i < 3; i++) {
			eulerAngles[i] = (float) Math.toDegrees(eulerAngles[i]);
		}
		float[] orientationMatrix = matrix.clone();
		for (OrientationListener listener : listeners) {
			listener.onOrientationChanged(orientationMatrix, eulerAngles, event.timestamp);
		}

		// the third row of the matrix is the world's up in device coordinates; a device lying flat
		// keeps its axis
		float upX = matrix[8];
		float upY = matrix[9];
		if (Math.max(Math.abs(upX), Math.abs(upY)) > 0.5f) {
			int newAxis;
			if (Math.abs(upX) > Math.abs(upY)) {
				newAxis = (upX > 0) ? Surface.ROTATION_90 : Surface.ROTATION_270;
			} else {
				newAxis = (upY > 0) ? Surface.ROTATION_0 : Surface.ROTATION_180;
			}
			if (newAxis != axis) {
				axis = newAxis;
				for (OrientationListener listener : listeners) {
					listener.onAxisChanged(axis);
				}
			}
		}

		int rotation = Compat.getDisplayRotation(activity.getWindowManager().getDefaultDisplay());
		if (rotation != displayRotation) {
			displayRotation = rotation;
			for (OrientationListener listener : listeners) {
				listener.onDisplayRotationChanged(rotation);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		int type = sensor.getType();
		if ((type == Sensor.TYPE_MAGNETIC_FIELD || type == Sensor.TYPE_ROTATION_VECTOR) && accuracy != this.accuracy) {
			this.accuracy = accuracy;
			for (OrientationListener listener : listeners) {
				listener.onAccuracyChanged(accuracy);
			}
		}
	}
}
