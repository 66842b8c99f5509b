// Stand-in for the yang engine (served by no registry): the GL translator. It draws nothing; it
// keeps the screen size and the bound textures, builds registered programs and makes textures.
package yang.graphics.translator;

import android.content.res.AssetManager;

import java.nio.ByteBuffer;

import yang.graphics.model.FloatColor;
import yang.graphics.programs.Basic3DProgram;
import yang.graphics.textures.TextureData;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.TextureRenderTarget;
import yang.math.objects.matrix.YangMatrix;

public class GraphicsTranslator {
	public AbstractGFXLoader mGFXLoader;
	public int mScreenWidth;
	public int mScreenHeight;
	/** Half the screen width, in units where the height spans -1 to 1. */
	public float mRatioX = 1;
	public float mRatioY = 1;
	public float mTimer;
	public float mShaderTimer;
	public Texture mBlackTexture;
	public Texture[] mBoundTextures = new Texture[8];

	public GraphicsTranslator(AssetManager assets) {
		mGFXLoader = new AbstractGFXLoader(this, assets);
		mBlackTexture = createSingleColorTexture(new FloatColor(0));
	}

	public void setScreenSize(int width, int height) {
		mScreenWidth = width;
		mScreenHeight = height;
		mRatioX = (float) width / height;
	}

	public void step(float deltaTime) {
		mTimer += deltaTime;
		mShaderTimer += deltaTime;
	}

	public void addProgram(Basic3DProgram program) {
		program.init(this);
	}

	public void bindTexture(Texture texture) {
		bindTexture(texture, 0);
	}

	public void bindTexture(Texture texture, int level) {
		mBoundTextures[level] = texture;
	}

	public void clear(float r, float g, float b) {
	}

	public void clear(float r, float g, float b, int mask) {
	}

	public void clear(float r, float g, float b, float a, int mask) {
	}

	public Texture createTexture(TextureData data, TextureProperties properties) {
		return new Texture(data, properties);
	}

	public Texture createSingleColorTexture(FloatColor color) {
		TextureData data = new TextureData(1, 1);
		data.mPixels[0] = color.toARGB();
		return createTexture(data, new TextureProperties());
	}

	public TextureRenderTarget createRenderTarget(int width, int height, TextureProperties properties) {
		return new TextureRenderTarget(createTexture(new TextureData(width, height), properties));
	}

	public void setTextureRenderTarget(TextureRenderTarget target) {
	}

	public void leaveTextureRenderTarget() {
	}

	public YangMatrix createTransformationMatrix() {
		return new YangMatrix();
	}

	public void flush() {
	}

	public void switchCulling(boolean enabled) {
	}

	public void switchZBuffer(boolean enabled) {
	}

	/** The screen as RGBA bytes, bottom row first; nothing is drawn, so it is black. */
	public ByteBuffer makeScreenshot() {
		return ByteBuffer.allocateDirect(mScreenWidth * mScreenHeight * 4);
	}
}
