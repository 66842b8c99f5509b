// Stand-in for the yang engine (served by no registry): a GUI of components. Layout is in GUI
// coordinates (SCREEN mode: x from 0 at the left edge to the screen width 2 * ratio, y from 0 at
// the top to 2); events come in screen coordinates (x from -ratio to ratio, y from -1 at the
// bottom to 1). A pointer up on a visible, enabled component that was pressed clicks it.
package yang.util.gui;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;
import yang.graphics.defaults.Default2DGraphics;
import yang.graphics.translator.GraphicsTranslator;
import yang.graphics.translator.Texture;
import yang.util.gui.components.GUIComponent;
import yang.util.gui.components.GUIContainer;
import yang.util.gui.interfaces.GUIActionListener;

public class BasicGUI {
	public Default2DGraphics mGraphics2D;
	public GraphicsTranslator mGraphics;
	public Texture[] mPassTextures;
	public GUIActionListener mActionListener;
	public GUIContainer mRoot = new GUIContainer();
	public GUIComponent mPressedComponent;
	private float mRatio;

	public BasicGUI(Default2DGraphics graphics, GUICoordinatesMode coordinatesMode, boolean autoRefresh, int passCount) {
		mGraphics2D = graphics;
		mGraphics = graphics.mTranslator;
		mPassTextures = new Texture[passCount];
		mRoot.mGUI = this;
		refreshCoordinateSystem();
	}

	public void refreshCoordinateSystem() {
		mRatio = mGraphics.mRatioX;
		mRoot.setPosAndExtents(0, 0, getGUIRight(), getGUIHeight());
	}

	public float getGUIRight() {
		return 2 * mRatio;
	}

	public float getGUIHeight() {
		return 2;
	}

	public float getGUIBottom() {
		return getGUIHeight();
	}

	public float toScreenX(float guiX) {
		return guiX - mRatio;
	}

	public float toScreenY(float guiY) {
		return 1 - guiY;
	}

	public <T extends GUIComponent> T addComponent(Class<T> componentClass) {
		return mRoot.addComponent(componentClass);
	}

	public void setDefaultActionListener(GUIActionListener listener) {
		mActionListener = listener;
	}

	public void setPassTexture(int pass, Texture texture) {
		mPassTextures[pass] = texture;
	}

	public void step(float deltaTime) {
	}

	public void draw() {
		for (GUIComponent component : mRoot.mComponents)
			component.draw();
	}

	/** Presses on pointer down and clicks on pointer up; returns the component under the pointer. */
	public GUIComponent handleEvent(YangEvent event) {
		if (!(event instanceof YangPointerEvent))
			return null;
		YangPointerEvent pointer = (YangPointerEvent) event;
		float x = pointer.mX + mRatio, y = 1 - pointer.mY;
		GUIComponent hit = mRoot.getComponentAt(x, y);
		if (hit == mRoot)
			hit = null;
		if (pointer.mAction == YangPointerEvent.ACTION_POINTERDOWN) {
			setPressed(hit);
		} else if (pointer.mAction == YangPointerEvent.ACTION_POINTERUP) {
			GUIComponent pressed = mPressedComponent;
			setPressed(null);
			if (hit != null && hit == pressed && hit.mEnabled && hit.isShown())
				hit.guiClick(new GUIPointerEvent(x, y));
		}
		return hit;
	}

	private void setPressed(GUIComponent component) {
		if (mPressedComponent != null)
			mPressedComponent.mPressed = false;
		mPressedComponent = component;
		if (component != null)
			component.mPressed = true;
	}
}
