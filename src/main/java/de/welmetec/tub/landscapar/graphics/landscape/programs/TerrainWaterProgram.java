package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.programs.Basic3DProgram;
import yang.graphics.translator.AbstractGFXLoader;

/**
 * Shader for the water surface. The environment map is at COLOR_TEXTURE_LEVEL, the lightmap at 1,
 * the water normal map at NORMAL_TEXTURE_LEVEL and the coast texture at HEIGHT_TEXTURE_LEVEL.
 */
public class TerrainWaterProgram extends Basic3DProgram {

	public static int NORMAL_TEXTURE_LEVEL = 2;
	public static int HEIGHT_TEXTURE_LEVEL = 3;

	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("water_vertex");
	}

	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("water_fragment");
	}
}
