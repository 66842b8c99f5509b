// Stand-in for the yang engine (served by no registry): what the renderer draws. It receives the
// graphics when it is attached and the size when the surface changes; each frame runs step, then
// draw.
package yang.graphics.defaults;

import yang.graphics.translator.AbstractGFXLoader;
import yang.graphics.translator.GraphicsTranslator;
import yang.util.StringsXML;

public abstract class DefaultSurface {
	public GraphicsTranslator mGraphics;
	public Default2DGraphics mGraphics2D;
	public Default3DGraphics mGraphics3D;
	public AbstractGFXLoader mGFXLoader;
	public StringsXML mStrings;

	public void setGraphics(GraphicsTranslator graphics, StringsXML strings) {
		mGraphics = graphics;
		mGraphics2D = new Default2DGraphics(graphics);
		mGraphics3D = new Default3DGraphics(graphics);
		mStrings = strings;
	}

	public void surfaceSizeChanged(int width, int height) {
	}

	public void restartGraphics() {
	}

	public abstract void step(float deltaTime);

	public abstract void draw();
}
