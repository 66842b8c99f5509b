// Stand-in for the yang engine (served by no registry): vertex positions and quad indices.
package yang.graphics.buffers;

import java.util.ArrayList;
import java.util.List;

public class IndexedVertexBuffer {
	public List<float[]> mPositions = new ArrayList<float[]>();
	public List<Integer> mIndices = new ArrayList<Integer>();

	/** Four vertices to come, as two triangles 0 1 2 and 1 3 2 (or 0 2 1 and 1 2 3 when wound back). */
	public void beginQuad(boolean backwards) {
		int b = mPositions.size();
		int[] order = backwards ? new int[] { 0, 2, 1, 1, 2, 3 } : new int[] { 0, 1, 2, 1, 3, 2 };
		for (int i : order)
			mIndices.add(b + i);
	}

	public void putPosition(float x, float y, float z) {
		mPositions.add(new float[] { x, y, z });
	}

	public void fillBuffers() {
	}

	public void reset() {
		mPositions.clear();
		mIndices.clear();
	}
}
