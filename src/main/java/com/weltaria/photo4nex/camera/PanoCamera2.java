/*
 * Reuses all of PanoCamera's capture and saving, replaces only the two hooks, and keeps a separate
 * instance, so the two screens never share a camera object.
 */
package com.weltaria.photo4nex.camera;

import com.weltaria.photo4nex.CameraSingleActivity;

/**
 * The back camera of the single-shot capture screen (CameraSingleActivity): every shot starts a
 * session of its own, written as shot _1 with its thumbnail, and closes the screen, whose
 * onClose saves the pano row.
 */
public class PanoCamera2 extends PanoCamera {
	private static PanoCamera2 m_instance;

	PanoCamera2() {
	}

	public static PanoCamera2 instance() {
		if (m_instance == null) {
			m_instance = new PanoCamera2();
		}
		return m_instance;
	}

	@Override
	int shotNumber() {
		return 1;
	}

	@Override
	void shotSaved() {
		CameraSingleActivity.instance().onClose();
		CameraSingleActivity.instance().finish();
	}
}
