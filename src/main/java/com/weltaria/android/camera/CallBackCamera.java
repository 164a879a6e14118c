/*
 * Lets Renderer hand each converted sensor reading to a listener, one call per sensor event, with
 * all three angles already in degrees.
 */
package com.weltaria.android.camera;

/**
 * Receives each orientation reading of Renderer, in degrees: the tilt of the camera above or
 * below the horizon, the heading (-180..180) and the roll about the lens axis. Tilt and roll are
 * 0 while the device is held upright facing the horizon.
 */
public interface CallBackCamera {
	void execute(double tilt, double heading, double roll);
}
