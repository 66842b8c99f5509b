// Stand-in for the yang engine (served by no registry): a nine-patch; drawing draws nothing.
package yang.graphics.util.ninepatch;

import yang.graphics.defaults.Default2DGraphics;

public class NinePatchGrid {
	public float mBorderSize;
	public NinePatchTexCoords mTexCoords = new NinePatchTexCoords();

	public NinePatchGrid setBorderSize(float size) {
		mBorderSize = size;
		return this;
	}

	public NinePatchGrid setTextureBorder(NinePatchTexCoords texCoords) {
		mTexCoords = texCoords;
		return this;
	}

	public NinePatchGrid cloneWithTextureOffset(float du, float dv) {
		return new NinePatchGrid().setBorderSize(mBorderSize).setTextureBorder(mTexCoords.shifted(du, dv));
	}

	/** Between the corners (x1, y1) and (x2, y2). */
	public void draw(Default2DGraphics graphics, float x1, float y1, float x2, float y2) {
		graphics.drawRect(x1, y1, x2, y2);
	}

	public void drawCentered(Default2DGraphics graphics, float x, float y, float width, float height) {
		draw(graphics, x - width / 2, y - height / 2, x + width / 2, y + height / 2);
	}
}
