// Stand-in for the yang engine (served by no registry): the texture coordinates of a quad.
package yang.graphics.textures;

public class TextureCoordinatesQuad {
	/** Pixels of a 1024 texture cut from every side by initBiased. */
	public static int BIASPIXELS = 1;

	/** u1, v1, u2, v2. */
	public float[] mCoords = new float[4];

	public TextureCoordinatesQuad init(float u1, float v1, float u2, float v2) {
		mCoords = new float[] { u1, v1, u2, v2 };
		return this;
	}

	/** The rectangle scaled by (scaleU, scaleV). */
	public TextureCoordinatesQuad init(float u1, float v1, float u2, float v2, float scaleU, float scaleV) {
		return init(u1 * scaleU, v1 * scaleV, u2 * scaleU, v2 * scaleV);
	}

	public TextureCoordinatesQuad initBiased(float u1, float v1, float u2, float v2, float biasU, float biasV) {
		return initBiased(u1, v1, u2, v2, 1, 1, biasU, biasV);
	}

	/** The scaled rectangle shrunk by the bias and BIASPIXELS on every side. */
	public TextureCoordinatesQuad initBiased(float u1, float v1, float u2, float v2, float scaleU, float scaleV, float biasU, float biasV) {
		float bu = biasU + BIASPIXELS / 1024f, bv = biasV + BIASPIXELS / 1024f;
		return init((u1 + bu) * scaleU, (v1 + bv) * scaleV, (u2 - bu) * scaleU, (v2 - bv) * scaleV);
	}
}
