// Stand-in for the yang engine (served by no registry): draws the icon of a component.
package yang.util.gui.components.defaultdrawers;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.util.gui.BasicGUI;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.GUIPass;

public class GUIIconDrawer extends GUIPass {
	public FloatColor mIconColor = new FloatColor();
	public FloatColor mIconColorDisabled = new FloatColor();
	public float mIconSize = 0.3f;
	public TextureCoordinatesQuad mIcon;

	public void setIcon(TextureCoordinatesQuad icon, float size) {
		mIcon = icon;
		mIconSize = size;
	}

	@Override
	public void draw(BasicGUI gui, GUIComponent component, float left, float top, float right, float bottom) {
		if (mIcon == null)
			return;
		gui.mGraphics2D.setColor(component.mEnabled ? mIconColor : mIconColorDisabled);
		gui.mGraphics2D.drawRectCentered((left + right) / 2, (top + bottom) / 2, mIconSize);
	}
}
