package com.ixlanex.sync.events;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Super class for the processing of raw events coming from JNotify. Subclasses
 * will include filters for processing events coming from the OS.
 */

public abstract class RawQueueProcessor {
    
   /**
     * A FIFO queue representing events recently received from JNotify that need
     * further processing.
     * It should be noted that this is the raw event queue
     */
    protected BlockingQueue<JNotifyEvent> rawEventsQueue;
    
    
    /**
     * A FIFO queue representing events derived from the rawEventsQueue by this
     * class via filtering and aggregation.
     * It should be noted that this is the sanitised event queue
     */
    protected BlockingQueue<AbstractSyncEvent> sanitisedEventsQueue;
    
    
    /**
     * The collection of filters used to process events
     */
    protected EventFilter eventFilter;
    
    
    /**
     * The event age limit is initially two {@link JNotifyWatchServiceImpl#JNOTIFY_REPORTING_PERIOD}
     */
    protected int eventAgeLimit = JNotifyWatchServiceImpl.JNOTIFY_REPORTING_PERIOD*2;
    
    /**
     * Left for subclasses to create and run.
     */
    protected ScheduledExecutorService eventProcessor;
    
    
    /**
     * The setters lock this instance, so readers only see a replaced queue or limit for certain if
     * they take the same lock.
     */
    public synchronized void setRawEventsQueue(final BlockingQueue<JNotifyEvent> rawEventsQueue) {
        this.rawEventsQueue = rawEventsQueue;
    }

    public synchronized void setSanitisedEventsQueue(final BlockingQueue<AbstractSyncEvent> sanitisedEventsQueue) {
        this.sanitisedEventsQueue = sanitisedEventsQueue;
    }

    /**
     * Same time unit as JNOTIFY_REPORTING_PERIOD; the default is twice that period.
     */
    public synchronized void setEventAgeLimit(int ageLimit) {
        this.eventAgeLimit = ageLimit;
    }

}
