/*
 * Carries sync requests through the event queue under a private source. scheduleSync queues one
 * shared request event unless one is already waiting. When the event arrives, onEvent runs
 * Syncer.sync and, if that returns false, queues the same event again after one second. start and
 * stop attach and detach the listener on that source, and must be called for requests to be
 * handled.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.events.Event;
import com.ixlanex.sync.v3.events.EventListener;
import com.ixlanex.sync.v3.events.Events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncerEventListener implements EventListener {

	// /////////////////////////////////////////////////////////////////////////
	// Constants
	// /////////////////////////////////////////////////////////////////////////

	private static final Logger LOGGER = LoggerFactory.getLogger(SyncerEventListener.class);

	/** Delay before retrying a sync that could not run. */
	private static final long RETRY_PERIOD_MILLIS = 1000;

	// /////////////////////////////////////////////////////////////////////////
	// Fields
	// /////////////////////////////////////////////////////////////////////////

	private final Syncer syncer;

	private final Events events;

	private final String source;

	/**
	 * One event instance is reused for every request, which lets the queue skip duplicates and
	 * lets onEvent recognise it by identity.
	 */
	private final Event syncEvent;

	// /////////////////////////////////////////////////////////////////////////
	// Constructors
	// /////////////////////////////////////////////////////////////////////////

	public SyncerEventListener(Syncer syncer, Events events) {
		this.syncer = syncer;
		this.events = events;
		// A source of its own, so this listener only receives its own requests.
		source = events.newSource();
		syncEvent = new SyncerSyncRequestEvent(source);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Public methods
	// /////////////////////////////////////////////////////////////////////////

	public void start() {
		events.addListener(source, this);
	}

	public void stop() {
		events.removeListener(source, this);
	}

	public void scheduleSync() {
		events.emitIfNotQueued(syncEvent);
	}

	// /////////////////////////////////////////////////////////////////////////
	// EventListener methods
	// /////////////////////////////////////////////////////////////////////////

	@Override
	public void onEvent(Event event) {
		// Compared by identity, not equality.
		if (event == syncEvent) {
			LOGGER.trace("onEvent " + event);
			if (!syncer.sync()) {
				// Re-emits the same request, so a busy, dirty or failed sync is retried every
				// second until it succeeds.
				events.emitAfterMillis(event, RETRY_PERIOD_MILLIS);
			}
		} else {
			// Any other event reaching this private source is treated as a wiring error.
			throw new IllegalStateException();
		}
	}
}
