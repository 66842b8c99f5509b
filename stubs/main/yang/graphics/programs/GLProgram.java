// Stand-in for the yang engine (served by no registry): a GL program made from shader sources.
// Nothing is compiled; a uniform is found when its name stands in a source.
package yang.graphics.programs;

import java.util.HashMap;
import java.util.Map;

public class GLProgram {
	public String mVertexShader;
	public String mFragmentShader;
	public Map<Integer, float[]> mUniforms = new HashMap<Integer, float[]>();

	public GLProgram(String vertexShader, String fragmentShader) {
		mVertexShader = vertexShader;
		mFragmentShader = fragmentShader;
	}

	/** A location, or -1 when no source names the uniform. */
	public int getUniformLocation(String name) {
		String all = mVertexShader + "\n" + mFragmentShader;
		return all.matches("(?s).*\\buniform\\s+\\w+\\s+[^;]*\\b" + name + "\\b.*") ? all.indexOf(name) : -1;
	}

	public void setUniformFloat(int location, float value) {
		setUniform4f(location, value, 0, 0, 0);
	}

	public void setUniformInt(int location, int value) {
		setUniform4f(location, value, 0, 0, 0);
	}

	public void setUniform4f(int location, float x, float y, float z, float w) {
		if (location >= 0)
			mUniforms.put(location, new float[] { x, y, z, w });
	}
}
