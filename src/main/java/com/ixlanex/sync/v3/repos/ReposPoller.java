/*
 * Fetches one batch of changes for a subscription. It starts a sync, polls for the result until it
 * is ready or the attempts run out, and then ends the sync. A null return means no result arrived
 * in time, so callers must tell null apart from an empty list.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.SyncException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposPoller
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReposPoller.class);

    private static final int MAX_GET_ATTEMPTS = 20;
    /**
     * Milliseconds, as taken by Thread.sleep.
     */
    private static final int GET_DELAY_PERIOD = 500;

    private final ReposSyncAPI syncAPI;
    private final ReposSubscription subscription;

    public ReposPoller(ReposSubscription subscription)
    {
        this.syncAPI = new ReposSyncAPI(subscription);
        this.subscription = subscription;
    }

    public List<Change> poll() throws SyncException, IOException
    {
        String syncId = syncAPI.start();
        LOGGER.trace("poll start " + syncId);

        int count = 0;
        List<Change> changes = null;
        // Each miss is followed by a sleep, including the twentieth, so a batch that never arrives
        // costs 20 gets and 20 × 500 ms = 10 s of sleeping.
        while (count++ < MAX_GET_ATTEMPTS)
        {
            changes = syncAPI.get(syncId);
            LOGGER.trace("poll get [" + count + "] " + (changes == null ? "not ready" : changes.size() + " changes"));
            if (changes != null)
                break;
            try
            {
                Thread.sleep(GET_DELAY_PERIOD);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller and stops polling, leaving changes
                // null unless a result had already arrived.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (changes == null)
        {
            LOGGER.warn("poll get giving up after " + MAX_GET_ATTEMPTS + " attempts");
        }
        else
        {
            if (LOGGER.isDebugEnabled())
            {
                if (changes.isEmpty())
                    LOGGER.trace("poll get results empty");
                for (Change c : changes)
                    LOGGER.trace("poll get results " + c.toString());
            }
            
            try
            {
                // End is sent only after a result arrived, and its failures are swallowed so the
                // changes are still returned.
                syncAPI.end(syncId);
                LOGGER.trace("poll end");
            }
            catch (SyncException | IOException ignore) { }
        }

        LOGGER.debug("poll syncId=" + syncId + " numChanges=" + (changes == null ? 0 : changes.size())
                + " sub.path=" + subscription.getPath());
        return changes;
    }
}
