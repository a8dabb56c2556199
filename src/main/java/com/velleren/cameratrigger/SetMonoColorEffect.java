/*
 * Runnable that switches the shared preview camera to the mono color effect, only when no effect
 * is set, then restarts the preview.
 */
package com.velleren.cameratrigger;

import android.hardware.Camera;

final class SetMonoColorEffect implements Runnable {
	
	public SetMonoColorEffect() {
	}
	
	public void run() {
		Camera.Parameters cameraParameters = Preview.mCamera.getParameters();
		if (cameraParameters.getColorEffect().equalsIgnoreCase("none")) {
			cameraParameters.setColorEffect("mono");
			Preview.mCamera.setParameters(cameraParameters);
			Preview.mCamera.startPreview();
		}
	}
};
