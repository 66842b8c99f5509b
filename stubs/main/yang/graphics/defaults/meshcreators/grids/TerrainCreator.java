// Stand-in for the yang engine (served by no registry): builds a terrain grid. Nothing is drawn;
// the grid is kept: its size, positions from the heights, normals, texture coordinates, colors
// and supplementary data. The grid lies in x and y from -scale/2 to scale/2 with the height as z,
// before the transformation.
package yang.graphics.defaults.meshcreators.grids;

import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.interfaces.KernelFunction;
import yang.graphics.textures.TextureData;
import yang.graphics.textures.TextureProperties;
import yang.graphics.translator.Texture;
import yang.math.objects.matrix.YangMatrix;

public class TerrainCreator {
	public Default3DGraphics mGraphics;
	public int mPatchesX, mPatchesY;
	public float mScaleX = 1, mScaleY = 1;
	public float[][] mPositions;
	public float[][] mNormals;
	public float[][] mTexCoords;
	public float[][] mColors;
	public float[][] mSuppData;

	public TerrainCreator(Default3DGraphics graphics) {
		mGraphics = graphics;
	}

	/** A grid of patchesX by patchesY vertices, drawn with the current buffer. */
	public void begin(int patchesX, int patchesY, int texRepeatX, int texRepeatY, float scale) {
		mPatchesX = patchesX;
		mPatchesY = patchesY;
		mScaleX = mScaleY = scale;
	}

	/** A grid of patchesX by patchesY vertices, recorded into a batch that the caller finishes. */
	public void beginBatch(int patchesX, int patchesY, float scaleX, float scaleY) {
		mGraphics.startBatchRecording(patchesX * patchesY);
		mPatchesX = patchesX;
		mPatchesY = patchesY;
		mScaleX = scaleX;
		mScaleY = scaleY;
	}

	/** heights[y][x] for every vertex; positions and normals go through the transformation. */
	public void putTerrainPositionRect(float[][] heights, YangMatrix transform) {
		int n = mPatchesX * mPatchesY;
		mPositions = new float[n][3];
		mNormals = new float[n][3];
		for (int y = 0; y < mPatchesY; y++)
			for (int x = 0; x < mPatchesX; x++) {
				float[] p = mPositions[y * mPatchesX + x];
				transform.apply3DNormalized(gridX(x), gridY(y), heights[y][x], p, 0);
				if (x > 0 && y > 0) {
					mGraphics.getCurrentVertexBuffer().beginQuad(false);
				}
				mGraphics.putPosition(p[0], p[1], p[2]);
				float dx = (heights[y][Math.min(x + 1, mPatchesX - 1)] - heights[y][Math.max(x - 1, 0)]) / (gridX(1) - gridX(0)) / 2;
				float dy = (heights[Math.min(y + 1, mPatchesY - 1)][x] - heights[Math.max(y - 1, 0)][x]) / (gridY(1) - gridY(0)) / 2;
				float[] o = new float[3], e = new float[3];
				transform.apply3DNormalized(0, 0, 0, o, 0);
				transform.apply3DNormalized(-dx, -dy, 1, e, 0);
				float l = (float) Math.sqrt((e[0] - o[0]) * (e[0] - o[0]) + (e[1] - o[1]) * (e[1] - o[1]) + (e[2] - o[2]) * (e[2] - o[2]));
				for (int i = 0; i < 3; i++)
					mNormals[y * mPatchesX + x][i] = (e[i] - o[i]) / l;
			}
	}

	private float gridX(int x) {
		return (x / (float) Math.max(1, mPatchesX - 1) - 0.5f) * mScaleX;
	}

	private float gridY(int y) {
		return (y / (float) Math.max(1, mPatchesY - 1) - 0.5f) * mScaleY;
	}

	public void putGridTextureCoordinates(float scale) {
		mTexCoords = new float[mPatchesX * mPatchesY][];
		for (int y = 0; y < mPatchesY; y++)
			for (int x = 0; x < mPatchesX; x++)
				mTexCoords[y * mPatchesX + x] = new float[] { x * scale, y * scale };
	}

	/** Texture coordinates from 0 to 1 over the grid. */
	public void putGridTextureNormalRect() {
		mTexCoords = new float[mPatchesX * mPatchesY][];
		for (int y = 0; y < mPatchesY; y++)
			for (int x = 0; x < mPatchesX; x++)
				mTexCoords[y * mPatchesX + x] = new float[] { x / (float) Math.max(1, mPatchesX - 1), y / (float) Math.max(1, mPatchesY - 1) };
	}

	public void putGridWhite() {
		mColors = new float[mPatchesX * mPatchesY][];
		for (int i = 0; i < mColors.length; i++)
			mColors[i] = new float[] { 1, 1, 1, 1 };
	}

	/** Four values per vertex: suppData[y][x * 4 + k]. */
	public void putGridSuppData(float[][] suppData) {
		mSuppData = new float[mPatchesX * mPatchesY][];
		for (int y = 0; y < mPatchesY; y++)
			for (int x = 0; x < mPatchesX; x++)
				mSuppData[y * mPatchesX + x] = new float[] { suppData[y][x * 4], suppData[y][x * 4 + 1], suppData[y][x * 4 + 2], suppData[y][x * 4 + 3] };
	}

	public void putGridSuppDataZero() {
		mSuppData = new float[mPatchesX * mPatchesY][4];
	}

	/**
	 * A gray texture of the coast: each texel is the kernel-weighted share of land (height above
	 * waterLevel) around it, mapped from 0..1 to minValue..maxValue.
	 */
	public Texture createCoastTexture(float[][] heights, float waterLevel, KernelFunction kernel, TextureProperties properties, float minValue, float maxValue) {
		int h = heights.length, w = heights[0].length, r = kernel.mRadius;
		TextureData data = new TextureData(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				float land = 0, sum = 0;
				for (int dy = -r; dy <= r; dy++)
					for (int dx = -r; dx <= r; dx++) {
						if (y + dy < 0 || y + dy >= h || x + dx < 0 || x + dx >= w)
							continue;
						float weight = kernel.mWeights[dy + r][dx + r];
						sum += weight;
						land += heights[y + dy][x + dx] > waterLevel ? weight : 0;
					}
				int v = Math.round((minValue + (maxValue - minValue) * land / sum) * 255);
				data.mPixels[y * w + x] = 0xff000000 | v << 16 | v << 8 | v;
			}
		return mGraphics.mTranslator.createTexture(data, properties);
	}
}
