// Stand-in for the yang engine (served by no registry): a texture that can be drawn into.
package yang.graphics.textures;

import yang.graphics.translator.Texture;

public class TextureRenderTarget {
	public Texture mTargetTexture;

	public TextureRenderTarget(Texture targetTexture) {
		mTargetTexture = targetTexture;
	}
}
