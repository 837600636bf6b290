package com.ixlanex.sync.events;

/**
 * Don't accept changes to files bigger than 1GB
 */

public class SizeFilter {
    
    /**
     * 1024*1024*1024 = 1,073,741,824 bytes, which still fits in int arithmetic before widening to
     * long.
     */
    private static final long MAX_SIZE = 1024*1024*1024;

    /**
     * Return true for reasonable sized files. File size of -1 is
     * regarded as reasonable.
     * @param sizeInBytes the size of the reported file
     * @return true for reasonable sized files
     */
    public boolean accept(final long sizeInBytes) {
        // Any negative size, such as -1 for unknown, always passes. Exactly 1GB passes too.
        return (sizeInBytes <= MAX_SIZE);
    }
}
