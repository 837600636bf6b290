package com.ixlanex.sync.events;

import com.ixlanex.sync.manager.v2algorithm.ConflictUtils;

/**
 * This class determines whether an event applied to a path should be accepted
 * or rejected based on whether the path is a conflict path.
 */
public class PathFilterConflict implements PathFilter {

    /**
     * Determines whether the given absolute file path should be processed,
     * based on whether the path is associated with a conflicted file.
     * @param absolutePath the absolute path for the file
     * @return true if the operation on the given file is to be accepted and processed; false
     *         otherwise
     */
    @Override
    public boolean accept(final String absolutePath) {
        // A null path is accepted, so events without a path pass through this filter.
        if (absolutePath==null) {
            return true;
        }
        // Drops any path that ConflictUtils reports as a conflict path.
        return ! ConflictUtils.isConflictPath(absolutePath);
    }

}
