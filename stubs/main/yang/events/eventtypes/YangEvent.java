// Stand-in for the yang engine (served by no registry): an input event.
package yang.events.eventtypes;

import yang.events.listeners.YangEventListener;

public abstract class YangEvent {
	/** Gives the event to listener.rawEvent and, unless that consumes it, to its handler. */
	public void handle(YangEventListener listener) {
		if (!listener.rawEvent(this))
			dispatch(listener);
	}

	protected abstract void dispatch(YangEventListener listener);
}
