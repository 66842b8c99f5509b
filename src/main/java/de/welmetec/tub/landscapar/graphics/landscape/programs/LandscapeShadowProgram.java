package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.defaults.programs.ShadowProgram;
import yang.graphics.translator.AbstractGFXLoader;

/*
 * Shadow shader for the objects in the AR landscape. It needs more uniforms than the other shadow shaders
 * (back light intensity and eye position).
 */
public class LandscapeShadowProgram extends ShadowProgram{
	
	/**
	 * Names passed to getUniformLocation must match the uniform names in the shadow shader source,
	 * or the lookup finds nothing to set.
	 */
	public int mBackLightHandle;
	public int mEyePositionHandle;

	
	@Override
	public void initHandles() {
		// The base handles are looked up first, then the two extra uniforms this shader adds.
		super.initHandles();
		mBackLightHandle=mProgram.getUniformLocation("backLightIntensity");
		mEyePositionHandle=mProgram.getUniformLocation("eyePosition");
	}
	
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("shadow_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("shadow_fragment");
	}
	
	/**
	 * Writes the backLightIntensity uniform through the handle found in initHandles.
	 */
	public void setBackLight(float backLightIntensity) {
		mProgram.setUniformFloat(mBackLightHandle, backLightIntensity);
	}
	
}
