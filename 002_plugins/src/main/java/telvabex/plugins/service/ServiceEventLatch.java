/*
 * Process-wide singleton that lets a thread wait for an event: call setEventLatch before the event
 * happens, then await the returned one-shot latch, which event() releases while dropping the
 * mapping. Events with no latch set are ignored.
 */
package telvabex.plugins.service;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Lets callers wait on service events through a CountDownLatch.
 */
public class ServiceEventLatch {
	
	private static final ServiceEventLatch INSTANCE = new ServiceEventLatch();
	
	public static ServiceEventLatch get() {
	
		return INSTANCE;
	}
	
	public enum Event {
		
		FINISHED_PROCESSING_JOBS
		, PROCESSED_JOB_FAILED
	};
	 
	private final HashMap<Event, CountDownLatch> eventLatches = new HashMap<Event, CountDownLatch>();

	/**
	 * Calling this again for the same event replaces the earlier latch without releasing it.
	 */
	public synchronized CountDownLatch setEventLatch(Event event) {
		
		CountDownLatch eventLatch = new CountDownLatch(1);
		
		eventLatches.put(event, eventLatch);
		
		return eventLatch;
	}

	public synchronized void event(Event event) {
	
		if (eventLatches.containsKey(event)) {

			CountDownLatch eventLatch = eventLatches.get(event);
		
			eventLatch.countDown();
			
			if (eventLatch.getCount() == 0)
			
				eventLatches.remove(event);
		}
	}
}
