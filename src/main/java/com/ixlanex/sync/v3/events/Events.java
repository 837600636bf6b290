/*
 * Central event hub with three delivery paths. Events go to sync listeners at once on the caller's
 * thread, to async listeners later through a queue drained by a worker thread, or into a timed
 * store until they come due. The queue object also serves as the monitor for the queue, the timed
 * store and the worker's wait, so every method touching them synchronizes on it, and notifyQueue
 * wakes the worker. Async delivery only happens between start and stop.
 */
package com.ixlanex.sync.v3.events;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Events
{

    private static final Logger LOGGER = LoggerFactory.getLogger(Events.class);
    
    /**
     * Counter behind newSource; it is incremented before use, so the first id is s1.
     */
    private final AtomicLong nextSource = new AtomicLong();
    
    private final EventTimes times = new EventTimes();
    private final EventQueue queue = new EventQueue();
    private final EventListeners asyncListeners = new EventListeners();
    private final EventListeners syncListeners = new EventListeners();
    private final EventsRunnable runnable = new EventsRunnable(this, queue, times, asyncListeners);
    
    private Thread thread;

    /**
     * start
     */
    public void start()
    {
        LOGGER.trace("start");
        // A second start throws; after stop clears the thread, start may be called again.
        if (thread != null) throw new IllegalArgumentException("already started");
        thread = new Thread(runnable);
        thread.start();
    }
    
    /**
     * stop
     */
    public void stop()
    {
        LOGGER.trace("stop");
        if (thread == null) throw new IllegalArgumentException("not started");
        runnable.stop();
        try
        {
            // Waits at most one second; if the worker has not ended by then, stop still returns
            // and drops the reference.
            thread.join(1000);
        }
        catch (InterruptedException e)
        {
        }
        thread = null;
    }
    
    /**
     * join
     * 
     * @throws InterruptedException
     */
    public void join() throws InterruptedException
    {
        thread.join();
    }
    
    /**
     * checkTimes
     */
    public void checkTimes()
    {
        // Holding the lock across removal and emit means emitIfNotQueued never sees a due event
        // that is in neither the timed store nor the queue.
        synchronized (queue)
        {
            for (Event event : times.removeDueEvents())
            {
                emit(event);
            }
        }
    }
    
    /**
     * emit
     * 
     * @param event
     */
    public void emit(Event event)
    {
        // Sync-only events skip the queue and reach only sync listeners; all others reach both,
        // the async ones later on the worker thread.
        if (! event.isSyncOnly())
        {
            synchronized (queue)
            {
                queue.add(event);
            }
        }
        
        LOGGER.trace("emit event="+event);
        // Sync listeners run after the event is queued and outside the queue lock, unless the
        // caller already holds it, as checkTimes and emitIfNotQueued do.
        syncListeners.onEvent(event);
        if (! event.isSyncOnly())
        {
            notifyQueue();
        }
    }
    
    /**
     * emitAfterMillis
     * 
     * @param event
     * @param millis
     */
    public void emitAfterMillis(Event event, long millis)
    {
        // Sync-only events are rejected; a delayed event reaches emit later, through checkTimes on
        // the worker thread.
        if (event.isSyncOnly()) throw new IllegalStateException();
        
        // Example: millis 2000 at clock 10000 stores the event under 12000; a negative millis
        // gives a past time, which is due at the next check.
        long time = System.currentTimeMillis() + millis;
        synchronized (queue)
        {
            times.put(time, event);
        }
        
        LOGGER.trace("emitAfterMillis event="+event+" millis="+millis);
        notifyQueue();
    }
    
    /**
     * emitIfNotQueued
     * 
     * @param event
     */
    public void emitIfNotQueued(Event event)
    {
        synchronized (queue)
        {
            if (event.isSyncOnly()) throw new IllegalStateException();
            
            if ((queue.contains(event) || (times.contains(event))))
            {
                LOGGER.trace("emitIfNotQueued already queued "+event);
            }
            else
            {
                emit(event);
            }
        }
    }
    
    /**
     * remove
     * 
     * @param event
     */
    public void remove(Event event)
    {
        synchronized (queue)
        {
            // An event found in the queue is removed there only; the timed store is searched only
            // when the queue had no match.
            if (queue.remove(event)) return;
            
            times.remove(event);
        }
    }
    
    /**
     * emitAfterMillisIfNotQueued
     * 
     * @param event
     * @param millis
     */
    public void emitAfterMillisIfNotQueued(Event event, long millis)
    {
        synchronized (queue)
        {
            if ((queue.contains(event) || (times.contains(event))))
            {
                LOGGER.trace("emitAfterMillisIfNotQueued already queued "+event);
            }
            else
            {
                emitAfterMillis(event, millis);
            }
        }
    }

    /**
     * addListener
     * 
     * @param listener
     */
    public void addListener(EventListener listener)
    {
        asyncListeners.add(null, listener);
    }

    /**
     * addListener
     * 
     * @param source The source
     * @param listener
     */
    public void addListener(String source, EventListener listener)
    {
        asyncListeners.add(source, listener);
    }
    
    /**
     * removeListener
     * 
     * @param listener
     */
    public void removeListener(EventListener listener)
    {
        asyncListeners.remove(null, listener);
    }

    /**
     * removeListener
     * 
     * @param source The source
     * @param listener
     */
    public void removeListener(String source, EventListener listener)
    {
        asyncListeners.remove(source, listener);
    }

    /**
     * addSyncListener
     * 
     * @param listener
     */
    public void addSyncListener(EventListener listener)
    {
        syncListeners.add(null, listener);
    }

    /**
     * addSyncListener
     * 
     * @param source The source
     * @param listener
     */
    public void addSyncListener(String source, EventListener listener)
    {
        syncListeners.add(source, listener);
    }

    /**
     * removeSyncListener
     * 
     * @param listener
     */
    public void removeSyncListener(EventListener listener)
    {
        syncListeners.remove(null, listener);
    }
    
    /**
     * removeSyncListener
     * 
     * @param source The source
     * @param listener
     */
    public void removeSyncListener(String source, EventListener listener)
    {
        syncListeners.remove(source, listener);
    }

    /**
     * newSource
     * 
     * @return
     */
    public String newSource()
    {
        // Each call yields a distinct id such as s1, then s2, usable as a source key for
        // listeners.
        return "s"+nextSource.incrementAndGet();
    }
    
    /**
     * notifyQueue
     */
    private void notifyQueue()
    {
        LOGGER.trace("notifyQueue");
        synchronized (queue)
        {
            // Wakes the worker from its timed wait so it rechecks the queue and the next due time.
            queue.notifyAll();
        }
    }
}
