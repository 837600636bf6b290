/*
 * Contract for a per-subscription sync cache: it tracks local entries by path and by guid together
 * with their client and server properties, turns local filesystem events (create, modify, move,
 * delete) into a queue of pending Change objects, and lets the caller drain that queue once the
 * changes are handled. The path event methods and checkExpires return whether any change was
 * queued.
 */
package com.ixlanex.sync.cache;

import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import java.util.List;

import org.alfresco.service.synchronization.api.Change;

public interface Cache
{
    Account getAccount();
    
    Subscription getFolder();

    List<Change> getChanges();

    void removeChanges(List<Change> changes);

    boolean pathCreated(String path, Properties props, String guid, CacheType type, boolean ignore, boolean addChanges);

    boolean pathModified(String path, Properties props, CacheType type, boolean addChanges);

    boolean pathMoved(String path, String toPath, Properties props, CacheType type, boolean addChanges);

    /**
     * When physical is true the entry is dropped at once; otherwise it is only marked as deleted
     * or pending delete.
     */
    boolean pathDeleted(String path, boolean physical, boolean addchanges);
    
    boolean checkExpires();

    Properties pathGetServerProperties(String path);

    Properties pathGetClientProperties(String path);

    String guidToPath(String guid);

    void guidUpdateServerGUID(String guid, String newServerGuid);

    void guidUpdateServerProperties(String guid, Properties props);

    void guidUpdateClientProperties(String guid, Properties props);

    Properties guidGetServerProperties(String guid);

    Properties guidGetClientProperties(String guid);
    
    CacheRecord getRecordByGuid(String guid);
    
    CacheRecord getRecordByPath(String path);
    
    void dump();
}
