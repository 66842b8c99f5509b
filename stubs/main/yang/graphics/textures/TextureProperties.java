// Stand-in for the yang engine (served by no registry): how a texture is sampled.
package yang.graphics.textures;

import yang.graphics.textures.enums.TextureFilter;
import yang.graphics.textures.enums.TextureWrap;

public class TextureProperties {
	public TextureWrap mWrap = TextureWrap.REPEAT;
	public TextureFilter mFilter = TextureFilter.LINEAR;

	public TextureProperties() {
	}

	public TextureProperties(TextureFilter filter) {
		mFilter = filter;
	}

	public TextureProperties(TextureWrap wrap, TextureFilter filter) {
		mWrap = wrap;
		mFilter = filter;
	}
}
