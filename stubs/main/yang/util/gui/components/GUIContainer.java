// Stand-in for the yang engine (served by no registry): a component holding components.
package yang.util.gui.components;

import java.util.ArrayList;
import java.util.List;

import yang.util.gui.BasicGUI;

public class GUIContainer extends GUIComponent {
	public List<GUIComponent> mComponents = new ArrayList<GUIComponent>();

	public <T extends GUIComponent> T addComponent(Class<T> componentClass) {
		try {
			return addComponent(componentClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public <T extends GUIComponent> T addComponent(T component) {
		component.mParent = this;
		setGUI(component, mGUI);
		mComponents.add(component);
		return component;
	}

	protected static void setGUI(GUIComponent component, BasicGUI gui) {
		component.mGUI = gui;
		if (component instanceof GUIContainer)
			for (GUIComponent child : ((GUIContainer) component).mComponents)
				setGUI(child, gui);
	}

	/** The topmost child under the point, else this when the point is inside. */
	@Override
	public GUIComponent getComponentAt(float x, float y) {
		if (super.getComponentAt(x, y) == null)
			return null;
		for (int i = mComponents.size() - 1; i >= 0; i--) {
			GUIComponent hit = mComponents.get(i).getComponentAt(x, y);
			if (hit != null)
				return hit;
		}
		return this;
	}

	@Override
	public void draw() {
		super.draw();
		if (mVisible)
			for (GUIComponent component : mComponents)
				component.draw();
	}
}
