/*
 * Adds an environment sampler and a back light intensity uniform to the specular lightmap program.
 * The two handles are looked up after the parent's in initHandles. activate then points the
 * sampler at its level each time.
 */
package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.defaults.programs.SpecularLightmapProgram;
import yang.graphics.translator.AbstractGFXLoader;

/**
 * Shader for an icy terrain with specular lighting. It samples an environment map bound
 * to the environment texture level.
 */
public class TerrainIceProgram extends SpecularLightmapProgram{
	
	/**
	 * Texture unit the environment map must be bound to, because the sampler uniform is given this
	 * value on every activate.
	 */
	public static final int ENVIRONMENT_TEXTURE_LEVEL=2;
	
	public int mEnvironmentSamplerHandle;
	
	public int mBackLightHandle;

	@Override
	public void initHandles() {
		super.initHandles();
		mEnvironmentSamplerHandle=mProgram.getUniformLocation("environmentSampler");
		mBackLightHandle=mProgram.getUniformLocation("backLightIntensity");
	}
	
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_ice_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_ice_fragment");
	}
	
	@Override
	public void activate() {
		super.activate();
		
		mProgram.setUniformInt(mEnvironmentSamplerHandle, ENVIRONMENT_TEXTURE_LEVEL );
	}
	
	/**
	 * Needs initHandles to have run first, since until then the handle field holds its default 0.
	 */
	public void setBackLight(float backLightIntensity) {
		mProgram.setUniformFloat(mBackLightHandle, backLightIntensity);
	}
	
}
