// Stand-in for the yang engine (served by no registry): recorded vertices drawn again later.
package yang.graphics.buffers;

public class DrawBatch {
	public IndexedVertexBuffer mBuffer;
	public int mDrawCount;

	public DrawBatch(IndexedVertexBuffer buffer) {
		mBuffer = buffer;
	}

	public void draw() {
		mDrawCount++;
	}
}
