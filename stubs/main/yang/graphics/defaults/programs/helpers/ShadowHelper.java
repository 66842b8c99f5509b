// Stand-in for the yang engine (served by no registry): renders a depth map from a light. Nothing
// is rendered; the light and the depth target are kept.
package yang.graphics.defaults.programs.helpers;

import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.programs.Basic3DProgram;
import yang.graphics.textures.TextureProperties;
import yang.graphics.textures.TextureRenderTarget;
import yang.graphics.translator.Texture;

public class ShadowHelper {
	public Default3DGraphics mGraphics3D;
	public TextureRenderTarget mDepthMap;
	public float mMinLight = 0.5f;
	public float mAddLight = 0.5f;
	/** Light position, then its target. */
	public float[] mLight = new float[6];

	public void init(Default3DGraphics graphics, int resolution) {
		mGraphics3D = graphics;
		mDepthMap = graphics.mTranslator.createRenderTarget(resolution, resolution, new TextureProperties());
	}

	public void setLightSource(float x, float y, float z, float targetX, float targetY, float targetZ, boolean orthogonal) {
		mLight = new float[] { x, y, z, targetX, targetY, targetZ };
		mGraphics3D.setCameraLookAt(x, y, z, targetX, targetY, targetZ);
	}

	public void beginDepthRendering() {
		mGraphics3D.mTranslator.setTextureRenderTarget(mDepthMap);
	}

	public void endDepthRendering() {
		mGraphics3D.mTranslator.leaveTextureRenderTarget();
	}

	public Texture getDepthMap() {
		return mDepthMap.mTargetTexture;
	}

	/** Gives the program the depth map at level 1 and the light range. */
	public void setShadowShaderProperties(Basic3DProgram program) {
		mGraphics3D.mTranslator.bindTexture(getDepthMap(), 1);
		program.mProgram.setUniform4f(program.mProgram.getUniformLocation("lightProperties"), mMinLight, mMinLight + mAddLight, 0, 1);
	}

	public void setLightShaderProperties(Basic3DProgram program) {
		program.mProgram.setUniform4f(program.mProgram.getUniformLocation("lightDir"), mLight[0] - mLight[3], mLight[1] - mLight[4], mLight[2] - mLight[5], 0);
	}
}
