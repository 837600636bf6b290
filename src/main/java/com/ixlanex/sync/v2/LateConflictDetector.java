package com.ixlanex.sync.v2;

import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.filestore.Properties;
import com.ixlanex.sync.manager.v2algorithm.Operation;
import com.ixlanex.sync.model.Resource;

import java.util.List;

import org.alfresco.service.synchronization.api.Change;
import org.alfresco.service.synchronization.api.ChangeType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles late conflict detection.
 */
public class LateConflictDetector
{
    // slf4j
    private static final Logger LOGGER = LoggerFactory.getLogger(LateConflictDetector.class);

    // forceRecreate value for conflict handling
    private static final boolean NO_RECREATE = false;

    // handler result values
    public enum Result
    {
        /**
         * Only skip and conflict can make result() return true; ok always returns false.
         */
        ok,         // no conflict, continue
        skip,       // conflict, skip op
        conflict    // conflict, continue
    }

    // context
    private final SyncContext context;

    /**
     * Constructs the detector.
     *
     * @param context    context
     */
    public LateConflictDetector(SyncContext context)
    {
        this.context = context;
    }

    /**
     * Handle late conflict on given Operation and return true if the operation should be skipped.
     * May update the node timestamp of the operation's change.
     *
     * @param op Operation
     * @return true if the operation should be skipped
     */
    public boolean handleLateConflict(Operation op)
    {
        // check if conflict already detected
        if (op.getChange().isConflict())
            return result(op, Result.ok, "op.change.conflict = true");

        // A change already flagged as a conflict returns ok above, so the checks below only see
        // unflagged changes.
        Operation.OperationType type = op.getType();
        Change change = op.getChange();
        if (change == null)
            throw new IllegalStateException("op.change null");
        String guid = op.getGuid();
        if (guid == null)
            throw new IllegalStateException("op.guid null");
        boolean localToRemote = op.isLocalToRemote();

        // handle local create: check the remote path is free
        if (localToRemote && type == Operation.OperationType.CREATE)
        {
            // if the remote path is used (or the remote parent is missing), a conflict is detected
            String path = context.getSubscription().toRelative(op.getPath());
            if (path == null)
                throw new IllegalStateException("op[local create].path null");
            Resource remoteResource = context.getRemote().getResource(path);
            if (remoteResource != null)
            {
                return result(op, Result.conflict, "local[create] / remote path used");
            }
            String parentPath = PathUtils.toParent(path);
            // Top-level items have an empty parent, for example "/a.txt" gives "", which is looked
            // up as the root "/".
            if (parentPath.equals(""))
                parentPath = "/";
            Resource remoteParentResource = context.getRemote().getResource(parentPath);
            if (remoteParentResource == null)
            {
                return result(op, Result.conflict, "local[create] / remote parent path not found");
            }
            return result(op, Result.ok, "local[create] / remote parent found and path free");
        }

        // handle other local to remote changes
        if (localToRemote)
        {
            // check current remote version
            Resource remoteResource = context.getRemote().obtainResourceByGuid(guid);
            if (remoteResource == null)
            {
                // remote has been deleted -> skip deletes, conflict otherwise
                if (type == Operation.OperationType.REMOVE)
                    return result(op, Result.skip, "remote[delete] / local.change[delete]");
                return result(op, Result.conflict, "remote[delete] / local.change[!delete]");
            }
            long remoteServerModified = remoteResource.getServerModified();
            long changeServerModified = change.getNodeTimestamp();
            // A remote newer than the change's timestamp means the remote node changed after the
            // change was recorded.
            if (remoteServerModified > changeServerModified)
            {
                String changePath = context.getSubscription().toRelative(change.getPath());
                boolean remoteMoved = !changePath.equals(remoteResource.getPath());
                boolean isFolder = remoteResource.isDirectory();
                // The timestamp is raised to the remote value before the switch, so it changes
                // whichever result is returned.
                op.getChange().setNodeTimestamp(remoteServerModified);
                switch (type)
                {
                    case UPDATE:
                        // A content update and a remote move do not clash; two content updates do.
                        if (remoteMoved)
                            return result(op, Result.ok, "remote[move/rename] > change[update]");
                        return result(op, Result.conflict, "remote[update] > change[update]");
                    case MOVE:
                    case RENAME:
                        // Two moves clash; a move and a remote content update do not.
                        if (remoteMoved)
                            return result(op, Result.conflict, "remote[move/rename] > change[move/rename]");
                        return result(op, Result.ok, "remote[update] > change[move/rename]");
                    case REMOVE:
                        // A folder delete clashes with a newer remote, like a file delete.
                        if (isFolder)
                            return result(op, Result.conflict, "remote > change[delete folder]");
                        return result(op, Result.conflict, "remote > change[delete]");
                    default:
                        throw new IllegalStateException();
                }
            }
            return result(op, Result.ok, "remote <= change");
        }

        // /////////////////////////////////////////////////////////////////
        // //////////////// remotely newer logic ends /////////
        // /////////////////////////////////////////////////////////////////


        // /////////////////////////////////////////////////////////////////
        // //////////////// locally newer logic start /////////
        // /////////////////////////////////////////////////////////////////

        // handle GUID not known in the cache
        Properties cacheClientProps = context.getCache().guidGetClientProperties(guid);
        // A guid the cache does not know can only be checked for a create, by testing whether the
        // local path is taken.
        if (cacheClientProps == null)
        {
            if (type == Operation.OperationType.CREATE)
            {
                String path = op.getPath();
                if (path == null)
                    throw new IllegalStateException("op[local create].path null");
                path = context.getSubscription().toRelative(op.getPath());
                Resource localResource = context.getLocal().getResource(path);
                if (localResource == null)
                    return result(op, Result.ok, "remote[create] / local path free");
                return result(op, Result.conflict, "remote[create] / local path used");
            }
            return result(op, Result.ok, "remote[!create] / cache not found");
        }
        long cacheClientModified = cacheClientProps.modified;

        // general processing of locally changed content
        String cachePath = context.getCache().guidToPath(guid);
        Resource localResource = context.getLocal().getResource(cachePath);
        // A missing local resource is given a client-modified time of 0.
        long localClientModified = (localResource == null ? 0 : localResource.getClientModified());

        // has the local version been deleted or conflicted?
        if (localResource == null)
        {
            // When both sides have deleted the node, the cache entry is dropped now and the remote
            // delete is skipped.
            if (type == Operation.OperationType.REMOVE)
            {
                // remove the path from the cache early
                if (cachePath != null)
                    context.getCache().pathDeleted(cachePath, true, false);
                return result(op, Result.skip, "remote[delete] / local.change[delete]");
            }
            // The conflict is raised on a copy typed DELETE_LOCAL, so the original change keeps
            // its own type.
            Change clientChange = copy(op.getChange());
            clientChange.setType(ChangeType.DELETE_LOCAL);
            Operation clientOp = op.clone().setChange(clientChange);
            return result(clientOp, Result.conflict, "local[delete/rename/reparent] / remote.change[!delete]");
        }

        // if local is a folder and remote wants to delete the folder, only allow the delete if the folder is empty
        if (type == Operation.OperationType.REMOVE && localResource.isDirectory())
        {
            // Deleting a non-empty local folder would lose its content, so it becomes a conflict
            // with recreate off.
            boolean isEmpty = context.getLocal().isEmptyFileOrDirectory(cachePath);
            if (isEmpty)
                return result(op, Result.ok, "remote[delete] / local folder empty");
            return result(op, Result.conflict, "remote[delete] / local folder not empty", NO_RECREATE);
        }

        // has the local version changed?
        if (localClientModified > cacheClientModified)
        {
            String changePath = context.getSubscription().toRelative(change.getPath());
            // The change path is compared with the cached path to tell a local move or rename from
            // a content change.
            boolean localMoved = !changePath.equals(cachePath);
            Change clientChange = copy(op.getChange());
            clientChange.setType(ChangeType.UPDATE_LOCAL);
            Operation clientOp = op.clone().setChange(clientChange);
            switch (type)
            {
                // The conflict ops are built from an UPDATE_LOCAL copy; the original op is not
                // modified.
                case CREATE:
                    return result(clientOp, Result.conflict, "local > cache[create]");
                case UPDATE:
                    if (localMoved)
                        return result(clientOp, Result.ok, "local[move/rename] > cache[update]");
                    return result(clientOp, Result.conflict, "local[update] > cache[update]");
                case MOVE:
                case RENAME:
                    if (localMoved)
                        return result(clientOp, Result.conflict, "local[move/rename] > cache[move/rename]");
                    return result(clientOp, Result.ok, "local[update] > cache[move/rename]");
                case REMOVE:
                    return result(clientOp, Result.conflict, "local > cache[delete]", NO_RECREATE);
                default:
                    throw new IllegalStateException();
            }
        }
        return result(op, Result.ok, "local <= cache");
    }

    /**
     * Processes case conflict result.
     *
     * @param inputOp    Operation
     * @param result     Result (conflict of skip)
     * @param message    String
     * @return true if the caller should skip the operation
     */
    private boolean result(Operation inputOp, Result result, String message)
    {
        // Recreate defaults to true; only the non-empty-folder and local-delete cases turn it off.
        return result(inputOp, result, message, true);
    }

    /**
     * Processes case conflict result.
     *
     * @param inputOp    Operation
     * @param result     Result (conflict of skip)
     * @param message    String
     * @param recreate   recreate flag passed to conflict operation generation
     * @return true if the caller should skip the operation
     */
    private boolean result(Operation inputOp, Result result, String message, boolean recreate)
    {
        LOGGER.debug(result + " : " + message);

        // is no action required?
        if (result == Result.ok)
            return false;

        // should the original operation be skipped?
        boolean handledInputOp = inputOp.isLocalToRemote() || inputOp.getType() == Operation.OperationType.REMOVE;

        // is this just a skip?
        if (result == Result.skip)
            return handledInputOp;

        // generate conflict operations
        List<Operation> outputOps = context.getChangeToOperations().conflict(inputOp.getChange(), recreate);
        LOGGER.debug("=> " + outputOps.size() + " conflict operations");

        // apply any generated conflict operations immediately
        for (Operation outputOp : outputOps)
            context.getOperationHandler().handle(outputOp, false);

        // return
        return handledInputOp;
    }

    /**
     * Copy helper.
     *
     * @param input    Change
     * @return Change
     */
    private Change copy(Change input)
    {
        // Only these fields are copied; the type and conflict flag are not, so callers set the
        // type on the copy.
        Change output = new Change();
        output.setNodeId(input.getNodeId());
        output.setNodeTimestamp(input.getNodeTimestamp());
        output.setName(input.getName());
        output.setToName(input.getToName());
        output.setPath(input.getPath());
        output.setToPath(input.getToPath());
        output.setParentNodeIds(input.getParentNodeIds());
        output.setToParentNodeIds(input.getToParentNodeIds());
        return output;
    }

}
