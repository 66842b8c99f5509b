/*
 * Swaps in cel-shaded terrain shaders while keeping the layer sampler levels, eye position upload
 * and blend weight vertex data that TerrainProgram sets up.
 */
package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.translator.AbstractGFXLoader;

/**
 * Shader for Cel Shading of the Terrain.
 */
public class TerrainCelProgram extends TerrainProgram{

	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_cel_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("terrain_cel_fragment");
	}

}
