// Stand-in for the yang engine (served by no registry): a button with an icon and a caption.
package yang.util.gui.components.defaultbuttons;

import yang.util.gui.components.GUIComponent;

public class DefaultIconButton extends GUIComponent {
}
