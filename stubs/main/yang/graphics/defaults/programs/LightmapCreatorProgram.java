// Stand-in for the yang engine (served by no registry): the program that renders a lightmap; its
// fragment shader is the static FRAGMENT_SHADER read when the program is built.
package yang.graphics.defaults.programs;

import yang.graphics.translator.AbstractGFXLoader;

public class LightmapCreatorProgram extends ShadowProgram {
	public static String FRAGMENT_SHADER = "";

	@Override
	protected String getFragmentShader(AbstractGFXLoader loader) {
		return FRAGMENT_SHADER;
	}
}
