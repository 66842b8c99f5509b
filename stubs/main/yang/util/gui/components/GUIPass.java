// Stand-in for the yang engine (served by no registry): one drawing pass of a component.
package yang.util.gui.components;

import yang.util.gui.BasicGUI;

public abstract class GUIPass {
	/** Draws the component, whose screen rectangle runs from (left, top) to (right, bottom). */
	public abstract void draw(BasicGUI gui, GUIComponent component, float left, float top, float right, float bottom);
}
