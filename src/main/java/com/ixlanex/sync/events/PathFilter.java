package com.ixlanex.sync.events;

/**
 * Interface definition for event filters.
 * Implementing classes filter event paths so that rejected paths
 * are not included in the list of paths that will be processed.
 */
public interface PathFilter {
    /**
     * Returns true to keep the path and false to drop it.
     */
    public boolean accept(final String absolutePath);
}
