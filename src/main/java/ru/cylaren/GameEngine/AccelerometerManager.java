/*
 * Delivers accelerometer readings to one Listener, remapped from the device's natural axes to the
 * current screen rotation. startListening gets the sensor and window services and stores the
 * listener. The sensor is registered only while enable is true, so whichever of enable(true) and
 * startListening comes second does the registration. enable(false) unregisters it, and running
 * records whether the listener is registered so that neither step is repeated.
 */
package ru.cylaren.GameEngine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

public class AccelerometerManager {

	public static class Listener {
		/**
		 * Called with the acceleration values converted to the current screen rotation.
		 */
		public void onAccelerationChanged(float x, float y, float z) {
		}
	}

	private Listener listener;
	private SensorManager sensorManager;
	private boolean running = false;
	/**
	 * Sensor delay passed to registerListener; a change takes effect only at the next
	 * registration.
	 */
	public int priority;
	boolean enable = false;

	private Display display;

	public AccelerometerManager() {
		priority = SensorManager.SENSOR_DELAY_GAME;
	}

	public boolean isListening() {
		return running;
	}

	/**
	 * running is cleared only after unregistration succeeds; any exception is swallowed and
	 * running stays as it was.
	 */
	public void stopListening() {
		try {
			if (running && sensorManager != null) {
				DebugLog.e("sensorManager", "unregisterListener");
				sensorManager.unregisterListener(sensorEventListener);
				running = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only when the state changes; repeated calls with the same value do nothing.
	 */
	public void enable(boolean enabled) {
		if (!enable && enabled) {
			enable = enabled;
			start();
		} else if (enable && !enabled) {
			enable = enabled;
			stopListening();
		}
	}

	void start() {
		if (sensorManager != null) {
			// take the first sensor
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensors.size() > 0) {

				if (enable && !running) {
					DebugLog.e("sensorManager", "registerListener");
					// registerListener returns false if registration failed, so running stays
					// false and a later start can try again.
					running = sensorManager.registerListener(sensorEventListener, sensors.get(0), priority);
				}

			} else {
				DebugLog.e("sensorManager", "!!!sensors.size() <= 0!!!");
			}
		}
	}

	public void startListening(Listener accelerometerListener, Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = windowManager.getDefaultDisplay();

		listener = accelerometerListener;
		start();
	}

	/**
	 * Reused on every sensor event so the callback allocates nothing.
	 */
	private float[] canVec = new float[3];
	private float[] screenVec = new float[3];

	private SensorEventListener sensorEventListener = new SensorEventListener() {

		float x = 0.0f;
		float y = 0.0f;
		float z = 0.0f;

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				x = event.values[0];
				y = event.values[1];
				z = event.values[2];

				// The rotation value, 0 to 3, indexes axisSwap.
				int rotation = display.getOrientation();

				canVec[0] = x;
				canVec[1] = y;
				canVec[2] = z;
				AccelerometerManager.canonicalToScreen(rotation, canVec, screenVec);

				x = screenVec[0];
				y = screenVec[1];
				z = screenVec[2];

				// The listener is always set at this point, because registration needs
				// sensorManager, which only startListening assigns.
				listener.onAccelerationChanged(x, y, z);

			}

		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/** Converts from "canonical" reading to the actual reading on a given screen rotation. */
	static void canonicalToScreen(int displayRotation, float[] canVec, float[] screenVec) {
		// For rotation 1 (ROTATION_90) the row {-1,-1,1,0} gives screen x = -canonical y and
		// screen y = -canonical x, while z passes through unchanged; a rotation outside 0..3
		// throws ArrayIndexOutOfBoundsException.
		int[] as = axisSwap[displayRotation];
		screenVec[0] = (float) as[0] * canVec[as[2]];
		screenVec[1] = (float) as[1] * canVec[as[3]];
		screenVec[2] = canVec[2];
	}

	/**
	 * Axis swap rules for the respective screen rotation. First two values are multipliers (1 or -1), last two are
	 * indices. To get a screen reading, do Sscreen[0] = si[0] * Sc[si[2]]; Sscreen[1] = si[1] * Sc[si[3]];
	 */
	static final int axisSwap[][] = { { 1, -1, 0, 1 }, // ROTATION_0
			{ -1, -1, 1, 0 }, // ROTATION_90
			{ -1, 1, 0, 1 }, // ROTATION_180
			{ 1, 1, 1, 0 } // ROTATION_270
	};

}
