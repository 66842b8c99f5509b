// Stand-in for the yang engine (served by no registry): receives input events; every handler
// does nothing unless overridden.
package yang.events.listeners;

import yang.events.eventtypes.YangEvent;
import yang.events.eventtypes.YangPointerEvent;

public interface YangEventListener {
	/** Sees every event first; returning true consumes it. */
	default boolean rawEvent(YangEvent event) {
		return false;
	}

	default void pointerDown(float x, float y, YangPointerEvent event) {
	}

	default void pointerMoved(float x, float y, YangPointerEvent event) {
	}

	default void pointerDragged(float x, float y, YangPointerEvent event) {
	}

	default void pointerUp(float x, float y, YangPointerEvent event) {
	}

	default void keyDown(int code) {
	}

	default void keyUp(int code) {
	}

	default void zoom(float value) {
	}
}
