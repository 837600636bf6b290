/*
 * Routes each incoming Event to a typed handler, so a listener can react to tree, syncer,
 * subscription, network and file-watcher events by overriding only the hooks it needs. onEvent
 * tests the event against a fixed chain of instanceof checks and casts it to the first type that
 * matches. Tree change and tree element events are then split again by their type value into
 * separate add, update or remove hooks. Every hook here is an empty method, so an event is dropped
 * without error if its hook is not overridden or its class matches none of the checks.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;
import com.ixlanex.sync.v3.events.EventListener;
import com.ixlanex.sync.v3.file.FileMoveBetweenSubscriptionsEvent;
import com.ixlanex.sync.v3.file.FileWatcherEvent;
import com.ixlanex.sync.v3.repos.ReposMoveSubscriptionEvent;
import com.ixlanex.sync.v3.repos.ReposRemoveSubscriptionEvent;
import com.ixlanex.sync.v3.repos.ReposUnknownSubscriptionEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncBeginEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncEndEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncErrorEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncLogEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncProgressEvent;
import com.ixlanex.sync.v3.syncer.SyncerSyncRequestEvent;

public abstract class AbstractEventListener implements EventListener
{
    @Override
    public void onEvent(Event event)
    {
             // The checks run top to bottom and stop at the first match, so if one of these event
             // classes extends another, the one tested earlier receives the event and the later
             // hook is never called for it. A null event fails every instanceof test and is
             // ignored.
             if (event instanceof TreeChangeEvent)                          onTreeChangeEvent               ((TreeChangeEvent)event);
        else if (event instanceof TreeElementEvent)                         onTreeElementEvent              ((TreeElementEvent)event);
        else if (event instanceof TreeWalkRequestEvent)                     onTreeWalkRequestEvent          ((TreeWalkRequestEvent)event);
        else if (event instanceof TreeInitialWalkEndEvent)                  onTreeInitialWalkEndEvent       ((TreeInitialWalkEndEvent)event);
        else if (event instanceof TreePollRequestEvent)                     onTreePollRequestEvent          ((TreePollRequestEvent)event);
        else if (event instanceof TreePollEndEvent)                         onTreePollEndEvent              ((TreePollEndEvent)event);
        else if (event instanceof SyncerSyncRequestEvent)                   onSyncerSyncRequestEvent        ((SyncerSyncRequestEvent)event);
        else if (event instanceof SyncerSyncBeginEvent)                     onSyncerSyncBeginEvent          ((SyncerSyncBeginEvent)event);
        else if (event instanceof SyncerSyncProgressEvent)                  onSyncerSyncProgressEvent       ((SyncerSyncProgressEvent)event);
        else if (event instanceof SyncerSyncEndEvent)                       onSyncerSyncEndEvent            ((SyncerSyncEndEvent)event);
        else if (event instanceof SyncerSyncLogEvent)                       onSyncerSyncLogEvent            ((SyncerSyncLogEvent)event);
        else if (event instanceof SyncerSyncErrorEvent)                     onSyncerSyncErrorEvent          ((SyncerSyncErrorEvent)event);
        else if (event instanceof ReposMoveSubscriptionEvent)               onReposMoveSubscriptionEvent    ((ReposMoveSubscriptionEvent)event);
        else if (event instanceof ReposRemoveSubscriptionEvent)             onReposRemoveSubscriptionEvent  ((ReposRemoveSubscriptionEvent)event);
        else if (event instanceof ReposUnknownSubscriptionEvent)            onReposUnknownSubscriptionEvent ((ReposUnknownSubscriptionEvent)event);
        else if (event instanceof NetworkErrorEvent)                        onNetworkErrorEvent             ((NetworkErrorEvent)event);
        else if (event instanceof FileWatcherEvent)                         onFileWatcherEvent              ((FileWatcherEvent)event);
        else if (event instanceof FileMoveBetweenSubscriptionsEvent)        onFileMoveBetweenSubscriptionsEvent((FileMoveBetweenSubscriptionsEvent)event);
    }
            
    public void onTreeChangeEvent(TreeChangeEvent event)
    {
        // Only add and remove are handled for tree changes. Any other type value reaches the
        // default branch and throws IllegalStateException, which propagates out of onEvent to
        // whoever delivered the event. A null type throws NullPointerException from the switch
        // itself.
        switch (event.getType())
        {
            case add:
            {
                onTreeChangeAddEvent(event);
                break;
            }
            case remove:
            {
                onTreeChangeRemoveEvent(event);
                break;
            }
            default:
            {
                throw new IllegalStateException("unexpected TreeChangeEvent.Type");
            }
        }
    }
        
    public void onTreeElementEvent(TreeElementEvent event)
    {
        // Same split as for tree changes, with update as a third case; any other type throws
        // IllegalStateException.
        switch (event.getType())
        {
            case add:
            {
                onTreeElementAddEvent(event);
                break;
            }
            case update:
            {
                onTreeElementUpdateEvent(event);
                break;
            }
            case remove:
            {
                onTreeElementRemoveEvent(event);
                break;
            }
            default:
            {
                throw new IllegalStateException("unexpected TreeElementEvent.Type");
            }
        }
    }
        
    /**
     * The default hooks do nothing, so a subclass can override just one of them. onTreeChangeEvent
     * and onTreeElementEvent are public too, so overriding either replaces the per-type split, and
     * these add, update and remove hooks are then reached only if the override calls super.
     */
    public void       onTreeElementAddEvent        (TreeElementEvent event) {}
    public void       onTreeElementUpdateEvent     (TreeElementEvent event) {}
    public void       onTreeElementRemoveEvent     (TreeElementEvent event) {}
    public void       onTreeChangeAddEvent         (TreeChangeEvent event) {}
    public void       onTreeChangeRemoveEvent      (TreeChangeEvent event) {}
    public void       onTreeWalkRequestEvent       (TreeWalkRequestEvent event) {}
    public void       onTreeInitialWalkEndEvent    (TreeInitialWalkEndEvent event) {}
    public void       onTreePollRequestEvent       (TreePollRequestEvent event) {}
    public void       onTreePollEndEvent           (TreePollEndEvent event) {}
    public void       onSyncerSyncRequestEvent     (SyncerSyncRequestEvent event) {}
    public void       onSyncerSyncBeginEvent       (SyncerSyncBeginEvent event) {}
    public void       onSyncerSyncProgressEvent    (SyncerSyncProgressEvent event) {}
    public void       onSyncerSyncEndEvent         (SyncerSyncEndEvent event) {}
    public void       onSyncerSyncLogEvent         (SyncerSyncLogEvent event) {}
    public void       onSyncerSyncErrorEvent       (SyncerSyncErrorEvent event) {}
    public void       onFileMoveBetweenSubscriptionsEvent(FileMoveBetweenSubscriptionsEvent event) {}

    /**
     * Subscription, network and file-watcher hooks are no-ops like the rest; the order of checks
     * in onEvent, not the order of declarations here, decides which hook an event reaches.
     */
    public void       onReposMoveSubscriptionEvent (ReposMoveSubscriptionEvent event) {}
    public void       onReposRemoveSubscriptionEvent(ReposRemoveSubscriptionEvent event) {}
    public void       onReposUnknownSubscriptionEvent(ReposUnknownSubscriptionEvent event) {}
    public void       onNetworkErrorEvent          (NetworkErrorEvent event) {}
    public void       onFileWatcherEvent           (FileWatcherEvent event) {}
}
