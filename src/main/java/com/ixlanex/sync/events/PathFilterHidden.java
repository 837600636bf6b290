package com.ixlanex.sync.events;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class determines whether an event applied to a path should be accepted
 * or rejected based on whether the event is associated with a hidden file.
 */

public class PathFilterHidden implements PathFilter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PathFilterHidden.class);
    
    @Override
    public boolean accept(final String absolutePath) {
        try {
            if (absolutePath==null) {
                return true;
            }
            Path path = Paths.get(absolutePath);
            // A path that no longer exists, for example after a delete, cannot be checked for
            // being hidden, so it is accepted.
            boolean exists = Files.exists(path);
            if (! exists) {
                LOGGER.debug(absolutePath + " not exists, accepting");
                return true;
            }
            boolean hidden = Files.isHidden(path);
            LOGGER.debug(absolutePath + " hidden=" + hidden + ", " + (hidden ? "rejecting" : "accepting"));
            return ! hidden;
        }
        catch (IOException e) {
            LOGGER.error("isHidden caught", e);
            // If the hidden flag cannot be read, the path is rejected rather than processed.
            return false;
        }
    }
}
