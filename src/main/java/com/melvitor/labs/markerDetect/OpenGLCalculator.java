/*
 * Converts a camera pose, given as a rotation matrix and a translation vector, into OpenGL camera
 * parameters: eye position, up vector and look-at point. The direction flag picks the math:
 * WORLD_TO_CAMERA uses the inverse rotation, and any other value uses the pose as given. The
 * inverse is computed on first need and cached for all three getters. Each getter ends by mapping
 * (x, y, z) to (x, z, -y).
 */
package com.melvitor.labs.markerDetect;

/**This Java class translates camera coordinates to openGL world coordinates.
 * 
 *
 */
public class OpenGLCalculator {
	public static final int WORLD_TO_CAMERA = 0;
	public static final int CAMERA_TO_WORLD = 1;
	/**
	 * Built lazily from rotation and never rebuilt, so changing the rot array passed to the
	 * constructor afterwards leaves this stale.
	 */
	private double[][] inverseRotation;
	private double[][] rotation;
	private double[] translation;
	private int direction;
	
	public OpenGLCalculator(double[][] rot, double[] transl, int direction) {
		this.rotation = rot;
		this.translation = transl;
		this.direction = direction;
	}
	
	public double[] getOpenGLCamXYZ() {
		double[] xyz = null;
		
		if (this.direction == WORLD_TO_CAMERA) {
			if (inverseRotation == null) { 
				this.inverseRotation = ImageUtils.inverse3x3Matrix(rotation);
			}

			xyz= ImageUtils.multiplyMatrix(this.inverseRotation, this.translation);
			xyz= ImageUtils.multiplyMatrix(xyz, -1.0);
		} else {
			// Cloned so the axis swap below does not overwrite the stored translation.
			xyz = this.translation.clone();
		}

		// Swap Y and Z axes and make Z negative
		double z = xyz[2];
		// For example, (1, 2, 3) becomes (1, 3, -2).
		xyz[2] = -xyz[1];
		xyz[1] = z;

		return xyz;
	}


	public double[] getOpenGLCamUpVector() {
		double[] upVector = {0,-1,0};
		double[] upV;

		if (this.direction == WORLD_TO_CAMERA) {
			if (inverseRotation == null) { 
				this.inverseRotation = ImageUtils.inverse3x3Matrix(rotation);
			}

			upV = ImageUtils.multiplyMatrix(this.inverseRotation, upVector);
		} else {
			upV = ImageUtils.multiplyMatrix(this.rotation, upVector);
		}

		// Swap Y and Z axes and make Z negative
		double z = upV[2];
		upV[2] = -upV[1];
		upV[1] = z;

		return upV;
	}


	public double[] getOpenGlLookAt() {
		// A point 200 units along the camera's z axis; its rotated and translated position becomes
		// the look-at target.
		double[] cameraDirectionVector = {0,0,200};
		double[] lookAtXYZ;

		if (this.direction == WORLD_TO_CAMERA) {
			if (inverseRotation == null) { 
				this.inverseRotation = ImageUtils.inverse3x3Matrix(rotation);
			}
			lookAtXYZ= ImageUtils.multiplyMatrix(this.inverseRotation, cameraDirectionVector);
			lookAtXYZ= ImageUtils.subtractVector(lookAtXYZ, ImageUtils.multiplyMatrix(this.inverseRotation, this.translation));
		} else {
			lookAtXYZ = ImageUtils.multiplyMatrix(this.rotation, cameraDirectionVector);
			lookAtXYZ = ImageUtils.addVector(lookAtXYZ, this.translation);
		}

		// Swap Y and Z axes and make Z negative
		double z = lookAtXYZ[2];
		lookAtXYZ[2] = -lookAtXYZ[1];
		lookAtXYZ[1] = z;

		return lookAtXYZ;
	}

	

}
