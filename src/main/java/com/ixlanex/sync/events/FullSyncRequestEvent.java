/*
 * Requests a full sync for a map of accounts to their syncers; the full sync handler walks the map
 * and runs each syncer.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.manager.Syncer;
import com.ixlanex.sync.model.Account;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FullSyncRequestEvent extends AbstractSyncEvent
{
    private final Map<Account, List<Syncer>> accountsAndSyncers;

    public FullSyncRequestEvent(Map<Account, List<Syncer>> requestData)
    {
        super();
        // Keeps the caller's map without copying, so later changes to it show in this event.
        this.accountsAndSyncers = requestData;
    }

    public Map<Account, List<Syncer>> getRequestData()
    {
        // Read-only view of the same map: callers cannot change it through the view, but changes
        // to the original still appear.
        return Collections.unmodifiableMap(accountsAndSyncers);
    }

    @Override
    public String toString()
    {
        Map<Account, Integer> syncerCountPerAccount = new HashMap<>();
        for (Map.Entry<Account, List<Syncer>> entry : accountsAndSyncers.entrySet())
        {
            // For example, two accounts with three and one syncers print as "2 accounts with [3,
            // 1] syncers", in HashMap order.
            syncerCountPerAccount.put(entry.getKey(), entry.getValue().size());
        }
        StringBuilder result = new StringBuilder();
        result.append(FullSyncRequestEvent.class.getSimpleName())
                .append(" (").append(accountsAndSyncers.size()).append(" accounts with ").append(syncerCountPerAccount.values()).append(" syncers)");
        return result.toString();
    }

    @Override
    public boolean equals(Object otherObject)
    {
        if (this == otherObject)
        {
            return true;
        }

        if (otherObject instanceof FullSyncRequestEvent)
        {
            FullSyncRequestEvent that = (FullSyncRequestEvent) otherObject;
            // Two requests built at different milliseconds are unequal even when their maps are
            // equal.
            return (this.creationTime == that.creationTime && this.accountsAndSyncers.equals(that.accountsAndSyncers));
        }
        else
        {
            return false;
        }
    }

    @Override
    public int hashCode()
    {
        return 3 * Long.valueOf(creationTime).hashCode() + 5 * accountsAndSyncers.hashCode();
    }

}
