// Stand-in for the yang engine (served by no registry): GUI coordinate systems.
package yang.util.gui;

public enum GUICoordinatesMode {
	/** x from 0 at the left edge to the screen width (2 * ratio), y from 0 at the top to 2. */
	SCREEN
}
