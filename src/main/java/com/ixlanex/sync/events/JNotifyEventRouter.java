/*
 * Dispatches each event to the syncer registered for its watch id, which it looks up through the
 * processor. Events with no matching syncer are logged and dropped.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.manager.Syncer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic router - a single JNotifyEvent is simply passed to the matching
 * syncer.
 */
public class JNotifyEventRouter implements EventHandler
{
	private static final Logger LOGGER = LoggerFactory.getLogger(JNotifyEventRouter.class);
	private final ClientEventProcessor processor;

	public JNotifyEventRouter(ClientEventProcessor processor)
	{
		this.processor = processor;
	}

	@Override
	public void handle(AbstractSyncEvent event)
	{
		LOGGER.debug("handle " + event);
		// Any event that is not a JNotifyEvent fails here with a ClassCastException.
		JNotifyEvent jnEvent = (JNotifyEvent) event;
		int watchId = jnEvent.getWatchId();
		Syncer syncer = processor.getSyncer(watchId);
		if (syncer == null)
		{
			LOGGER.error("syncer not found for watchId " + watchId);
			return;
		}
		syncer.syncLocalResource(jnEvent);
	}
}
