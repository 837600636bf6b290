/*
 * Turns native file-system callbacks for one watched global root into events for subscriptions.
 * Each subscription maps a sub-path to a source name; every callback looks up which subscription a
 * path lies under, cuts that sub-path off, and emits an event tagged with the subscription's
 * source. Renames are routed by where each end lands: inside one subscription, into one, out of
 * one, or between two. start must run before callbacks arrive and stop releases the watch by the
 * id that start stored. Add and remove only change the routing table, so a path with no matching
 * subscription is logged and dropped.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.events.Events;

import java.util.HashMap;
import java.util.Map;

import net.contentobjects.jnotify.JNotifyListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWatcher implements JNotifyListener
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileWatcher.class);
    
    private final Events events;
    private final String globalRootPath;
    /**
     * Subscription sub-path to source name; the sub-paths are compared against the entry names
     * from the callbacks, with '/' as separator.
     */
    private final Map<String, String> map = new HashMap<String, String>();
    /**
     * Set by start; stop passes it back to release the same watch.
     */
    private int watchId;

    public FileWatcher(Events events, String globalRootPath)
        {
        this.events = events;
        this.globalRootPath = globalRootPath;
        LOGGER.debug("<init>");
        }
    
    public void start()
        {
        watchId = FileJNotifyUtils.add(globalRootPath, this);
        LOGGER.debug("start " + globalRootPath + " / " +  watchId);
        
        try
            {
            // Blocks the caller for FileEventListener.QUIESCE_MILLIS plus 250 ms before returning.
            Thread.sleep(FileEventListener.QUIESCE_MILLIS + 250);
            }
        catch (InterruptedException e)
            {
            // The interrupt is rethrown unchecked, so start never returns normally after one.
            throw new RuntimeException(e);
            }
        }
    
    public void stop()
        {
        LOGGER.debug("stop " + globalRootPath + " / " +  watchId);
        FileJNotifyUtils.remove(watchId);
        }

    public void add(String subPath, String source)
        {
        LOGGER.debug("add " + subPath + " / " + source);
        map.put(subPath, source);
        }

    public void remove(String subPath)
        {
        LOGGER.debug("remove " + subPath);
        map.remove(subPath);
        }
    
    /**
     * Finds the single subscription a path lies under. A key matches on equality or as a prefix
     * followed by '/', so key site1 matches site1 and site1/a.txt but not site10/a.txt. A null
     * path, such as the missing new name of a non-move event, matches nothing.
     */
    private Map.Entry<String, String> find(String path)
        {
        if (path == null)
            {
            return null;
            }
        
        Map.Entry<String, String> result = null;
        
        for (Map.Entry<String, String> entry : map.entrySet())
            {
            String rootPath = entry.getKey();
            
            if (path.equals(rootPath) || path.startsWith(rootPath + "/"))
                {
                if (result == null)
                    {
                    result = entry;
                    }
                else
                    {
                    // Nested subscriptions such as site1 and site1/docs both match
                    // site1/docs/a.txt; this throws, and event catches it, so the callback
                    // produces no event at all.
                    throw new IllegalStateException("multiple matches found for the same path: " + result + " and " + entry);
                    }
                }
            }
        
        return result;
        }
    
    private void event(FileWatcherEvent.Type type, String qualifiedOld, String qualifiedNew)
        {
        try
            {
            Map.Entry<String, String> entryOld = find(qualifiedOld);
            Map.Entry<String, String> entryNew = find(qualifiedNew);
            // The relative path keeps the leading '/': key site1 and path site1/docs/a.txt give
            // /docs/a.txt, and the key alone gives an empty string.
            String relativeOld = entryOld == null ? null : qualifiedOld.substring(entryOld.getKey().length());
            String relativeNew = entryNew == null ? null : qualifiedNew.substring(entryNew.getKey().length());
            String routing = null;
            
            if (type == FileWatcherEvent.Type.moved)
                {
                if (entryOld == null && entryNew == null)
                    {
                    routing = "no subscription";
                    }
                else
                    {
                    // The same entry object from both lookups means both ends lie in one
                    // subscription, so it stays a plain move with both relative paths.
                    if (entryOld != null && entryOld == entryNew)
                        {
                        routing = "subscription";
                        events.emit(new FileWatcherEvent(entryOld.getValue(), type, relativeOld, relativeNew));
                        }
                    else if (entryNew != null && entryOld == null)
                        {
                        routing = "move in to subscription";
                        // Only the destination is watched, so the subscriber sees a new item
                        // appear rather than a move.
                        events.emit(new FileWatcherEvent(entryNew.getValue(), FileWatcherEvent.Type.created, relativeNew, null));
                        }
                    else if (entryOld != null && entryNew == null)
                        {
                        routing = "move out of subscription";
                        // Only the origin is watched, so the subscriber sees the item vanish.
                        events.emit(new FileWatcherEvent(entryOld.getValue(), FileWatcherEvent.Type.deleted, relativeOld, null));
                        }
                    else if (entryOld != null && entryNew != null)
                        {
                        routing = "move between subscriptions";
                        // Each end is resolved against its own subscription; the event carries
                        // both source names and both relative paths.
                        events.emit(new FileMoveBetweenSubscriptionsEvent(entryOld.getValue(),
                                                                          relativeOld,
                                                                          entryNew.getValue(),
                                                                          relativeNew));
                        }
                    }
                }
            else
                {
                // For created, deleted and updated only the old path is set, so only it is routed.
                if (entryOld == null)
                    {
                    routing = "no subscription";
                    }
                else
                    {
                    routing = "subscription";
                    events.emit(new FileWatcherEvent(entryOld.getValue(), type, relativeOld, null));
                    }
                }
            
            if (LOGGER.isDebugEnabled())
                {
                LOGGER.debug("event " + type + " " + qualifiedOld + " " + qualifiedNew + " => " + routing);
                }
            }
        catch (Exception e)
            {
            // Every failure, including a find conflict or an emit error, is logged and the
            // callback returns normally.
            LOGGER.error("event caught " + e);
            }
        }

    @Override
    public void fileCreated(int wd, String rootPath, String entry)
        {
        event(FileWatcherEvent.Type.created, entry, null);
        }

    @Override
    public void fileDeleted(int wd, String rootPath, String entry)
        {
        event(FileWatcherEvent.Type.deleted, entry, null);
        }

    @Override
    public void fileModified(int wd, String rootPath, String entry)
        {
        event(FileWatcherEvent.Type.updated, entry, null);
        }

    @Override
    public void fileRenamed(int wd, String rootPath, String oldName, String newName)
        {
        event(FileWatcherEvent.Type.moved, oldName, newName);
        }
    }
