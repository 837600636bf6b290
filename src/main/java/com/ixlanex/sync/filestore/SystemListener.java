package com.ixlanex.sync.filestore;

import com.ixlanex.sync.events.JNotifyWatchService;
import com.ixlanex.sync.events.WatchSet;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks a single watched local directory through a JNotifyWatchService.
 */
public class SystemListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemListener.class);

    // Only one watched directory at a time
    private WatchSet watchedDirectory;
    /**
     * Must be set through setWatchService before watchDir or unwatchActualDir is called with a
     * directory being watched.
     */
    private JNotifyWatchService watchService;

    /**
     * Stops watching the currently watched directory, if any.
     * 
     * @return previous watchset
     */
    public WatchSet unwatchActualDir() {
        
        // Returns null when nothing is being watched. The field is cleared, so a second call does
        // nothing.
        WatchSet result = null;
        
        if (watchedDirectory != null) {
            LOGGER.debug("Unwatching: " + watchedDirectory.getPath());
            boolean unwatched = watchService.unwatch(watchedDirectory);
            LOGGER.debug("Unwatched complete with deattached?: " + unwatched);
            result = watchedDirectory;
            watchedDirectory = null;
        }
        
        return result;
    }

    /**
     * Registers a directory watcher to local directory as specified.
     * 
     * @param directoryToWatch The local directory to watch.
     *
     * @return the new watchset
     * 
     * @throws IllegalArgumentException if the directory to watch is null or blank
     */
    public WatchSet watchDir(String directoryToWatch) {
        
        WatchSet result = null;

        // A null, empty or whitespace-only path throws IllegalArgumentException.
        if (directoryToWatch != null && directoryToWatch.trim().length() != 0) {

            final Path pathToWatch = Paths.get(directoryToWatch);

            // Don't re-watch a directory being watched
            WatchSet existingWatchSet = watchService.getWatchSet(pathToWatch);
            // For the same path, the existing watch set is returned and watchedDirectory is left
            // as it was.
            if (existingWatchSet != null && existingWatchSet.getPath().equals(pathToWatch)) {
                // Ignore
                LOGGER.debug("Request to watch directory '" + directoryToWatch + "' ignored as it is already being watched.");
                result = existingWatchSet;
            } else {
                // Clear any existing watch set for this directory
                if (existingWatchSet != null) {
                    // Only a watch set for a different path is removed here. A previously tracked
                    // watchedDirectory is replaced without being unwatched, so call
                    // unwatchActualDir first.
                    watchService.unwatch(existingWatchSet);
                }
                LOGGER.debug("Monitoring: " + pathToWatch);
                result = watchService.watch(pathToWatch);
                watchedDirectory = result;
            }
        } else {
            String msg = "Cannot watch directory '" + directoryToWatch + "'";
            LOGGER.error(msg);
            throw new IllegalArgumentException(msg);
        }
        
        return result;
    }

    public void setWatchService(JNotifyWatchService service) {
        this.watchService = service;
    }
}
