/*
 * Remembers watcher events that are expected, so a matching incoming event can be recognised once
 * and skipped. Each added event expires after three quiet periods through a single-thread
 * scheduler, and a match in isExpected consumes it. Both paths synchronize on the instance.
 */
package com.ixlanex.sync.v3.file;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExpectedEvents
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileExpectedEvents.class);
    /**
     * Fixed at class load from QUIESCE_MILLIS; with 2000 this is 6000 ms, and later changes to
     * QUIESCE_MILLIS do not affect it.
     */
    private static final long PERIOD = FileEventListener.QUIESCE_MILLIS * 3;

    private final List<FileWatcherEvent> events = new LinkedList<FileWatcherEvent>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    
    /**
     * add
     * 
     * @param event
     */
    public synchronized void add(final FileWatcherEvent event)
    {
        LOGGER.debug("add : "+event);
        events.add(event);
        executor.schedule(() ->
        {
            synchronized (FileExpectedEvents.this)
            {
                for (int i = 0; i < events.size(); i++)
                {
                    // The identity comparison removes this exact entry, not an equal one added
                    // later, so each expiry removes only its own event.
                    if (events.get(i) == event)
                    {
                        events.remove(i);
                        LOGGER.debug("add.schedule removed "+i+" : "+event);
                        return;
                    }
                }
            }
        }, PERIOD, TimeUnit.MILLISECONDS);
    }
    
    /**
     * isExpected
     * 
     * @param event
     * @return
     */
    public synchronized boolean isExpected(FileWatcherEvent event)
    {
        // Matches by equals and removes at most one entry, so two equal expected events absorb two
        // incoming ones.
        boolean result = events.remove(event);
        LOGGER.debug("isExpected "+result+" : "+event);
        return result;
    }
}
