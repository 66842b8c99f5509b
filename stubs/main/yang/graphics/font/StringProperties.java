// Stand-in for the yang engine (served by no registry): the font and style of strings.
package yang.graphics.font;

import yang.graphics.defaults.Default2DGraphics;

public class StringProperties implements Cloneable {
	public YangFont mFont;
	public StringStyle mStyle = new StringStyle();
	public float mAdditionalSpacing;

	public StringProperties(Default2DGraphics graphics, YangFont font) {
		mFont = font;
	}

	@Override
	public StringProperties clone() {
		try {
			return (StringProperties) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
