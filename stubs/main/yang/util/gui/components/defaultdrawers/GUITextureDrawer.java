// Stand-in for the yang engine (served by no registry): draws a texture region of a given size
// centred on the component; without texture coordinates it draws nothing.
package yang.util.gui.components.defaultdrawers;

import yang.graphics.model.FloatColor;
import yang.graphics.textures.TextureCoordinatesQuad;
import yang.util.gui.BasicGUI;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.GUIPass;

public class GUITextureDrawer extends GUIPass {
	public FloatColor mColor = new FloatColor();
	public float mWidth, mHeight;
	public TextureCoordinatesQuad mTexCoords;

	@Override
	public void draw(BasicGUI gui, GUIComponent component, float left, float top, float right, float bottom) {
		if (mTexCoords == null)
			return;
		gui.mGraphics2D.setColor(mColor);
		gui.mGraphics2D.drawRectCentered((left + right) / 2, (top + bottom) / 2, mWidth, mHeight);
	}
}
