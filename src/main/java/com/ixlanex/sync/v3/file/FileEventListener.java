/*
 * Keeps a tree's stored data in step with a directory on disk for one event source. File watcher
 * events mark paths dirty and schedule a walk after a quiet period. The walk collects attributes
 * for the dirty paths and schedules an update, which applies them to the tree data under its lock
 * and clears the dirty set. Walk and update events carry the watcher-event count from when they
 * were created, so any later watcher event makes them stale and only the newest scheduled ones
 * act. start marks the root dirty and requests a full walk; stop only unregisters.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.AttributesMap;
import com.ixlanex.sync.v3.LogUtils;
import com.ixlanex.sync.v3.PathSet;
import com.ixlanex.sync.v3.TreeContent;
import com.ixlanex.sync.v3.TreeDataImpl;
import com.ixlanex.sync.v3.TreeWalkRequestEvent;
import com.ixlanex.sync.v3.events.Event;
import com.ixlanex.sync.v3.events.EventListener;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.syncer.Updater;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileEventListener implements EventListener
{
    /**
     * Quiet period in milliseconds between a watcher event and its walk, and between that walk and
     * its update; it is mutable and shared by all instances.
     */
    public static int QUIESCE_MILLIS = 2000;
    /**
     * Selects FileStrategyHybrid instead of FileStrategyNetEffect for watcher events.
     */
    public static boolean USE_HYBRID_ALGORITHM = false;
    private final Logger logger;
    
    private final String source;
    private final String path;
    private final Events events;
    private final TreeDataImpl data;
    private final TreeContent content;
    /**
     * Relative paths needing a rewalk; filled by dirtyPath and emptied only after an update
     * succeeds.
     */
    private final PathSet paths = new PathSet();
    /**
     * Walk output: attributes by path, where null marks a stored path no longer found on disk.
     */
    private final AttributesMap map = new AttributesMap();
    private final FileWalker walker = new FileWalker();
    /**
     * Number of watcher events received, stamped into each scheduled walk and update so stale ones
     * can be detected.
     */
    private final AtomicLong jnotifyEventCount = new AtomicLong();
    private final FileStrategyNetEffect netEffect;
    private final FileStrategyHybrid hybrid;

    public FileEventListener(TreeDataImpl data, TreeContent content, String path, Events events, FileExpectedEvents expectedEvents)
    {
        netEffect = new FileStrategyNetEffect(this);
        
        this.data = data;
        this.content = content;
        this.path = path;
        this.source = data.getSource();
        this.events = events;
        this.logger = LoggerFactory.getLogger(FileEventListener.class.getName()+LogUtils.toSuffix(data.getName()));
        hybrid = new FileStrategyHybrid(this, expectedEvents);
    }
    
    /**
     * start
     */
    public void start()
    {
        dirtyPath("");
        events.addListener(source, this);
        events.emit(new TreeWalkRequestEvent(source));
    }
    
    /**
     * stop
     */
    public void stop()
    {
        events.removeListener(source, this);
    }

    @Override
    public void onEvent(Event event)
    {
        // Events from other sources are ignored, and event types not listed below, such as
        // FileInitialWalkEvent, fall through unhandled.
        if (! source.equals(event.getSource())) return;
        
        if (event instanceof FileWatcherEvent)
        {
            onFileJNotifyEvent((FileWatcherEvent) event);
        }
        else if (event instanceof TreeWalkRequestEvent)
        {
            onTreeWalkRequestEvent((TreeWalkRequestEvent) event);
        }
        else if (event instanceof FileWalkEvent)
        {
            onFileWalkEvent((FileWalkEvent) event);
        }
        else if (event instanceof FileUpdateEvent)
        {
            onFileUpdateEvent((FileUpdateEvent) event);
        }
    }

    private void onTreeWalkRequestEvent(TreeWalkRequestEvent event)
    {
        logger.trace("onTreeWalkRequestEvent enter");
        try
        {
            // If the tree data cannot be locked, the same request is rescheduled 100 ms later
            // instead of blocking the event thread.
            if (! data.lock())
            {
                logger.trace("onTreeWalkRequestEvent could not lock");
                events.emitAfterMillis(event, 100);
                return;
            }
        }
        catch (RuntimeException e)
        {
            logger.error("onTreeWalkRequestEvent (1)", e);
            throw e;
        }
        try
        {
            // walk must come before update, since update consumes the map and dirty paths that
            // walk prepares.
            walk();
            update();
            data.emitInitialFullWalkEnd();
            logger.trace("onTreeWalkRequestEvent ok");
        }
        catch (RuntimeException e)
        {
            logger.error("onTreeWalkRequestEvent (2)", e);
            throw e;
        }
        finally
        {
            data.unlock();
        }
    }

    private void onFileJNotifyEvent(FileWatcherEvent event)
    {
        logger.trace("onFileJNotifyEvent enter ----- jnotify -----");
        try
        {
            jnotifyEventCount.incrementAndGet();
            if (USE_HYBRID_ALGORITHM)
            {
                hybrid.handle(event);
            }
            else
            {
                netEffect.handle(event);
            }
            // Each watcher event schedules a new walk, and the count just raised makes every
            // earlier scheduled walk stale.
            scheduleWalk();
            logger.trace("onFileJNotifyEvent ok");
        }
        catch (RuntimeException e)
        {
            logger.error("onFileJNotifyEvent", e);
            throw e;
        }
    }

    private void onFileWalkEvent(FileWalkEvent event)
    {
        logger.trace("onFileWalkEvent enter");
        try
        {
            // Example: a walk stamped 3 arrives after a fourth watcher event raised the count to
            // 4, so it is dropped, and the walk stamped 4 does the work.
            if (event.getCount() < jnotifyEventCount.get())
            {
                logger.trace("onFileWalkEvent ignore stale");
                return;
            }
            walk();
            // The walk takes no lock; the update, which writes the tree data, is scheduled
            // separately and locks when it runs.
            scheduleUpdate();
            logger.trace("onFileWalkEvent ok");
        }
        catch (RuntimeException e)
        {
            logger.error("onFileWalkEvent", e);
            throw e;
        }
    }
    
    private void onFileUpdateEvent(FileUpdateEvent event)
    {
        logger.trace("onFileUpdateEvent");
        // Staleness is checked before locking, so a superseded update neither locks nor retries.
        if (event.getCount() < jnotifyEventCount.get())
        {
            logger.debug("onFileUpdateEvent ignore stale");
            return;
        }
        
        try
        {
            if (! data.lock())
            {
                logger.debug("onFileUpdateEvent could not lock");
                events.emitAfterMillis(event, 100);
                return;
            }
        }
        catch (RuntimeException e)
        {
            logger.error("onFileUpdateEvent", e);
        }
        try
        {
            update();
        }
        finally
        {
            data.unlock();
        }
        logger.trace("onFileUpdateEvent exit");
    }

    /**
     * scheduleWalk
     */
    private void scheduleWalk()
    {
        events.emitAfterMillis(new FileWalkEvent(source, jnotifyEventCount.get()), QUIESCE_MILLIS);
    }

    /**
     * scheduleUpdate
     */
    private void scheduleUpdate()
    {
        events.emitAfterMillis(new FileUpdateEvent(source, jnotifyEventCount.get()), QUIESCE_MILLIS);
    }
    
    /**
     * dirtyPath
     * 
     * @param path
     */
    public void dirtyPath(String path)
    {
        // A null path is skipped without marking the data dirty.
        if (path == null) return;
        data.setDirty(true);
        paths.add(path);
        logger.trace("dirtyPath "+path);
    }
    
    /**
     * walk
     */
    private void walk()
    {
        logger.trace("walk enter ----- walk -----");
        try
        {
            // The map is rebuilt on every walk, so only the latest walk's findings reach update.
            this.map.clear();
            walker.walk(source, this.path, paths, this.map);
            // Stored elements under a walked path ("" is the root) that are gone from disk were removed.
            for (String known : data.getPaths())
            {
                for (String dirty : paths)
                {
                    // Example: dirty a/b covers a/b and a/b/c but not a/bc; an empty dirty path
                    // covers every stored path except the root entry /.
                    if (!known.equals("/") && (dirty.isEmpty() || known.equals(dirty) || known.startsWith(dirty + "/")))
                    {
                        // One covering walked path is enough: the disk is checked once per element.
                        if (Files.notExists(Paths.get(this.path, known)))
                        {
                            // putIfAbsent keeps any attributes the walker already stored for that
                            // path.
                            this.map.putIfAbsent(known, null);
                        }
                        break;
                    }
                }
            }
            logger.trace("walk ok");
        }
        catch (RuntimeException e)
        {
            logger.error("walk caught", e);
            throw e;
        }
    }
    
    /**
     * update
     */
    private void update()
    {
        logger.trace("update enter ----- update -----");
        try
        {
            // Updater also receives the dirty set; the set and the dirty flag are cleared only if
            // update does not throw, so the paths stay for the next walk.
            new Updater(data, paths).update(map);
            paths.clear();
            data.setDirty(false);
            logger.trace("update ok");
        }
        catch (RuntimeException e)
        {
            logger.error("update caught", e);
            throw e;
        }
    }

    /**
     * @return the data
     */
    public TreeDataImpl getTreeData()
    {
        return this.data;
    }

    /**
     * @return the content
     */
    public TreeContent getTreeContent()
    {
        return this.content;
    }

    /**
     * @return the netEffect
     */
    public FileStrategyNetEffect getNetEffect()
    {
        return this.netEffect;
    }
}
