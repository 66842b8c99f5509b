// Stand-in for the yang engine (served by no registry): draws the caption centred on the
// component, which records its text.
package yang.util.gui.components.defaultdrawers;

import yang.graphics.model.FloatColor;
import yang.util.gui.BasicGUI;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.GUIPass;

public class GUICaptionDrawer extends GUIPass {
	public FloatColor mFontColor = FloatColor.WHITE;
	public FloatColor mDisabledFontColor = new FloatColor(0.5f);
	public float mFontSize = 0.1f;

	@Override
	public void draw(BasicGUI gui, GUIComponent component, float left, float top, float right, float bottom) {
		if (component.mCaption == null)
			return;
		gui.mGraphics2D.setColor(component.mEnabled ? mFontColor : mDisabledFontColor);
		component.mCaption.draw((left + right) / 2, (top + bottom) / 2, mFontSize);
	}
}
