// Stand-in for the yang engine (served by no registry): vector lengths.
package yang.math;

public class Geometry {
	public static float getDistance(float x, float y) {
		return (float) Math.sqrt(x * x + y * y);
	}

	public static float getDistance(float x, float y, float z) {
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public static float getDistance(float[] v) {
		return getDistance(v[0], v[1], v[2]);
	}
}
