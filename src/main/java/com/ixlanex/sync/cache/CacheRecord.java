/*
 * Holds one cache entry: its id, the id of its parent record, its GUID, server and client
 * properties, state and type. The static nextId counter is saved and restored by the persistence
 * layer.
 */
package com.ixlanex.sync.cache;

import com.ixlanex.sync.filestore.Properties;

public class CacheRecord
{
    /**
     * Increment for each new record.
     * Written to persistence and read from persistence.
     */
    public static long nextId = 1;

    public long id;
    /**
     * Null marks a top-level record whose parent is the subscription itself.
     */
    public Long parentId;
    public String guid;
    public Properties serverProps;
    public Properties clientProps;
    public CacheState state;
    public long stateLastMod;
    public CacheType type;

    @Override
    public String toString()
    {
        return "Rec[" +
            "id="+id+
            ", pId="+parentId+
            ", guid="+guid+
            ", state="+state+
            ", "+type+
            ", s="+serverProps+
            ", c="+clientProps+
            "]";
    }
}
