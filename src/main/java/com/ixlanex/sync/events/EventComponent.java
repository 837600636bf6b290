/*
 * Sets up the two-stage event queues used by the sync client. A JNotify listener puts raw file
 * events into one queue, and a NewQueueProcessor is handed that queue and the sanitised queue
 * together with a filter and transformations. ClientEventProcessor reads the sanitised queue. init
 * must run before the queue getters or the listener's callbacks are used, and destroy stops the
 * processor only if init ran.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.events.transformations.ExpandCreateTransformation;
import com.ixlanex.sync.events.transformations.PairTransformationImpl;
import com.ixlanex.sync.events.transformations.SingleTransformationImpl;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.contentobjects.jnotify.JNotifyListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventComponent
{
    private final Logger LOGGER = LoggerFactory.getLogger(EventComponent.class);

    private BlockingQueue<JNotifyEvent> rawEventsQueue;
    private BlockingQueue<AbstractSyncEvent> sanitisedEventsQueue;
    private NewQueueProcessor queueProcessor;
    private EventFilter eventFilter;
    /**
     * Supplied by the caller and reused both in the event filter and in the single-event
     * transformation.
     */
    private PathFilterIgnored pathFilterIgnored;

    public EventComponent(PathFilterIgnored pathFilterIgnored)
    {
        super();
        this.pathFilterIgnored = pathFilterIgnored;
    }

    /**
     * Synchronized with the getters, so a caller never sees the queues while init is still
     * assigning them.
     */
    public synchronized void init()
    {
        this.rawEventsQueue = new LinkedBlockingQueue<>();
        this.sanitisedEventsQueue = new LinkedBlockingQueue<>();

        PathFilter hidden = new PathFilterHidden();
        PathFilter ignored = pathFilterIgnored;
        PathFilter conflict = new PathFilterConflict();
        SizeFilter size = new SizeFilter();

        // One filter object combines the hidden, ignored, conflict and size checks;
        // EventFilterImpl fixes their order.
        this.eventFilter = new EventFilterImpl(hidden, ignored, conflict, size);

        this.queueProcessor = new NewQueueProcessor();
        queueProcessor.setRawEventsQueue(rawEventsQueue);
        queueProcessor.setSanitisedEventsQueue(sanitisedEventsQueue);

        queueProcessor.addFilter(eventFilter);
        queueProcessor.addSingleTransformation(new SingleTransformationImpl(ignored, conflict));
        queueProcessor.addPairTransformation(new PairTransformationImpl());
        queueProcessor.addExpandTransformation(new ExpandCreateTransformation());

        queueProcessor.setEventAgeLimit(JNotifyWatchServiceImpl.JNOTIFY_REPORTING_PERIOD * 2);

        queueProcessor.start();
    }

    public synchronized BlockingQueue<AbstractSyncEvent> getSanitisedEventsQueue()
    {
        // Fails fast before init rather than returning null, so callers such as
        // ClientEventProcessor.add surface the ordering error.
        if (sanitisedEventsQueue == null)
        {
            throw new IllegalStateException("sanitisedEventsQueue has not been initialised.");
        }
        return sanitisedEventsQueue;
    }

    public synchronized BlockingQueue<JNotifyEvent> getRawEventsQueue()
    {
        if (rawEventsQueue == null)
        {
            throw new IllegalStateException("rawEventsQueue has not been initialised.");
        }
        return rawEventsQueue;
    }

    public void destroy()
    {
        if (queueProcessor != null)
        {
            queueProcessor.destroy();
        }
    }

    public JNotifyListener createJNotifyListener()
    {
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Creating JNotifyListener");
        }
        // Each callback wraps its arguments in a typed JNotifyEventImpl and enqueues it without
        // blocking, since the queue is unbounded.
        return
            new JNotifyListener()
            {
                private void add(JNotifyEvent event)
                {
                    if (LOGGER.isTraceEnabled())
                    {
                        LOGGER.debug("JNotifyListener.add " + event);
                    }
                    // Reads the field at call time, so callbacks arriving before init fail with a
                    // NullPointerException.
                    rawEventsQueue.add(event);
                }

                @Override
                public void fileCreated(int wd, String rootPath, String name)
                {
                    add(new JNotifyEventImpl(JNotifyEvent.Type.CREATED, wd, rootPath, name));
                }

                @Override
                public void fileDeleted(int wd, String rootPath, String name)
                {
                    add(new JNotifyEventImpl(JNotifyEvent.Type.DELETED, wd, rootPath, name));
                }

                @Override
                public void fileModified(int wd, String rootPath, String name)
                {
                    add(new JNotifyEventImpl(JNotifyEvent.Type.MODIFIED, wd, rootPath, name));
                }

                @Override
                public void fileRenamed(int wd, String rootPath, String oldName, String newName)
                {
                    // Renames carry both old and new names under the same root.
                    add(new JNotifyEventImpl(JNotifyEvent.Type.RENAMED, wd, rootPath, oldName, newName));
                }
            };
    }
}
