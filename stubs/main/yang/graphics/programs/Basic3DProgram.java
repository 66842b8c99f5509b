// Stand-in for the yang engine (served by no registry): the base of every shader program.
package yang.graphics.programs;

import yang.graphics.translator.AbstractGFXLoader;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.util.Camera3D;

public class Basic3DProgram {
	public static int COLOR_TEXTURE_LEVEL = 0;
	public GLProgram mProgram;
	public GraphicsTranslator mTranslator;

	/** Builds the program from the shader sources and looks up its handles. */
	public void init(GraphicsTranslator translator) {
		mTranslator = translator;
		mProgram = new GLProgram(getVertexShader(translator.mGFXLoader), getFragmentShader(translator.mGFXLoader));
		initHandles();
	}

	public void initHandles() {
	}

	protected String getVertexShader(AbstractGFXLoader loader) {
		return loader.getShader("basic_vertex");
	}

	protected String getFragmentShader(AbstractGFXLoader loader) {
		return loader.getShader("basic_fragment");
	}

	public void activate() {
	}

	public void setCamera(Camera3D camera) {
	}

	public void setTime(float time) {
	}

	/** The vertex attribute that receives supplementary data, or null. */
	public String getSuppDataIdentifier() {
		return null;
	}
}
