/*
 * Single-method predicate: accept returns whether an item passes.
 */
package com.ixlanex.sync.util;

/**
 * Simple predicate.
 */
public interface Filter<T>
{
    boolean accept( T item );
}
