// Stand-in for the yang engine (served by no registry): a box.
package yang.graphics.particles;

public class Boundaries3D {
	public float mMinX = -1, mMaxX = 1, mMinY = -1, mMaxY = 1, mMinZ = -1, mMaxZ = 1;

	public void set(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
		mMinX = minX;
		mMaxX = maxX;
		mMinY = minY;
		mMaxY = maxY;
		mMinZ = minZ;
		mMaxZ = maxZ;
	}
}
