/*
 * Lighting variant of the terrain shader that wires three extra layer samplers on top of
 * LightProgram. initHandles looks up the sampler uniforms after the parent's handles. activate
 * assigns each sampler its texture level, so the layer textures must be bound to those same
 * levels.
 */
package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.defaults.programs.LightProgram;
import yang.graphics.translator.AbstractGFXLoader;

/*
 * Alternative lighting shader for the terrain with ground, high and top texture layers.
 */
public class TerrainLightProgram extends LightProgram{
	public int fsGroundTexSamplerHandle;
	/**
	 * The level fields are static and not final, so changing one affects every instance the next
	 * time it is activated. These values differ from TerrainProgram's own separate level fields.
	 */
	public static int GROUND_TEXTURE_LEVEL=1;
	public int fsHighTexSamplerHandle;
	public static int HIGH_TEXTURE_LEVEL=2;
	public static int MIDDLE_TEXTURE_LEVEL=0;
	public int fsTopTexSamplerHandle;
	public static int TOP_TEXTURE_LEVEL=3;
	
	@Override
	public void initHandles() {
		super.initHandles();
		fsGroundTexSamplerHandle =mProgram.getUniformLocation("groundLayerSampler");
		fsHighTexSamplerHandle = mProgram.getUniformLocation("highLayerSampler");
		fsTopTexSamplerHandle=mProgram.getUniformLocation("topLayerSampler");
	}
	
	@Override
	public void activate() {
		// Tells each layer sampler the texture level its layer is bound to.
		super.activate();
		mProgram.setUniformInt(fsGroundTexSamplerHandle, GROUND_TEXTURE_LEVEL);
		mProgram.setUniformInt(fsHighTexSamplerHandle, HIGH_TEXTURE_LEVEL);
		mProgram.setUniformInt(fsTopTexSamplerHandle, TOP_TEXTURE_LEVEL);
	}
	
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_light_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_light_fragment");
	}
	
}
