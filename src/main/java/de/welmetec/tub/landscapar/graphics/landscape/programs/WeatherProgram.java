/*
 * Loads the weather shader pair and otherwise uses Basic3DProgram unchanged, with no extra
 * uniforms or activation steps of its own.
 */
package de.welmetec.tub.landscapar.graphics.landscape.programs;

import yang.graphics.programs.Basic3DProgram;
import yang.graphics.translator.AbstractGFXLoader;

/*
 * Shader for the visualization of weather data.
 */
public class WeatherProgram extends Basic3DProgram{
	
	@Override
	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("weather_vertex");
	}
	
	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("weather_fragment");
	}

}
