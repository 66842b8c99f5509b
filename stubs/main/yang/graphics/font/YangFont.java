// Stand-in for the yang engine (served by no registry): a font and its glyph texture.
package yang.graphics.font;

import android.graphics.Typeface;

import yang.graphics.translator.Texture;

public class YangFont {
	public Typeface mTypeface;
	public Texture mTexture;

	public YangFont(Typeface typeface, Texture texture) {
		mTypeface = typeface;
		mTexture = texture;
	}
}
