/*
 * Applies single sync operations from one tree to the other tree held by the shared SyncerContext.
 * Each public method takes a change, finds the source tree by the change's tree name and the
 * target as the other tree, looks up elements by guid, and calls the matching content operation on
 * the target tree. It then records the result through the syncer's log, with the content path of
 * each side. File content is streamed through a wrapper that emits progress events. When the
 * source tree is not the master, create, update, rename and reparent write the resulting modified
 * time back to the source tree, so that it holds the master's value. The conflict, conflictPath
 * and move methods always act on the slave tree.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.Tree;
import com.ixlanex.sync.v3.Utils;
import com.ixlanex.sync.v3.events.Event;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syncer methods.
 */
public class SyncerMethods
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncerMethods.class);

    private final SyncerContext context;

    public SyncerMethods(SyncerContext context)
    {
        this.context = context;
    }

    /**
     * Returns null when the tree or the element is missing. This lets log be called with an absent
     * side, as remove does for its target.
     */
    private String getContentPath(Tree tree, Element element)
    {
        if (tree == null || element == null)
        {
            return null;
        }

        String path = element.getPath();
        String guid = element.getGuid();
        return tree.getContentPath(path, guid);
    }

    /**
     * The name is passed through unchanged, and each side is turned into a tree content path,
     * which may be null.
     */
    private void log(String name, Tree sourceTree, Element sourceElement, Tree targetTree, Element targetElement)
    {
        String from = getContentPath(sourceTree, sourceElement);
        String to = getContentPath(targetTree, targetElement);
        context.getSyncer().log(name, from, to);
    }

    /**
     * The operation index, file name and syncer are read once, when the stream is wrapped, so
     * every progress event for that stream reports those values. The events emitter is looked up
     * again on each progress call.
     */
    private ProgressInputStream.Listener createProgressListener()
    {
        final int operationIndex = context.getOperationIndex();
        final String fileName = context.getFileName();
        final Syncer syncer = context.getSyncer();

        return new ProgressInputStream.Listener()
        {
            @Override
            public void onInputStreamProgress(double percentage, long speed)
            {
                Event event = new SyncerSyncProgressEvent(syncer,
                                                          operationIndex,
                                                          fileName,
                                                          percentage,
                                                          speed);
                context.getEvents().emit(event);
            }
        };
    }

    /**
     * The size is passed through for the stream to report progress against, and the path goes with
     * it.
     */
    private InputStream withProgress(InputStream input, long size, String path)
    {
        return new ProgressInputStream(input, size, path, createProgressListener(), context);
    }

    /**
     * Folders return at once, and so do files whose actual modified time is not newer than the
     * expected one. For example, expected 1000 and actual 1000 passes, while actual 1500 updates
     * the tree's attributes to 1500 and then throws.
     */
    private void checkForLateUpdateConflict(Element element, Tree tree) {
        if (element.getAttributes().isFolder()) {
            return;
        }

        // check target for concurrent modification conflict immediately before update
        // (ignore folders because they do not have content)
        // TODO this is still not actually atomic as another actor may write to the file after the check
        String path = element.getPath();
        String guid = element.getGuid();
        Attributes actualAttributes = tree.getContentActualAttributes(path, guid);
        long actualModified = actualAttributes.getModified();
        long expectedModified = element.getAttributes().getModified();
        if (actualModified <= expectedModified)
        {
            LOGGER.debug("checkForLateUpdateConflict ok");
            return; // ok
        }
        LOGGER.debug("checkForLateUpdateConflict detected conflict actual="+actualModified+" expected="+expectedModified);
        // The attribute update is made while the tree's change source is user. The finally block
        // puts sync back even if the update throws, and the exception below is thrown only after
        // that.
        tree.setChangeSource(ChangeSource.user);
        try {
            // override snapshot expectation with current modification state
            tree.update(path, actualAttributes);
        } finally {
            tree.setChangeSource(ChangeSource.sync);
        }
        throw new IllegalStateException("late concurrent update conflict actual="+actualModified + " expected="+expectedModified);
    }

    /**
     * Compares only the last path segment of the element's recorded path with that of the
     * content's actual path. A move into another folder that keeps the name does not trip this
     * check. A different name throws before the rename is applied.
     */
    private void checkForLateConcurrentRenameConflict(Element element, Tree tree) {
        String path = element.getPath();
        String name = Utils.toName(path);
        String currentPath = tree.getContentActualPath(path, element.getGuid());
        String currentName = Utils.toName(currentPath);
        if (!currentName.equals(name)) {
            throw new IllegalStateException("late concurrent rename conflict");
        }
    }

    /**
     * Creates the source element on the target tree, either as a folder or as a streamed file. The
     * operation is skipped without a log entry when the guid already exists on the target or when
     * the source has no content stream.
     */
    public void create(Change change)
    {
        LOGGER.debug("create "+change);

        String treeName = change.getTreeName();
        Tree sourceTree = context.getTreeByName(treeName);
        Tree targetTree = context.getOtherTreeByName(treeName);
        Element sourceElement = sourceTree.getById(change.getElementId());
        ElementType eType = sourceElement.getAttributes().getType();
        String sourcePath = sourceElement.getPath();
        String sourceGuid = sourceElement.getGuid();
        String sourceParentGuid = change.getParentGuid();
        long modified = change.getToModified();
        long size = change.getToSize();

        // ignore phantom create
        Element targetElement = targetTree.getByGuid(sourceGuid, false);
        // The guid is looked up with deleted elements excluded, so a deleted target element with
        // the same guid does not block a new create.
        if (targetElement != null)
        {
            LOGGER.debug("create ignoring already exists");
            return;
        }

        switch (eType)
        {
            case folder:
                // When the source is the slave, null is passed and the target assigns the guid.
                // That guid is linked back to the source element further down.
                targetElement = targetTree.createContentFolder(sourcePath,
                                                               sourceTree.isMaster() ? sourceGuid : null, // only master assigns the guid
                                                               modified,
                                                               sourceParentGuid);
                break;

            case file:
                // A null stream returns before anything is created, linked or logged.
                InputStream input = sourceTree.readContentFile(sourcePath, sourceGuid);
                if (input != null)
                {
                    input = withProgress(input, size, sourcePath);
                    try
                    {
                        targetElement = targetTree.createContentFile(sourcePath,
                                                                     sourceTree.isMaster() ? sourceGuid : null, // only master assigns the guid
                                                                     modified,
                                                                     sourceParentGuid,
                                                                     input);
                    }
                    finally
                    {
                        if (input != null)
                        {
                            IOUtils.closeQuietly(input);
                        }
                    }
                }
                else
                {
                    // eg. when size < 0 there is no actual source content for the file
                    // just skip the operation instead of throwing an exception
                    LOGGER.debug("create ignoring document without a content stream (size < 0)");
                    return;
                }
                break;

            default:
                throw new IllegalArgumentException("unhandled type: "+eType);
        }

        // Any other type falls to the default branch and throws, so reaching this point means the
        // target tree returned null for a folder or file create.
        if (targetElement == null)
        {
            throw new IllegalStateException("target element null");
        }

        if (!sourceTree.isMaster())
        {
            // Links the slave element to the guid and modified time the master side now holds.
            sourceTree.link(sourceElement.getId(), targetElement.getGuid(), targetElement.getAttributes().getModified());
        }

        log("create", sourceTree, sourceElement, targetTree, targetElement);
    }

    /**
     * Removes the element with the change's guid from the tree opposite the change. The removed
     * element is logged as the "from" side, with no "to" side.
     */
    public void remove(Change change)
    {
        LOGGER.debug("remove "+change);

        String treeName = change.getTreeName();
        Tree targetTree = context.getOtherTreeByName(treeName);
        String sourcePath = change.getToPath();
        String sourceGuid = change.getGuid();

        Element targetElement = targetTree.getByGuid(sourceGuid);

        // Runs before removal, so a target file modified after the snapshot stops the remove with
        // an exception instead of deleting the newer content.
        checkForLateUpdateConflict(targetElement, targetTree);

        targetElement = targetTree.removeContent(sourcePath, sourceGuid);

        log("remove", targetTree, targetElement, null, null);
    }

    /**
     * Copies the source file's content over the target after the late update check. A missing
     * source stream skips the update without a log entry.
     */
    public void update(Change change)
    {
        LOGGER.debug("update "+change);

        String treeName = change.getTreeName();
        Tree sourceTree = context.getTreeByName(treeName);
        Tree targetTree = context.getOtherTreeByName(treeName);
        long sourceElementId = change.getElementId();
        String sourcePath = change.getToPath();
        String sourceGuid = change.getGuid();
        long modified = change.getToModified();
        long size = change.getToSize();

        Element sourceElement = sourceTree.getByGuid(sourceGuid);
        Element targetElement = targetTree.getByGuid(sourceGuid);

        // If the target file is newer than expected, this throws before the source stream is
        // opened.
        checkForLateUpdateConflict(targetElement, targetTree);

        InputStream input = sourceTree.readContentFile(sourcePath, sourceGuid);
        if (input != null)
        {
            input = withProgress(input, size, sourcePath);
            try
            {
                targetElement = targetTree.updateContentFile(sourcePath, sourceGuid, modified, input);
            }
            finally
            {
                if (input != null)
                {
                    IOUtils.closeQuietly(input);
                }
            }

            if (!sourceTree.isMaster())
            {
                // Stores the master's new modified time against the slave element's id.
                sourceTree.setMasterModified(sourceElementId, targetElement.getAttributes().getModified());
            }

            log("update", sourceTree, sourceElement, targetTree, targetElement);
        }
        else
        {
            // eg. when size < 0 there is no actual source content for the file
            // just skip the operation instead of throwing an exception
            LOGGER.debug("update ignoring document without a content stream");
        }
    }

    /**
     * The change's "to" value is the new name, and the before and after elements are both logged
     * from the target tree.
     */
    public void rename(Change change)
    {
        LOGGER.debug("rename " + change);

        String treeName = change.getTreeName();
        Tree sourceTree = context.getTreeByName(treeName);
        Tree targetTree = context.getOtherTreeByName(treeName);
        long sourceElementId = change.getElementId();
        String sourcePath = change.getToPath();
        String sourceGuid = change.getGuid();
        long modified = change.getToModified();
        String toName = change.getTo();

        Element targetElementBefore = targetTree.getByGuid(sourceGuid);

        // The name check runs before the rename, so a target renamed by someone else since the
        // snapshot fails instead of being renamed again.
        checkForLateConcurrentRenameConflict(targetElementBefore, targetTree);

        Element targetElementAfter = targetTree.renameContent(sourcePath, sourceGuid, modified, toName);

        if (!sourceTree.isMaster())
        {
            sourceTree.setMasterModified(sourceElementId, targetElementAfter.getAttributes().getModified());
        }

        log("rename", targetTree, targetElementBefore, targetTree, targetElementAfter);
    }

    /**
     * Moves the target element under the parent whose guid is the change's "to" value. Unlike
     * rename and update, no late conflict check runs first.
     */
    public void reparent(Change change)
    {
        LOGGER.debug("reparent " + change);

        String treeName = change.getTreeName();
        Tree sourceTree = context.getTreeByName(treeName);
        Tree targetTree = context.getOtherTreeByName(treeName);
        long sourceElementId = change.getElementId();
        String sourcePath = change.getToPath();
        String sourceGuid = change.getGuid();
        long modified = change.getToModified();
        String toParentGuid = change.getTo();

        Element targetElementBefore = targetTree.getByGuid(sourceGuid);

        Element targetElementAfter = targetTree.reparentContent(sourcePath, sourceGuid, modified, toParentGuid);

        if (!sourceTree.isMaster())
        {
            sourceTree.setMasterModified(sourceElementId, targetElementAfter.getAttributes().getModified());
        }

        log("reparent", targetTree, targetElementBefore, targetTree, targetElementAfter);
    }

    /**
     * Builds a reverse change named for the other tree, with from and to swapped and the path
     * taken from that tree's current element. Passing it to rename or reparent therefore applies
     * it back to the change's own tree. For example, a slave rename from a.txt to b.txt becomes a
     * master-named change from b.txt to a.txt, applied to the slave. Changes that are neither
     * renames nor reparents do nothing.
     */
    public void undo(Change change)
    {
        LOGGER.debug("undo " + change);

        Tree otherTree = context.getOtherTreeByName(change.getTreeName());
        String path = otherTree.getByGuid(change.getGuid()).getPath();
        Change undo = change.newTreeName(otherTree.getName())
                            .newPath(path)
                            .newFromAndTo(change.getTo(), change.getFrom());
        if (change.isRename())
        {
            rename(undo);
        }
        else if (change.isReparent())
        {
            reparent(undo);
        }
    }

    public void conflict(Change change)
    {
        LOGGER.debug("conflict " + change);

        // Deleted elements are excluded from the guid lookup, and the path fallback only serves to
        // find a "before" element for the log.
        Tree targetTree = context.getSlaveTree();
        String sourcePath = change.getToPath();
        String sourceGuid = change.getGuid();

        Element targetElementBefore = targetTree.getByGuid(sourceGuid, false); // by guid specifically excluding deleted elements

        if (targetElementBefore == null)
        {
            // find by path instead
            targetElementBefore = targetTree.getByPath(sourcePath);
        }

        Element targetElementAfter = targetTree.conflictContent(sourcePath, sourceGuid);

        log("conflict", targetTree, targetElementBefore, targetTree, targetElementAfter);
    }

    public void conflictPath(String path)
    {
        LOGGER.debug("conflictPath " + path);

        Tree targetTree = context.getSlaveTree();

        Element targetElementBefore = targetTree.getByPath(path);
        // A null guid makes the conflict go by path alone, for content that occupies a path
        // without a matching change.
        Element targetElementAfter = targetTree.conflictContent(path, null);

        log("conflict", targetTree, targetElementBefore, targetTree, targetElementAfter);
    }

    /**
     * The destination is given by the caller rather than taken from the change. The link by name
     * rule passes the master's path here.
     */
    public void move(Change change, String toPath)
    {
        LOGGER.debug("move "+change);

        Tree targetTree = context.getSlaveTree();
        String sourcePath = change.getToPath();
        String sourceGuid = change.getGuid();
        long modified = change.getToModified();

        Element targetElementBefore = targetTree.getByGuid(sourceGuid, false); // by guid specifically excluding deleted elements

        if (targetElementBefore == null)
        {
            // find by path instead
            targetElementBefore = targetTree.getByPath(sourcePath);
        }

        Element targetElementAfter = targetTree.moveContent(sourcePath, sourceGuid, modified, toPath);

        log("move", targetTree, targetElementBefore, targetTree, targetElementAfter);
    }

    /**
     * Links the slave change's element id to the master's guid. The modified time is read from the
     * master tree's element, not taken from either change.
     */
    public void link(Change master, Change slave)
    {
        LOGGER.debug("link "+master+" "+slave);

        Tree masterTree = context.getTreeByName(master.getTreeName());
        Tree slaveTree = context.getTreeByName(slave.getTreeName());
        long id =  slave.getElementId();
        String guid = master.getGuid();

        // NOTE: always link with the master modified value, not the slave one
        Element masterElement = masterTree.getByGuid(guid);
        long mmod = masterElement.getAttributes().getModified();

        slaveTree.link(id, guid, mmod);
    }
}
