// Stand-in for the yang engine (served by no registry): a pointer event in screen coordinates,
// x from -ratio to ratio and y from -1 (bottom) to 1 (top).
package yang.events.eventtypes;

import yang.events.listeners.YangEventListener;

public class YangPointerEvent extends YangEvent {
	public static final int ACTION_POINTERDOWN = 0;
	public static final int ACTION_POINTERMOVE = 1;
	public static final int ACTION_POINTERDRAG = 2;
	public static final int ACTION_POINTERUP = 3;

	public int mAction;
	public float mX;
	public float mY;

	public YangPointerEvent(int action, float x, float y) {
		mAction = action;
		mX = x;
		mY = y;
	}

	@Override
	protected void dispatch(YangEventListener listener) {
		switch (mAction) {
		case ACTION_POINTERDOWN:
			listener.pointerDown(mX, mY, this);
			break;
		case ACTION_POINTERMOVE:
			listener.pointerMoved(mX, mY, this);
			break;
		case ACTION_POINTERDRAG:
			listener.pointerDragged(mX, mY, this);
			break;
		default:
			listener.pointerUp(mX, mY, this);
		}
	}
}
