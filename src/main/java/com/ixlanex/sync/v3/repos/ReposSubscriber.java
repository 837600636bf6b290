/*
 * Value object for a registered subscriber: the account, the subscriber id and the sync service
 * URL, all required to be non-null and fixed after construction. Equality and hashing use all
 * three fields.
 */
package com.ixlanex.sync.v3.repos;

import java.util.Objects;

public class ReposSubscriber
{
    private final ReposAccount account;
    private final String subscriberId;
    private final String syncUrl;

    public ReposSubscriber(ReposAccount account, String subscriberId, String syncUrl)
    {
        // Each null is rejected here with an IllegalArgumentException, so the getters never return
        // null.
        if (account == null)
            throw new IllegalArgumentException("null account");

        if (subscriberId == null)
            throw new IllegalArgumentException("null subscriberId");

        if (syncUrl == null)
            throw new IllegalArgumentException("null syncUrl");

        this.account = account;
        this.subscriberId = subscriberId;
        this.syncUrl = syncUrl;
    }

    public ReposAccount getAccount()
    {
        return account;
    }

    public String getSubscriberId()
    {
        return subscriberId;
    }

    public String getSyncUrl()
    {
        return syncUrl;
    }

    @Override
    public String toString()
    {
        return "ReposSubscriber[" + account + "," + subscriberId + "," + syncUrl + "]";
    }

    @Override
    public int hashCode()
    {
        // The hash is ((7·19 + h(account))·19 + h(subscriberId))·19 + h(syncUrl) in int
        // arithmetic, wrapping on overflow. Equal subscribers get equal hashes because equals
        // compares the same three fields.
        int hash = 7;
        hash = 19 * hash + Objects.hashCode(this.account);
        hash = 19 * hash + Objects.hashCode(this.subscriberId);
        hash = 19 * hash + Objects.hashCode(this.syncUrl);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        // Comparing exact classes means an instance of a subclass never equals a plain subscriber,
        // even when its fields match.
        if (getClass() != obj.getClass())
            return false;

        final ReposSubscriber other = (ReposSubscriber)obj;
        if (!Objects.equals(this.account, other.account))
            return false;

        if (!Objects.equals(this.subscriberId, other.subscriberId))
            return false;

        if (!Objects.equals(this.syncUrl, other.syncUrl))
            return false;

        return true;
    }
 }
