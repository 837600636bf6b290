/*
 * Wraps another Cache so that each call runs in a load, delegate, optionally save, then clear
 * cycle. read fills the shared CacheData from the persistence store and returns impl; the
 * operation runs on impl; calls that can change records then write the data back; close in a
 * finally block empties the data even when the load or the operation throws. Between calls the
 * state lives only in the store. Every method is synchronized on this instance, so two cycles
 * never overlap on the shared data.
 */
package com.ixlanex.sync.cache;

import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import java.util.List;

import org.alfresco.service.synchronization.api.Change;

/**
 * Delegate the API calls to the implementation, deal with reading/writing persistence.
 */
public class CacheWithPersistence implements Cache
{
    private final CachePersistence persistence;
    private final CacheData data;
    private final Cache impl;

    public CacheWithPersistence(Cache impl, CacheData data, CachePersistence persistence)
    {
        this.impl = impl;
        this.data = data;
        this.persistence = persistence;
    }

    /**
     * The load fills the CacheData given to the constructor, and impl sees that state only if it
     * was built on the same instance.
     */
    public synchronized Cache read()
    {
        persistence.read(data);
        return impl;
    }

    public synchronized void write()
    {
        persistence.write(data);
    }

    public synchronized void close()
    {
        persistence.close(data);
    }

    /**
     * Served directly by impl without loading, so it never depends on the stored records.
     */
    @Override
    public synchronized Account getAccount()
    {
        return impl.getAccount();
    }

    @Override
    public synchronized Subscription getFolder()
    {
        return impl.getFolder();
    }

    /**
     * Read-only calls skip write and only load and clear.
     */
    @Override
    public synchronized List<Change> getChanges()
    {
        try
        {
            return read().getChanges();
        }
        finally
        {
            close();
        }
    }

    /**
     * If the delegated call throws, write is skipped, so the store keeps its earlier state while
     * close still clears memory.
     */
    @Override
    public synchronized void removeChanges(List<Change> changes)
    {
        try
        {
            read().removeChanges(changes);
            write();
        }
        finally
        {
            close();
        }
    }

    /**
     * The result is returned only after write has run; with the JSON store a failed save is logged
     * rather than thrown, so true does not guarantee the change was stored.
     */
    @Override
    public synchronized boolean pathCreated(String path, Properties props, String guid, CacheType type, boolean ignore, boolean addChanges)
    {
        try
        {
            boolean result = read().pathCreated(path, props, guid, type, ignore, addChanges);
            write();
            return result;
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized boolean pathModified(String path, Properties props, CacheType type, boolean addChanges)
    {
        try
        {
            boolean result = read().pathModified(path, props, type, addChanges);
            write();
            return result;
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized boolean pathMoved(String path, String toPath, Properties props, CacheType type, boolean addChanges)
    {
        try
        {
            boolean result = read().pathMoved(path, toPath, props, type, addChanges);
            write();
            return result;
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized boolean pathDeleted(String path, boolean physical, boolean addChanges)
    {
        try
        {
            boolean result = read().pathDeleted(path, physical, addChanges);
            write();
            return result;
        }
        finally
        {
            close();
        }
    }

    /**
     * Runs a full load and save like the other updates, since expiry checking can alter records.
     */
    @Override
    public synchronized boolean checkExpires()
    {
        try
        {
            boolean result = read().checkExpires();
            write();
            return result;
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized Properties pathGetServerProperties(String path)
    {
        try
        {
            return read().pathGetServerProperties(path);
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized Properties pathGetClientProperties(String path)
    {
        try
        {
            return read().pathGetClientProperties(path);
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized String guidToPath(String guid)
    {
        try
        {
            return read().guidToPath(guid);
        }
        finally
        {
            close();
        }
    }

    /**
     * GUID updates change records and are therefore persisted straight away.
     */
    @Override
    public synchronized void guidUpdateServerGUID(String guid, String serverGuid)
    {
        try
        {
            read().guidUpdateServerGUID(guid, serverGuid);
            write();
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized void guidUpdateServerProperties(String guid, Properties server)
    {
        try
        {
            read().guidUpdateServerProperties(guid, server);
            write();
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized void guidUpdateClientProperties(String guid, Properties props)
    {
        try
        {
            read().guidUpdateClientProperties(guid, props);
            write();
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized Properties guidGetServerProperties(String guid)
    {
        try
        {
            return read().guidGetServerProperties(guid);
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized Properties guidGetClientProperties(String guid)
    {
        try
        {
            return read().guidGetClientProperties(guid);
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized CacheRecord getRecordByGuid(String guid)
    {
        try
        {
            return read().getRecordByGuid(guid);
        }
        finally
        {
            close();
        }
    }

    @Override
    public synchronized CacheRecord getRecordByPath(String path)
    {
        try
        {
            return read().getRecordByPath(path);
        }
        finally
        {
            close();
        }
    }

    /**
     * Loads the data first so that impl has stored state to print, then clears it.
     */
    @Override
    public synchronized void dump()
    {
        try
        {
            read().dump();
        }
        finally
        {
            close();
        }
    }
}
