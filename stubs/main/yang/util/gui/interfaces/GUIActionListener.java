// Stand-in for the yang engine (served by no registry): told of clicked components.
package yang.util.gui.interfaces;

import yang.util.gui.components.GUIComponent;

public interface GUIActionListener {
	void onGUIAction(GUIComponent source);
}
