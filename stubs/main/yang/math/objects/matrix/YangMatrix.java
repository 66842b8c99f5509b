// Stand-in for the yang engine (served by no registry): a 4x4 transformation matrix. Every
// operation multiplies on the right, so the one called last acts on a point first.
package yang.math.objects.matrix;

public class YangMatrix {
	/** Row-major: mValues[row * 4 + column]. */
	public float[] mValues = new float[16];

	public YangMatrix() {
		loadIdentity();
	}

	public void loadIdentity() {
		for (int i = 0; i < 16; i++)
			mValues[i] = i % 5 == 0 ? 1 : 0;
	}

	public void set(float[] values) {
		System.arraycopy(values, 0, mValues, 0, 16);
	}

	/** this = this * m */
	public void multiplyRight(float[] m) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				for (int k = 0; k < 4; k++)
					r[i * 4 + j] += mValues[i * 4 + k] * m[k * 4 + j];
		mValues = r;
	}

	/** this = m * this */
	public void multiplyLeft(YangMatrix m) {
		float[] own = mValues;
		mValues = m.mValues.clone();
		multiplyRight(own);
	}

	public void translate(float x, float y) {
		translate(x, y, 0);
	}

	public void translate(float x, float y, float z) {
		multiplyRight(new float[] { 1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1 });
	}

	public void scale(float s) {
		scale(s, s, s);
	}

	public void scale(float x, float y) {
		scale(x, y, 1);
	}

	public void scale(float x, float y, float z) {
		multiplyRight(new float[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 });
	}

	public void scaleZ(float z) {
		scale(1, 1, z);
	}

	public void rotateX(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		multiplyRight(new float[] { 1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1 });
	}

	public void rotateY(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		multiplyRight(new float[] { c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1 });
	}

	/** Applies the matrix to (x, y, z, 1) and divides by w; writes x, y, z at offset. */
	public void apply3DNormalized(float x, float y, float z, float[] out, int offset) {
		float[] m = mValues;
		float w = m[12] * x + m[13] * y + m[14] * z + m[15];
		for (int i = 0; i < 3; i++)
			out[offset + i] = (m[i * 4] * x + m[i * 4 + 1] * y + m[i * 4 + 2] * z + m[i * 4 + 3]) / w;
	}
}
