// Stand-in for the yang engine (served by no registry): named text colors.
package yang.graphics.font;

import java.util.HashMap;
import java.util.Map;

import yang.graphics.model.FloatColor;

public class StringStyle {
	public Map<String, FloatColor> mColors = new HashMap<String, FloatColor>();

	public void addColor(String name, FloatColor color) {
		mColors.put(name, color);
	}
}
