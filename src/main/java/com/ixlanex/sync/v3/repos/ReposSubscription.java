/*
 * Describes one subscription: its subscriber, subscription id, subscribed path and root node id,
 * plus an optional name, title, path type, path creator and sub-path. Only the first four take
 * part in equals, hashCode and toString. Two subscriptions that differ only in the optional fields
 * are therefore equal and hash alike.
 */
package com.ixlanex.sync.v3.repos;

import java.util.Objects;

public class ReposSubscription
{
    private final ReposSubscriber subscriber;
    private final String subscriptionId;
    private final String path;
    private final String rootGuid;
    private final String name;
    private final String title;
    private final ReposPathType pathType;
    private final String pathCreator;
    private final String subPath;

    public ReposSubscription(ReposSubscriber subscriber, String subscriptionId, String path,
                        String rootGuid, String name, String title, ReposPathType pathType,
                        String pathCreator, String subPath)
    {
        // No argument is checked, so any field, including subscriber and subscriptionId, may be
        // null; equals and hashCode go through Objects and accept that.
        this.subscriber = subscriber;
        this.subscriptionId = subscriptionId;
        this.path = path;
        this.rootGuid = rootGuid;
        this.name = name;
        this.title = title;
        this.pathType = pathType;
        this.pathCreator = pathCreator;
        this.subPath = subPath;
    }

    /**
     * The argument order differs from the full constructor: path comes before subscriptionId here,
     * and the call below swaps them into place. The five optional fields are left null.
     */
    public ReposSubscription(ReposSubscriber subscriber, String path, String subscriptionId,
                        String rootGuid)
    {
        this(subscriber, subscriptionId, path, rootGuid, null, null, null, null, null);
    }

    public ReposSubscriber getSubscriber()
    {
        return subscriber;
    }

    public String getSubscriptionId()
    {
        return subscriptionId;
    }

    public String getPath()
    {
        return path;
    }

    public String getRootGuid()
    {
        return rootGuid;
    }

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    public ReposPathType getPathType()
    {
        return pathType;
    }

    public String getPathCreator()
    {
        return pathCreator;
    }

    public String getSubPath()
    {
        return subPath;
    }

    @Override
    public String toString()
    {
        return "ReposSubscription[subscriber=" + subscriber + ",path=" + path
               + ",subscription=" + subscriptionId + ",root=" + rootGuid + "]";
    }

    @Override
    public int hashCode()
    {
        // Same scheme as the subscriber's hash but with multiplier 53: (((7·53 + h(subscriber))·53
        // + h(subscriptionId))·53 + h(path))·53 + h(rootGuid), wrapping on overflow. The
        // subscriber's own hash is folded in.
        int hash = 7;
        hash = 53 * hash + Objects.hashCode(this.subscriber);
        hash = 53 * hash + Objects.hashCode(this.subscriptionId);
        hash = 53 * hash + Objects.hashCode(this.path);
        hash = 53 * hash + Objects.hashCode(this.rootGuid);
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;

        // Exact class comparison, so subclass instances never equal a plain subscription.
        if (getClass() != obj.getClass())
            return false;

        final ReposSubscription other = (ReposSubscription)obj;
        if (!Objects.equals(this.subscriber, other.subscriber))
            return false;

        if (!Objects.equals(this.subscriptionId, other.subscriptionId))
            return false;

        if (!Objects.equals(this.path, other.path))
            return false;

        if (!Objects.equals(this.rootGuid, other.rootGuid))
            return false;

        return true;
    }


}
