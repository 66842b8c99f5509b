// Stand-in for the yang engine (served by no registry): builds a pipe (a grid bent around an axis)
// from a profile. Nothing is drawn; the vertices go to a batch.
package yang.graphics.defaults.meshcreators.grids;

import yang.graphics.buffers.DrawBatch;
import yang.graphics.defaults.Default3DGraphics;

public class GridPipeCreator {
	public Default3DGraphics mGraphics;
	public boolean mSwapXY;
	public int mCountX, mCountY;
	public float mScaleX, mScaleY, mScaleZ;
	public float[] mColor;

	public GridPipeCreator(Default3DGraphics graphics) {
		mGraphics = graphics;
	}

	public void beginBatch(int countX, int countY, float scaleX, float scaleY, float scaleZ) {
		mGraphics.startBatchRecording(countX * countY);
		mCountX = countX;
		mCountY = countY;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mScaleZ = scaleZ;
	}

	/** Each grid row is a ring; the profile gives the ring radii along the axis. */
	public void putPositions(float[][] profile, boolean closed) {
		int samples = profile[0].length;
		for (int j = 0; j < mCountY; j++) {
			float radius = profile[0][Math.min(samples - 1, j * samples / mCountY)];
			float along = (j / (float) (mCountY - 1) - 0.5f) * mScaleY;
			for (int i = 0; i < mCountX; i++) {
				double a = 2 * Math.PI * i / (closed ? mCountX : mCountX - 1);
				float x = (float) Math.cos(a) * radius * mScaleX, z = (float) Math.sin(a) * radius * mScaleZ;
				if (mSwapXY)
					mGraphics.putPosition(along, x, z);
				else
					mGraphics.putPosition(x, along, z);
			}
		}
	}

	public void putGridColor(float[] color) {
		mColor = color;
	}

	public DrawBatch finishBatch() {
		return mGraphics.finishBatchRecording();
	}
}
