package com.ixlanex.sync.v2;

import com.ixlanex.sync.cache.Cache;
import com.ixlanex.sync.cache.CacheType;
import com.ixlanex.sync.events.JNotifyEvent;
import com.ixlanex.sync.filestore.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts the jnotify callback to pathCreated, pathModified etc calls to the cache.
 */
public class JNotifyEventHandler
{
    // slf4j
    private static final Logger LOGGER = LoggerFactory.getLogger(JNotifyEventHandler.class);

    // do not compute checksum
    private static final String CHECKSUM_NOT_SUPPORTED = null;

    // add any changes to the cache
    private static final boolean ADD_CHANGES = true;

    // do not use logical changes
    private static final boolean LOGICAL = false;

    // context
    private final SyncContext context;

    // echo-detector expiry counter
    private int echoDetectorExpiryCounter = 0;

    // map jnotify to cache types
    private static final CacheType[] CACHE_TYPE_MAP = new CacheType[3];
    /**
     * Entries are indexed by FileType ordinal, so a FileType constant beyond these three needs the
     * array grown, or lookups throw and the event is dropped.
     */
    static
    {
        CACHE_TYPE_MAP[JNotifyEvent.FileType.FILE.ordinal()]    = CacheType.file;
        CACHE_TYPE_MAP[JNotifyEvent.FileType.FOLDER.ordinal()]  = CacheType.folder;
        CACHE_TYPE_MAP[JNotifyEvent.FileType.UNKNOWN.ordinal()] = CacheType.unknown;
    }

    /**
     * Construct.
     *
     * @param context SyncContext
     */
    public JNotifyEventHandler(SyncContext context)
    {
        this.context = context;
    }

    /**
     * Handle JNotify event.
     *
     * @param event JNotifyEvent
     * @return boolean true if changes were added to the cache
     */
    public boolean handle(JNotifyEvent event)
    {
        LOGGER.debug("handle enter " + event);
        try
        {
            // check if the event should be ignored (caused as a result of syncer making the change)
            if (!echoDetectorAccept(event))
                return false;

            // ask the cache to work out how to handle the event
            boolean changesAdded = false;
            JNotifyEvent.Type type = event.getType();
            // Cache paths carry a leading slash, for example "a/b.txt" becomes "/a/b.txt"; toPath
            // stays null unless the event supplies a new path.
            String path = jnPathToPath(event.getPathRelativeToSyncRoot());
            String toPath = jnPathToPath(event.getNewPathRelativeToSyncRoot());
            Properties props = new Properties(event.getFileModified(), event.getFileSize(), CHECKSUM_NOT_SUPPORTED);
            Cache cache = context.getCache();
            Checker checker = context.getChecker();
            CacheType cacheType = CACHE_TYPE_MAP[event.getFileType().ordinal()];
            boolean ignore;
            switch (type)
            {
                case CREATED:
                    checker.ensureParentPathExists(path);
                    // An empty file or empty directory is passed to the cache with the ignore flag
                    // set.
                    ignore = context.getLocal().isEmptyFileOrDirectory(path);
                    if (cache.pathCreated(path, props, null, cacheType, ignore, ADD_CHANGES))
                        changesAdded = ADD_CHANGES;
                    break;
                case DELETED:
                    if (cache.pathDeleted(path, false, ADD_CHANGES))
                        changesAdded = ADD_CHANGES;
                    break;
                case MODIFIED:
                    checker.ensureParentPathExists(path);
                    if (cache.pathModified(path, props, cacheType, ADD_CHANGES))
                        changesAdded = ADD_CHANGES;
                    break;
                case RENAMED:
                    // A rename can cross folders, so the parents of both the old and the new path
                    // are made to exist before the cache records the move.
                    checker.ensureParentPathExists(path);
                    checker.ensureParentPathExists(toPath);
                    if (cache.pathMoved(path, toPath, props, cacheType, ADD_CHANGES))
                        changesAdded = ADD_CHANGES;
                    break;
                default:
                    throw new IllegalStateException("unexpected event type: " + type);
            }

            LOGGER.debug("handle ok changesAdded=" + changesAdded + " " + event);
            return changesAdded;

        } catch (Exception e)
        {
            // Any failure is logged and reported as no changes added, so one bad event does not
            // stop later events from being handled.
            LOGGER.error("handle caught " + event, e);
            return false;

        } finally
        {
            LOGGER.debug("handle exit " + event);
        }
    }

    /**
     * Converts jnotify form of path to unix form suitable for use with cache.
     *
     * @param in String
     * @return String
     */
    private String jnPathToPath(String in)
    {
        return (in == null ? null : "/" + in);
    }

    /**
     * Return true if the echo detector accepts the event.
     *
     * @param event JNotifyEvent
     * @return boolean true if accepted
     */
    private boolean echoDetectorAccept(JNotifyEvent event)
    {
        // check if event caused by sync making the change
        JNotifyEventEchoDetector echoDetector = context.getEchoDetector();
        String from = event.getPathRelativeToSyncRoot();
        String to = event.getNewPathRelativeToSyncRoot();
        if (from != null)
        {
            // Echo entries are keyed by the same leading-slash form the cache uses; otherwise no
            // event would match its echo.
            from = "/" + from;
        }
        if (to != null)
        {
            to = "/" + to;
        }

        // Echoes return before the counter moves, so only accepted events count toward expiry.
        if (!echoDetector.accept(event.getType(), from, to))
        {
            LOGGER.debug("handle ignoring echo " + event);
            return false;
        }

        // handle delayed expiry of jnotify echo entries
        if (++echoDetectorExpiryCounter > 100)
        {
            echoDetectorExpiryCounter = 0;
            echoDetector.expire();
        }

        // ok
        return true;
    }

}
