// Stand-in for the yang engine (served by no registry): a panel with a background.
package yang.util.gui.components.defaults;

import yang.util.gui.components.GUIContainer;

public class GUIColoredPanel extends GUIContainer {
}
