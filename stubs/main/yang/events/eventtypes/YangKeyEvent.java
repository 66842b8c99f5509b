// Stand-in for the yang engine (served by no registry): a key event; 313 is the back key.
package yang.events.eventtypes;

import yang.events.listeners.YangEventListener;

public class YangKeyEvent extends YangEvent {
	public static final int KEY_BACK = 313;

	public boolean mDown;
	public int mKey;

	public YangKeyEvent(boolean down, int key) {
		mDown = down;
		mKey = key;
	}

	@Override
	protected void dispatch(YangEventListener listener) {
		if (mDown)
			listener.keyDown(mKey);
		else
			listener.keyUp(mKey);
	}
}
