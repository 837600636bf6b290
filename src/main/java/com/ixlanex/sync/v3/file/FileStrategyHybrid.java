/*
 * Applies some watcher events straight to the tree data and hands the rest to the net-effect
 * strategy, which only marks paths dirty. Applied directly are folder creates, folder moves,
 * folder deletes, and file moves to a new parent under the same name. Events registered as
 * expected are consumed and dropped first, as are events with an empty from path. Moves and
 * deletes whose source is already gone but whose target or parent state shows the change was
 * applied are ignored. Actual attributes for creates and moves are read from the tree content.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.TreeContent;
import com.ixlanex.sync.v3.TreeDataImpl;
import com.ixlanex.sync.v3.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStrategyHybrid
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FileStrategyHybrid.class);
    private final FileEventListener listener;
    private final FileExpectedEvents expectedEvents;
    
    /**
     * Constructor
     */
    public FileStrategyHybrid(FileEventListener listener, FileExpectedEvents expectedEvents)
    {
        this.listener = listener;
        this.expectedEvents = expectedEvents;
    }

    /**
     * handle
     * 
     * @param event
     */
    public void handle(FileWatcherEvent event)
    {
        LOGGER.debug("handle "+event);
        
        // This check runs first, so an expected event is consumed even when its path is empty.
        if (expectedEvents.isExpected(event))
        {
            LOGGER.debug("hybridAlgorithm ignoring echo");
            return;
        }
        String from = event.getFrom();
        if ((from == null) || (from.equals("")))
        {
            return;
        }
        String to = event.getTo();
        FileWatcherEvent.Type type = event.getType();

        TreeContent content = listener.getTreeContent();
        TreeDataImpl data = listener.getTreeData();
        FileStrategyNetEffect netEffect = listener.getNetEffect();

        switch (type)
        {
        case created:
            // guid stays null for every content lookup and create in this method.
            String guid = null;
            Attributes attributes = content.getContentActualAttributes(from, guid);
            if (attributes.getType().isFolder())
            {
                Element element = data.getByPath(from, false);
                // A folder already stored at the path leaves nothing to create, so the event is
                // dropped.
                if ((element != null) && element.getAttributes().getType().isFolder())
                {
                    LOGGER.debug("hybridAlgorithm ignoring child : folder create");
                    break;
                }
                
                LOGGER.debug("hybridAlgorithm applying : folder create");
                data.create(from, guid, attributes);
            }
            else
            {
                // File creates are not applied directly; marking them dirty lets the next walk
                // read their content.
                netEffect.handle(event);
            }
            break;
            
        case moved:
            Element elementFrom = data.getByPath(from, false);
            Element elementTo = data.getByPath(to, false);
            
            // Example: a/x.txt to b/x.txt keeps the name and changes the parent, so it qualifies
            // for the file reparent branches; a/x.txt to a/y.txt does not.
            boolean sameName = Utils.toName(from).equals(Utils.toName(to));
            boolean sameParent = Utils.toParent(from).equals(Utils.toParent(to));
            
            // A stored folder moving to a free target is applied. A folder move whose source is
            // gone and whose target is already stored is dropped, as happens when that move was
            // already applied.
            if ((elementFrom != null) && elementFrom.getAttributes().isFolder() && (elementTo == null))
            {
                LOGGER.debug("hybridAlgorithm applying : folder move");
                guid = null;
                Attributes actualToAttributes = content.getContentActualAttributes(to, guid);
                data.move(from, to, actualToAttributes);
            }
            else if ((elementFrom == null) && (elementTo != null) && elementTo.getAttributes().isFolder())
            {
                LOGGER.debug("hybridAlgorithm ignoring child : folder move");
            }
            else if (sameName && (! sameParent) && (elementFrom != null) && elementFrom.getAttributes().isFile() && (elementTo == null))
            {
                LOGGER.debug("hybridAlgorithm applying : file reparent / parent rename");
                guid = null;
                Attributes actualToAttributes = content.getContentActualAttributes(to, guid);
                data.move(from, to, actualToAttributes);
            }
            else if (sameName && (! sameParent) && (elementFrom == null) && (elementTo != null) && elementTo.getAttributes().isFile())
            {
                LOGGER.debug("hybridAlgorithm ignoring child : file reparent");
            }
            else
            {
                netEffect.handle(event);
            }
            break;
            
        case updated:
            Element element = data.getByPath(from, false);
            // Updates on a stored folder are dropped; file updates and unknown paths go to the
            // net-effect strategy.
            if ((element != null) && element.getAttributes().isFolder())
            {
                LOGGER.debug("hybridAlgorithm ignoring : folder update");
            }
            else
            {
                netEffect.handle(event);
            }
            break;
            
        case deleted:
            element = data.getByPath(from, false);
            String parentPath = Utils.toParent(from);
            // A null parent path is treated as a missing parent element.
            Element parentElement = (parentPath == null ? null : data.getByPath(parentPath, false));
            if ((element != null) && element.getAttributes().isFolder())
            {
                LOGGER.debug("hybridAlgorithm applying : folder delete");
                data.remove(from);
            }
            else if ((element == null) && (parentElement == null))
            {
                // A path with neither itself nor its parent stored is dropped, as happens after
                // its folder was removed by an earlier delete.
                LOGGER.debug("hybridAlgorithm ignoring child : file delete");
            }
            else
            {
                // A file delete under a stored parent is only marked dirty; the walk then finds
                // the path missing and records it as gone.
                netEffect.handle(event);
            }
            break;
        }
    }
}
