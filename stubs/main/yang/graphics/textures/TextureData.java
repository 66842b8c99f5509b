// Stand-in for the yang engine (served by no registry): pixels waiting to become a texture.
package yang.graphics.textures;

public class TextureData {
	public int mWidth;
	public int mHeight;
	/** ARGB, row by row from the top. */
	public int[] mPixels;

	public TextureData(int width, int height) {
		mWidth = width;
		mHeight = height;
		mPixels = new int[width * height];
	}
}
