package com.ixlanex.sync.cache;

/**
 * Every record in the cache gets passed to the updater.
 */
public interface CacheVisitor
{
    /**
     * The path is passed separately because records do not store their own path.
     */
    void visit(String path, final CacheRecord record);
}
