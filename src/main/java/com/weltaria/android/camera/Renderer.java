/*
 * Registers for the rotation-vector sensor at game rate between start and stop. For each event it
 * builds a rotation matrix, remaps it to the camera's view, extracts azimuth, pitch and roll in
 * radians and passes them on in degrees. The three arrays are reused between events, so no array
 * is allocated per reading.
 */
package com.weltaria.android.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns rotation-vector events into the orientation of a device held upright, its camera facing
 * out, and hands each reading to the callback.
 */
public class Renderer implements SensorEventListener {
	/**
	 * Scratch arrays that every event refills; they carry nothing from one reading to the next.
	 */
	private final float[] mRotationMatrix = new float[9];
	private final float[] mCameraMatrix = new float[9];
	private final float[] mOrientation = new float[3];
	private SensorManager mSensorManager;
	private Sensor mRotationVectorSensor;
	private CallBackCamera call;
	/**
	 * Heading of the last reading in degrees, -180..180; set before the callback runs.
	 */
	public double y;

	public Renderer(SensorManager sensorManager, CallBackCamera call) {
		mSensorManager = sensorManager;
		this.call = call;
		// find the rotation-vector sensor
		mRotationVectorSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	}

	public void start() {
		mSensorManager.registerListener(this, mRotationVectorSensor, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		// Removes this listener from every sensor it was registered for, not just the rotation
		// vector.
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
		// Seen from the camera's axis (device Z) instead of a device lying flat, so heading, tilt
		// and roll stay defined while the device is upright.
		SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_X,
				SensorManager.AXIS_Z, mCameraMatrix);
		SensorManager.getOrientation(mCameraMatrix, mOrientation);
		y = Math.toDegrees(mOrientation[0]);
		// getOrientation fills azimuth, pitch and roll in that order, so pitch goes first as tilt
		// and azimuth second as heading.
		call.execute(Math.toDegrees(mOrientation[1]), y, Math.toDegrees(mOrientation[2]));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
