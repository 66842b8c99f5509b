// Stand-in for the yang engine (served by no registry): a camera by eye, look-at point and up.
package yang.graphics.util;

public class Camera3D {
	public float mEyeX, mEyeY, mEyeZ = 1;
	public float mLookAtX, mLookAtY, mLookAtZ;
	public float mUpX, mUpY = 1, mUpZ;

	public void set(float eyeX, float eyeY, float eyeZ, float lookAtX, float lookAtY, float lookAtZ, float upX, float upY, float upZ) {
		mEyeX = eyeX;
		mEyeY = eyeY;
		mEyeZ = eyeZ;
		mLookAtX = lookAtX;
		mLookAtY = lookAtY;
		mLookAtZ = lookAtZ;
		mUpX = upX;
		mUpY = upY;
		mUpZ = upZ;
	}

	public void set(Camera3D c) {
		set(c.mEyeX, c.mEyeY, c.mEyeZ, c.mLookAtX, c.mLookAtY, c.mLookAtZ, c.mUpX, c.mUpY, c.mUpZ);
	}

	/** The unit vector from the eye to the look-at point. */
	public float[] getLookDirectionSwallow() {
		float x = mLookAtX - mEyeX, y = mLookAtY - mEyeY, z = mLookAtZ - mEyeZ;
		float l = (float) Math.sqrt(x * x + y * y + z * z);
		return new float[] { x / l, y / l, z / l };
	}
}
