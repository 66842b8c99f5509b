package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.translator.AbstractGFXLoader;

/**
 * Shader for the Cel shader of water. It also uses the same vertex shader as the water surface.
 */
public class TerrainWaterCelProgram extends TerrainWaterProgram{

	/**
	 * Only the fragment shader is cel-specific; the vertex shader is the plain water one.
	 */
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("water_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("water_cel_fragment");
	}

}
