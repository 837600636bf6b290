/*
 * Worker that delivers queued events to the async listeners. Each call of loopInternal first moves
 * due timed events into the queue. Then, under the queue lock, it either takes one event or waits
 * until the next timed event is due. Delivery happens after the lock is released, so listeners can
 * emit or schedule events without contention on it.
 */
package com.ixlanex.sync.v3.events;

import com.ixlanex.sync.v3.BaseRunnable;

import org.slf4j.LoggerFactory;

public class EventsRunnable extends BaseRunnable
{
    private final Events events;
    private final EventQueue queue;
    private final EventTimes times;
    private final EventListeners listeners;

    public EventsRunnable(Events events, EventQueue queue, EventTimes times, EventListeners listeners)
    {
        super(LoggerFactory.getLogger(EventsRunnable.class));
        this.events = events;
        this.queue = queue;
        this.times = times;
        this.listeners = listeners;
    }

    @Override
    protected void runInternal()
    {
        logger.trace("runInternal");
        loop();
    }
    
    @Override
    protected void stopInternal()
    {
        // Wakes a wait in loopInternal so a stop request is seen without sleeping out the whole
        // delay.
        synchronized (queue)
        {
            queue.notifyAll();
        }
    }

    @Override
    protected void loopInternal() throws Exception
    {
        logger.trace("loopInternal");
        
        events.checkTimes();
        
        Event event = null;
        
        logger.trace("loopInternal before synchronized queue");
        synchronized (queue)
        {
            logger.trace("loopInternal after synchronized queue");
            if (queue.isEmpty())
            {
                Long delay = times.getMillisToNextEvent();
                // With nothing scheduled the wait is 60 seconds. A due time already passed gives
                // 0, which is raised to 1 because wait(0) would wait with no timeout.
                if (delay == null) delay = 60000L;
                else if (delay < 1) delay = 1L;
                logger.trace("loopInternal wait "+delay);
                queue.wait(delay);
                logger.trace("loopInternal wake");
            }
            else
            {
                // The queue is known to be non-empty and the lock is held, so take returns at
                // once.
                event = queue.take();
                logger.trace("loopInternal event "+event);
            }
        }
        
        if (event != null)
        {
            listeners.onEvent(event);
        }
    }
}
