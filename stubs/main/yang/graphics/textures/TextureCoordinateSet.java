// Stand-in for the yang engine (served by no registry): sequences of texture cells.
package yang.graphics.textures;

public class TextureCoordinateSet {
	/** count cells of size w by h from (u, v) to the right, each scaled by (scaleU, scaleV). */
	public static TextureCoordinatesQuad[] createTexCoordSequence(float u, float v, float w, float h, float scaleU, float scaleV, int count) {
		TextureCoordinatesQuad[] quads = new TextureCoordinatesQuad[count];
		for (int i = 0; i < count; i++)
			quads[i] = new TextureCoordinatesQuad().init(u + i * w, v, u + (i + 1) * w, v + h, scaleU, scaleV);
		return quads;
	}
}
