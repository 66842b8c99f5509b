// Stand-in for the yang engine (served by no registry): 2D drawing. Nothing is drawn; strings drawn
// with drawStringLegacy are recorded as drawn texts.
package yang.graphics.defaults;

import yang.graphics.font.DrawableString;
import yang.graphics.model.FloatColor;
import yang.graphics.translator.GraphicsTranslator;

/**
 * Reads the translator only for mRatioX: the screen spans minus to plus that ratio in x and -1 to
 * 1 in y, while color and other drawing calls do nothing.
 */
public class Default2DGraphics {
	public GraphicsTranslator mTranslator;

	public Default2DGraphics(GraphicsTranslator translator) {
		mTranslator = translator;
	}

	public void activate() {
	}

	public void setDefaultProgram() {
	}

	public void switchGameCoordinates(boolean enabled) {
	}

	public void setCamera(float x, float y, float zoom) {
	}

	public float getScreenLeft() {
		return -mTranslator.mRatioX;
	}

	public float getScreenRight() {
		return mTranslator.mRatioX;
	}

	public float getScreenTop() {
		return 1;
	}

	public float getScreenBottom() {
		return -1;
	}

	public void setColor(float r, float g, float b, float a) {
	}

	public void setColor(float r, float g, float b) {
		setColor(r, g, b, 1);
	}

	public void setColor(float brightness) {
		setColor(brightness, brightness, brightness, 1);
	}

	public void setColor(FloatColor color) {
	}

	public void setWhite() {
		setColor(1);
	}

	public void setColorFactor(float factor) {
		setColorFactor(factor, factor, factor);
	}

	public void setColorFactor(float r, float g, float b) {
	}

	public void drawLine(float x1, float y1, float x2, float y2, float width) {
	}

	public void drawRect(float x1, float y1, float x2, float y2) {
	}

	public void drawRectCentered(float x, float y, float size) {
		drawRectCentered(x, y, size, size);
	}

	public void drawRectCentered(float x, float y, float width, float height) {
		drawRect(x - width / 2, y - height / 2, x + width / 2, y + height / 2);
	}

	public void drawStringLegacy(float x, float y, float size, float anchorX, float anchorY, float rotation, String text) {
		DrawableString.DRAWN_TEXTS.add(text);
	}
}
