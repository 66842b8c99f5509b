// Stand-in for the yang engine (served by no registry): a texture with its size and pixels.
package yang.graphics.translator;

import yang.graphics.textures.TextureData;
import yang.graphics.textures.TextureProperties;

public class Texture {
	public int mWidth;
	public int mHeight;
	/** ARGB, row by row from the top. */
	public int[] mPixels;
	public boolean mFreed = false;

	public Texture(TextureData data, TextureProperties properties) {
		mWidth = data.mWidth;
		mHeight = data.mHeight;
		mPixels = data.mPixels;
	}

	public void free() {
		mPixels = null;
		mFreed = true;
	}
}
