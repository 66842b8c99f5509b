// Stand-in for the yang engine (served by no registry): loads images from assets/textures, fonts
// from assets/fonts and names shaders (no shader is compiled, so a shader is just its name).
package yang.graphics.translator;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

import java.io.IOException;
import java.io.InputStream;

import yang.graphics.font.YangFont;
import yang.graphics.textures.TextureData;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.enums.TextureFilter;

/**
 * Images are decoded from PNG assets with Android's BitmapFactory, their ARGB pixels are copied
 * into TextureData for the translator, and a failed asset read is rethrown as a RuntimeException.
 */
public class AbstractGFXLoader {
	private final AssetManager mAssets;
	private final GraphicsTranslator mTranslator;

	public AbstractGFXLoader(GraphicsTranslator translator, AssetManager assets) {
		mTranslator = translator;
		mAssets = assets;
	}

	public Texture getImage(String name) {
		return getImage(name, new TextureProperties());
	}

	public Texture getImage(String name, TextureFilter filter) {
		return getImage(name, new TextureProperties(filter));
	}

	/** Reads assets/textures/NAME.png. */
	public Texture getImage(String name, TextureProperties properties) {
		try (InputStream in = mAssets.open("textures/" + name + ".png")) {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			TextureData data = new TextureData(bitmap.getWidth(), bitmap.getHeight());
			bitmap.getPixels(data.mPixels, 0, data.mWidth, 0, 0, data.mWidth, data.mHeight);
			return mTranslator.createTexture(data, properties);
		} catch (IOException e) {
			throw new RuntimeException("Missing image " + name, e);
		}
	}

	public String getShader(String name) {
		return name;
	}

	/** Reads assets/fonts/NAME.ttf. */
	public YangFont loadFont(String name) {
		Typeface typeface = Typeface.createFromAsset(mAssets, "fonts/" + name + ".ttf");
		return new YangFont(typeface, mTranslator.createTexture(new TextureData(256, 256), new TextureProperties()));
	}
}
