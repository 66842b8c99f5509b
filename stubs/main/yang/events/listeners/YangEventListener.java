// Stand-in for the yang engine (served by no registry): receives input events.
package yang.events.listeners;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;

public interface YangEventListener {
	/** Sees every event first; returning true consumes it. */
	boolean rawEvent(YangEvent event);

	void pointerDown(float x, float y, YangPointerEvent event);

	void pointerMoved(float x, float y, YangPointerEvent event);

	void pointerDragged(float x, float y, YangPointerEvent event);

	void pointerUp(float x, float y, YangPointerEvent event);

	void keyDown(int code);

	void keyUp(int code);

	void zoom(float value);
}
