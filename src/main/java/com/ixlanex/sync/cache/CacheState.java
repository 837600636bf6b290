package com.ixlanex.sync.cache;

/**
 * For a given record in the cache.
 */
public enum CacheState
{
    /**
     * Stored by name in the JSON file, so renaming a constant breaks reading saved caches.
     */
    normal, pendingCreate, pendingDelete, deleted
}
