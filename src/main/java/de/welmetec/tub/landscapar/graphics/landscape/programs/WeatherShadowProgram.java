/*
 * Shadow pass for the weather visualization that only changes which vertex and fragment shaders
 * are loaded. Handles and activation come unchanged from ShadowProgram.
 */
package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.defaults.programs.ShadowProgram;
import yang.graphics.translator.AbstractGFXLoader;

/**
 * Shader computing shadows from the weather visualization.
 */
public class WeatherShadowProgram extends ShadowProgram {
	
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("weather_shadow_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("weather_shadow_fragment");
	}

}
