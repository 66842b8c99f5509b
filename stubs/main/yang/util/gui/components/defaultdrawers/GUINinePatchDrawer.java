// Stand-in for the yang engine (served by no registry): draws a nine-patch background, another
// one while pressed or disabled.
package yang.util.gui.components.defaultdrawers;

import yang.graphics.model.FloatColor;
import yang.graphics.util.ninepatch.NinePatchGrid;
import yang.util.gui.BasicGUI;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.GUIPass;

public class GUINinePatchDrawer extends GUIPass {
	public FloatColor mDefaultColor = new FloatColor();
	public NinePatchGrid mNinePatch;
	public NinePatchGrid mNinePatchPressed;
	public NinePatchGrid mNinePatchDisabled;

	public void setNinePatch(NinePatchGrid ninePatch) {
		mNinePatch = ninePatch;
	}

	public void setNinePatchPressed(NinePatchGrid ninePatch) {
		mNinePatchPressed = ninePatch;
	}

	public void setNinePatchDisabled(NinePatchGrid ninePatch) {
		mNinePatchDisabled = ninePatch;
	}

	@Override
	public void draw(BasicGUI gui, GUIComponent component, float left, float top, float right, float bottom) {
		gui.mGraphics2D.setColor(mDefaultColor);
		NinePatchGrid grid = !component.mEnabled ? mNinePatchDisabled : component.mPressed ? mNinePatchPressed : mNinePatch;
		grid.draw(gui.mGraphics2D, left, bottom, right, top);
	}
}
