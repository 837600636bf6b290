package com.ixlanex.sync.cache;

/**
 * read fills the given CacheData, write stores it, and close empties it.
 */
public interface CachePersistence
{
    /**
     * Read cache from persistence store.
     */
    void read(CacheData data);

    /**
     * Write cache to persistence store.
     */
    void write(CacheData data);

    /**
     * Close resources associated with persistence store.
     */
    void close(CacheData data);
}
