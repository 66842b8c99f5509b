// Stand-in for the yang engine (served by no registry): events waiting for the next frame.
package yang.events;

import java.util.concurrent.ConcurrentLinkedQueue;

import yang.events.eventtypes.YangEvent;
import yang.events.listeners.YangEventListener;

public class YangEventQueue {
	private final ConcurrentLinkedQueue<YangEvent> mEvents = new ConcurrentLinkedQueue<YangEvent>();

	public void putEvent(YangEvent event) {
		mEvents.add(event);
	}

	/** Drains the queue through event.handle(listener). */
	public void handleEvents(YangEventListener listener) {
		YangEvent event;
		while ((event = mEvents.poll()) != null)
			event.handle(listener);
	}
}
