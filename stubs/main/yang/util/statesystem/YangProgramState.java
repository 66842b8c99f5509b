// Stand-in for the yang engine (served by no registry): a state of the state system. The system
// sets its fields, then calls postInit, initGraphics and surfaceSizeChanged once.
package yang.util.statesystem;

import yang.events.listeners.YangEventListener;
import yang.graphics.defaults.Default2DGraphics;
import yang.graphics.defaults.Default3DGraphics;
import yang.graphics.translator.AbstractGFXLoader;
import yang.graphics.translator.GraphicsTranslator;
import yang.util.StringsXML;

public abstract class YangProgramState<T extends YangProgramStateSystem> implements YangEventListener {
	public T mStateSystem;
	public GraphicsTranslator mGraphics;
	public Default2DGraphics mGraphics2D;
	public Default3DGraphics mGraphics3D;
	public AbstractGFXLoader mGFXLoader;
	public StringsXML mStrings;
	public float mStateTimer;
	public boolean mInitialized;

	public void postInit() {
	}

	protected void initGraphics() {
	}

	public void surfaceSizeChanged(int width, int height) {
	}

	public void restartGraphics() {
	}

	public void step(float deltaTime) {
	}

	public void draw() {
	}

	public void stop() {
	}
}
