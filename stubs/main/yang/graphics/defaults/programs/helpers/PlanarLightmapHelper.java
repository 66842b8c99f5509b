// Stand-in for the yang engine (served by no registry): renders the light on the ground plane
// into a lightmap texture. Nothing is rendered; the target is kept.
package yang.graphics.defaults.programs.helpers;

import yang.graphics.defaults.programs.LightmapCreatorProgram;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.TextureRenderTarget;
import yang.graphics.translator.GraphicsTranslator;

public class PlanarLightmapHelper {
	public TextureRenderTarget mLightMap;
	public LightmapCreatorProgram mLightmapCreatorProgram;
	public ShadowHelper mShadowHelper;
	public GraphicsTranslator mTranslator;
	public int mMipMapCount;

	public void init(ShadowHelper shadowHelper, int resolution, float scaleX, float scaleY, boolean staticWorld) {
		mShadowHelper = shadowHelper;
		mTranslator = shadowHelper.mGraphics3D.mTranslator;
		mLightMap = mTranslator.createRenderTarget(resolution, resolution, new TextureProperties());
		mLightmapCreatorProgram = new LightmapCreatorProgram();
		mLightmapCreatorProgram.init(mTranslator);
	}

	public void beginRender() {
		mTranslator.setTextureRenderTarget(mLightMap);
		mShadowHelper.mGraphics3D.setShaderProgram(mLightmapCreatorProgram);
	}

	public void finishRender() {
		mTranslator.leaveTextureRenderTarget();
	}

	public void generateMipMaps() {
		mMipMapCount++;
	}
}
