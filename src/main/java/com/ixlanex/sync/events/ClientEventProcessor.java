/*
 * Dispatches sync events from an EventComponent's sanitised queue to handlers chosen by event
 * class, on one daemon worker thread. Producers call add, which drops a normal sync request when
 * one for the same site and repo folder is already queued. start then loops, taking one event at a
 * time and running its handler. Sync-request handlers report failures by queueing AlertEvents back
 * through add, so alerts are handled later on the same thread. setEventComponent and the
 * component's init must come before add or start, and syncers are tracked per watch id through
 * register and unregister.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.ConnectionException;
import com.ixlanex.sync.exception.FatalApplicationException;
import com.ixlanex.sync.manager.SyncManager;
import com.ixlanex.sync.manager.Syncer;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.util.DateTimeFormatters;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PanelType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientEventProcessor
{
    private final Logger LOGGER = LoggerFactory.getLogger(ClientEventProcessor.class);

    private final Map<Integer, Syncer> syncersByWatchId = new HashMap<>();
    /**
     * Watch ids whose removal is deferred to the next unregister call.
     */
    private final List<Integer> pendingUnregstration = new ArrayList<>();

    /**
     * Keys are matched against event classes by assignability, so a key also covers its
     * subclasses.
     */
    private Map<Class<?>, EventHandler> eventHandlerRegistry = new HashMap<>();
    private ExecutorService eventProcessor;
    private EventComponent eventComponent;

    public ClientEventProcessor()
    {
        super();

        // Register handlers by event class
        eventHandlerRegistry.put(JNotifyEvent.class, new JNotifyEventRouter(this));
        eventHandlerRegistry.put(FullSyncRequestEvent.class, new FullSyncRequestEventHandler());
        eventHandlerRegistry.put(NormalSyncRequestEvent.class, new NormalSyncRequestEventHandler());
        eventHandlerRegistry.put(AlertEvent.class, new AlertEventHandler());
        eventHandlerRegistry.put(SyncCompleteEvent.class, new SyncCompleteEventHandler());
    }

    /*
     * This constructor is to be used by test code that substitutes its own mock
     * event classes.
     */
    public ClientEventProcessor(Class mockJNotifyEventClass)
    {
        // Runs the default registration first, so the mock class is added alongside the real
        // JNotifyEvent key, both routed to a router bound to this processor.
        this();

        // Register handlers by event class
        eventHandlerRegistry.put(mockJNotifyEventClass, new JNotifyEventRouter(this));
    }

    public void setEventComponent(EventComponent component)
    {
        this.eventComponent = component;
    }

    public void register(WatchSet watchSet, Syncer syncer)
    {
        if (watchSet == null)
        {
            throw new IllegalArgumentException("watchSet null");
        }
        // A later register with the same watch id replaces the earlier syncer.
        syncersByWatchId.put(watchSet.getId(), syncer);
    }

    public Syncer getSyncer(int watchId)
    {
        return syncersByWatchId.get(watchId);
    }

    public void unregister(WatchSet watchSet)
    {
        if (watchSet == null)
        {
            LOGGER.error("unregister called with null watchSet");
        }
        else
        {
            // Removal lags by one call: ids queued by the previous unregister are removed now, and
            // this watch set's id only becomes pending, so its syncer stays reachable through
            // getSyncer until the next unregister.
            for (Integer watchSetId : pendingUnregstration)
            {
                syncersByWatchId.remove(watchSetId);
            }
            pendingUnregstration.clear();
            pendingUnregstration.add(watchSet.getId());
        }
    }

    /**
     * Add an event to the client event processing queue.
     * <p>
     * Ignore a normal sync request if there is another on the queue for
     * the same syncer.
     */
    public synchronized void add(AbstractSyncEvent event)
    {
        // Fails with an IllegalStateException until the component's init has run, and with a
        // NullPointerException if no component was set.
        BlockingQueue<AbstractSyncEvent> queue = eventComponent.getSanitisedEventsQueue();
        if (event instanceof NormalSyncRequestEvent)
        {
            // The scan and the add both run under this object's lock, so two callers of add cannot
            // both enqueue a matching normal request; the worker may still take an entry during
            // the scan. For example, a second request for site "docs" and the same repo folder is
            // dropped while the first is still waiting, but accepted once the first has been
            // taken.
            for (AbstractSyncEvent existing : queue)
            {
                if (existing instanceof NormalSyncRequestEvent)
                {
                    Syncer a = ((NormalSyncRequestEvent) existing).getSyncer();
                    Syncer b = ((NormalSyncRequestEvent) event).getSyncer();
                    if (a.getSiteName().equals(b.getSiteName()) &&
                            a.getRepoFolder().equals(b.getRepoFolder()))
                    {
                        LOGGER.debug("ClientEventProcessor.add: ignoring normal sync request event as one is already queued");
                        return;
                    }
                }
            }
        }
        queue.add(event);
    }

    public void start()
    {

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("Starting " + ClientEventProcessor.class.getSimpleName());
        }

        // A single thread runs handlers strictly one at a time in queue order; marking it daemon
        // lets the JVM exit while it waits.
        eventProcessor = Executors.newSingleThreadExecutor(new ThreadFactory()
        {
            @Override
            public Thread newThread(Runnable r)
            {
                String threadName = ClientEventProcessor.class.getSimpleName() + " event processor";
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("creating new thread: " + threadName);
                }
                Thread t = new Thread(r, threadName);
                t.setDaemon(true);
                return t;
            }
        });

        eventProcessor.execute(new Runnable()
        {
            public void run()
            {
                // Each pass handles at most one event; any Exception, including one thrown by a
                // handler, is logged at debug and the loop goes on until the executor is shut
                // down.
                while (!eventProcessor.isShutdown())
                {
                    try
                    {
                        new ProcessOneClientEventTask().run();
                    }
                    catch (Exception e)
                    {
                        if (LOGGER.isDebugEnabled())
                        {
                            LOGGER.debug("Exception occurred during client event processing: ", e);
                        }
                    }
                }
            }
        });
    }

    public void destroy()
    {
        ThreadPool.shutDownExecutor(eventProcessor, "ClientEventProcessor", LOGGER);
    }

    public abstract class AbstractSyncRequestEventHandler implements EventHandler
    {
        /**
         * Maps a failed sync to an alert: ConnectionException gives a WARN marked
         * server-unavailable; FatalApplicationException or an unauthorized API response gives an
         * ERROR, also marked unavailable, and stops syncing first; anything else gives a plain
         * WARN. The alert goes through add, so it is handled after the events already queued.
         */
        protected void handleException(Exception e)
        {
            boolean isServerUnavailable = false;
            AlertEvent.Level level = AlertEvent.Level.WARN;
            String message = "Could not perform sync";
            if (LOGGER.isWarnEnabled())
            {
                LOGGER.warn(message, e);
            }
            if (e instanceof ConnectionException)
            {
                isServerUnavailable = true;
            }
            else if (e instanceof  FatalApplicationException ||
                    e instanceof APIRequestException.APIRequestUnauthorizedException)
            {
                isServerUnavailable = true;
                level = AlertEvent.Level.ERROR;
                SyncManager.getInstance().stopSync();
            }
            add(new AlertEvent(level, isServerUnavailable, message, e));
        }
    }

    public class FullSyncRequestEventHandler extends AbstractSyncRequestEventHandler
    {

        @Override
        public void handle(AbstractSyncEvent event)
        {
            FullSyncRequestEvent fullSyncReq = (FullSyncRequestEvent) event;
            Map<Account, List<Syncer>> requestData = fullSyncReq.getRequestData();
            // Each syncer is tried independently, so one failure raises an alert but does not stop
            // the rest.
            for (Map.Entry<Account, List<Syncer>> entry : requestData.entrySet())
            {
                for (Syncer syncer : entry.getValue())
                {
                    try
                    {
                        syncer.fullSync();
                    }
                    catch (Exception e)
                    {
                        handleException(e);
                    }
                }
            }
        }
    }

    public class NormalSyncRequestEventHandler extends AbstractSyncRequestEventHandler
    {

        @Override
        public void handle(AbstractSyncEvent event)
        {
            NormalSyncRequestEvent syncReq = (NormalSyncRequestEvent) event;
            Syncer syncer = syncReq.getSyncer();

            // A pending interrupt on the worker thread cancels this request; Thread.interrupted
            // clears the flag so the next take is not aborted at once.
            if (Thread.currentThread().isInterrupted())
            {
                Thread.interrupted();
                return;
            }

            try
            {
                syncer.normalSync();
                boolean isHeadless = SyncManager.getInstance().isHeadless();
                if (!isHeadless)
                {
                    // After a successful sync the setup status message is set to null, except in
                    // headless mode.
                    Global.getFrontEnd().setSetupStatusMessage(null);
                }
            }
            catch (Exception e)
            {
                handleException(e);
            }
        }

    }

    public class AlertEventHandler implements EventHandler
    {

        private void showSetupDialog(final String message)
        {
            // Panel switching runs on the JavaFX application thread.
            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    Global.getFrontEnd().switchPanels(PanelType.SETUP, message);
                    Global.getFrontEnd().showMainStage();
                }
            });
        }

        private void setMenuIconMessage(final AlertEvent alert, final String message)
        {
            // Tray updates run on the Swing event thread; a null message updates only the
            // connection state.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    if (message != null)
                    {
                        Global.getFrontEnd().displaySystemTrayTempMessage(alert.getLevel(),  message);
                    }
                    if (alert.isServerUnavailable())
                    {
                        Global.getFrontEnd().setConnectionAvailable(false);
                    }
                }
            });
        }

        @Override
        public void handle(AbstractSyncEvent event)
        {
            if (event == null)
            {
                return;
            }

            AlertEvent alert = (AlertEvent) event;
            String localizedMessage = alert.getLocalizedMessage();

            switch (alert.getLevel())
            {
                case ERROR:
                    boolean isHeadless = SyncManager.getInstance().isHeadless();
                    if (isHeadless)
                    {
                        // In headless mode the error is thrown instead of shown; the worker loop
                        // in start catches it, logs it at debug and goes on.
                        throw new RuntimeException(localizedMessage);
                    }
                    else
                    {
                        LOGGER.error(localizedMessage, alert.getThrowable());
                        showSetupDialog(localizedMessage);
                        // Null message: no tray popup, only the connection flag is applied.
                        setMenuIconMessage(alert, null);
                    }
                    break;

                case WARN:
                    LOGGER.warn(localizedMessage);
                    setMenuIconMessage(alert, localizedMessage);
                    break;

                case INFO:
                    LOGGER.info(localizedMessage);
                    break;
            }
        }

    }

    public class SyncCompleteEventHandler implements EventHandler
    {
        @Override
        public void handle(AbstractSyncEvent event)
        {
            if (event == null)
            {
                return;
            }

            boolean isHeadless = SyncManager.getInstance().isHeadless();
            if (isHeadless)
            {
                return;
            }

            // Falls back to a built-in pattern when no translation is returned; {0} is the time
            // and {1} the date of the event's creation, not of its handling.
            String messageFormat = I18N.getString("systemtray.tooltip.synccomplete");
            if (messageFormat == null)
            {
                messageFormat = "Sync completed at {0} on {1}";
            }
            Date datetime = new Date(event.getEventCreationTime());
            final String message = MessageFormat.format(messageFormat,
                    DateTimeFormatters.getTimeOnlyFormat().format(datetime),
                    DateTimeFormatters.getDateOnlyFormat().format(datetime));

            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    // A completed sync marks the connection available again, reversing what a
                    // server-unavailable alert set.
                    Global.getFrontEnd().setConnectionAvailable(true);
                    Global.getFrontEnd().setSystemTrayTooltip(message);
                }
            });
        }
    }

    private class ProcessOneClientEventTask implements Runnable
    {
        @Override
        public void run()
        {
            AbstractSyncEvent nextSyncEvent = null;
            try
            {
                // Blocks until an event arrives; an interrupt leaves the event null and returns,
                // letting the loop recheck shutdown.
                nextSyncEvent = eventComponent.getSanitisedEventsQueue().take();
            }
            catch (InterruptedException e)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("Thread interrupted.");
                }
                // Ensures the interrupt flag is clear so the next take does not fail at once.
                Thread.interrupted();
            }
            // null when the wait for the next event was interrupted
            if (nextSyncEvent != null)
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("ProcessOneClientEventTask\n    Thread=" + Thread.currentThread() + "\n    event=" + nextSyncEvent);
                }
                EventHandler handler = null;
                Class eventClass = nextSyncEvent.getClass();
                // The first registry key, in HashMap iteration order, that equals or is a
                // supertype of the event class wins; a JNotifyEvent implementation, for example,
                // matches the JNotifyEvent key.
                for (Map.Entry<Class<?>, EventHandler> entry : eventHandlerRegistry.entrySet())
                {
                    Class c = entry.getKey();
                    if (c.isAssignableFrom(eventClass))
                    {
                        handler = entry.getValue();
                        break;
                    }
                }
                if (handler == null)
                {
                    String msg = "No handler registered for event type " + nextSyncEvent.getClass().getSimpleName();
                    if (LOGGER.isDebugEnabled())
                    {
                        LOGGER.debug(msg);
                    }
                    // Thrown to the worker loop, which logs it at debug and moves on to the next
                    // event.
                    throw new IllegalArgumentException(msg);
                }
                handler.handle(nextSyncEvent);
            }
        }
    }
}
