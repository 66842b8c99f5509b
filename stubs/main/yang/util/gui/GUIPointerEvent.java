// Stand-in for the yang engine (served by no registry): a pointer event in GUI coordinates.
package yang.util.gui;

public class GUIPointerEvent {
	public float mX, mY;

	public GUIPointerEvent(float x, float y) {
		mX = x;
		mY = y;
	}
}
