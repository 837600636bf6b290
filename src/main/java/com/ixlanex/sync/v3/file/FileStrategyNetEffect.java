/*
 * Fallback strategy that turns a watcher event into dirty-path marks on its listener, leaving the
 * walk to find the net result.
 */
package com.ixlanex.sync.v3.file;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStrategyNetEffect
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileStrategyNetEffect.class);
    private final FileEventListener listener;

    /**
     * Constructor
     */
    public FileStrategyNetEffect(FileEventListener listener)
    {
        this.listener = listener;
    }

    /**
     * handle
     * 
     * @param event
     */
    public void handle(FileWatcherEvent event)
    {
        LOGGER.trace("handle "+event);
        listener.dirtyPath(event.getFrom());
        // Both ends are marked so a move rewalks the old and new locations; a null target is
        // skipped by dirtyPath.
        listener.dirtyPath(event.getTo());
    }
}
