// Stand-in for the yang engine (served by no registry): texture pixels from maps.
package yang.graphics.util;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureData;

public class TextureCreator {

	/**
	 * One texel per map cell, colored by the palette entry of its value, wrapped around the
	 * palette (labels may exceed it or be negative); transposed swaps x and y.
	 */
	public static TextureData createTextureFromArray(int[][] map, FloatColor[] palette, boolean transposed) {
		int h = transposed ? map[0].length : map.length;
		int w = transposed ? map.length : map[0].length;
		TextureData data = new TextureData(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				data.mPixels[y * w + x] = palette[Math.floorMod(transposed ? map[x][y] : map[y][x], palette.length)].toARGB();
		return data;
	}

	/** Values from 0 (black) to 1 (white). */
	public static TextureData createGrayScaleTexture(float[][] map) {
		TextureData data = new TextureData(map[0].length, map.length);
		for (int y = 0; y < map.length; y++)
			for (int x = 0; x < map[0].length; x++)
				data.mPixels[y * data.mWidth + x] = new FloatColor(map[y][x]).toARGB();
		return data;
	}
}
