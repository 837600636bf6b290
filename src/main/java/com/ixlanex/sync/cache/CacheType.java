package com.ixlanex.sync.cache;

/**
 * For a given record in the cache.
 */
public enum CacheType
{
    /**
     * Stored by name. unknown is used when a saved record has neither type nor isFolder.
     */
    file, folder, unknown
}
