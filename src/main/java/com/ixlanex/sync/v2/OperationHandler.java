package com.ixlanex.sync.v2;

import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.filestore.PathUtils;
import com.ixlanex.sync.filestore.util.ObservableInputStream;
import com.ixlanex.sync.manager.v2algorithm.Operation;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs the file (add/modify/delete) operations between the local and remote file stores.
 */
public class OperationHandler
{
    // slf4j
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationHandler.class);

    // logging strings
    private static final String LOG_CREATED = "created";
    /**
     * Labels are padded to seven characters so that logged paths line up in columns.
     */
    private static final String LOG_UPDATED = "updated";
    private static final String LOG_RENAMED = "renamed";
    private static final String LOG_MOVED   = "  moved";
    private static final String LOG_DELETED = "deleted";
    /**
     * Indexed by op.getDirection() + 1, so the direction must be -1, 0 or 1; for example -1
     * selects " < ".
     */
    private static final String[] DIRECTIONS = {" < ", "   ", " > "};

    // context
    private final SyncContext context;

    /**
     * Helper for parent/child type ops.
     */
    enum How{
        byGuid,
        byParentAndName,
        byToParentAndName
    }

    /**
     * Helper for resource locations.
     */
    enum Where {
        source,
        target
    }

    /**
     * Construct.
     *
     * @param context SyncContext
     */
    public OperationHandler(SyncContext context)
    {
        this.context = context;
    }

    /**
     * Handle operation processing.
     *
     * @param op Operation
     * @param withLateConflictDetection boolean
     */
    public void handle(Operation op, boolean withLateConflictDetection)
    {
        // get stats
        SyncStatistics stats = null;
        try
        {
            // get stats
            stats = context.getStatistics();
            // Every op is counted in the total and then in exactly one of late-conflict, normal or
            // error.
            stats.incNumOperationsTotal();
            String label = op.getType() + ":" + op.getName();
            LOGGER.debug("........................................");
            LOGGER.debug("handle " + label);
            LOGGER.debug("........................................");

            // ensure the parent folders exist locally
            ensureParentsExist(op);

            // do a last minute check for conflicts: if late conflict detector reports a local/remote conflict,
            // conflict-handling has already been applied; ignore the original operation in this case
            if (withLateConflictDetection && context.getLateConflictDetector().handleLateConflict(op))
            {
                stats.incNumOperationsLateConflict();
                return;
            }

            // map to appropriate operation handling method
            Operation.OperationType type = op.getType();
            switch (type)
            {
                case COPYALL:
                    copyAll(op, stats);
                    break;
                case CREATE:
                    put(op, false);
                    break;
                case UPDATE:
                    put(op, true);
                    break;
                case MOVE:
                    move(op);
                    break;
                case REMOVE:
                    remove(op);
                    break;
                case RENAME:
                    rename(op);
                    break;
                case MOVE_TO_CONFLICT:
                    moveToConflict(op);
                    break;
                default:
                    throw new IllegalStateException("invalid type: " + type);
            }

            // normal operation
            stats.incNumOperationsNormal();

        } catch (Exception e)
        {
            // Failures are logged and counted rather than rethrown, so callers such as copyAll and
            // the conflict handler keep going.
            LOGGER.error("handle " + op + " caught", e);
            if (stats != null)
                stats.incNumOperationsError();
        }
    }

    /**
     * Handles copy all operation.
     *
     * @param op Operation
     * @param stats SyncStatistics
     * @throws SyncException
     */
    public void copyAll(Operation op, SyncStatistics stats) throws SyncException
    {
        // get source store
        FileStore sourceStore = sourceStore(op);

        // get root source resource to copy
        Resource sourceResource = getResource(op, Where.source, How.byGuid);
        Subscription subscription = context.getSubscription();

        // get all sub-resources
        String parentPath = sourceResource.getPath();
        // A null result is treated as empty, and the root itself is added so that it is copied
        // too.
        Map<String, Resource> resources = sourceStore.getResources(parentPath, true);
        if (resources == null)
            resources = new HashMap<String, Resource>();
        resources.put(parentPath, sourceResource);

        // sort the paths so that parents come before their children
        Set<String> pathsSet = resources.keySet();
        List<String> pathsList = new LinkedList<String>(pathsSet);
        // A path sorts before every path that extends it, for example "/a" before "/a/b", so each
        // folder is created before its contents.
        Collections.sort(pathsList);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("copyAll\n    pathsSet" + pathsSet + "\n    sorted paths: " + pathsList);

        // process the list (parents first)
        for (String path : pathsList)
        {
            try
            {
                // get resource
                Resource resource = resources.get(path);

                // generate operation
                Operation copyOp = new Operation(
                    op.getChange(),
                    Operation.OperationType.CREATE,
                    op.getSource(),
                    op.getTarget(),
                    resource.getGuid(),
                    resource.getParentGuid(),
                    resource.getName()
                );

                // set path
                copyOp.setPath(subscription.toAbsolute(resource.getPath()));

                // carry over the server timestamp of the source resource
                copyOp.setServerTimeStamp(resource.getServerModified());

                // do update
                // Each child CREATE skips late conflict detection and relies on its parent having
                // been created earlier in this loop.
                handle(copyOp, false);

            } catch (Exception e)
            {
                // One failing path does not stop the loop; the children of a folder that failed
                // will then fail their own parent lookup.
                LOGGER.error("copyAll caught exception processing path: " + path, e);
            }
        }
    }

    /**
     * Handle move-to-conflict operation.
     *
     * @param op  Operation
     * @throws SyncException
     */
    public void moveToConflict(Operation op) throws SyncException
    {
        String from = context.getSubscription().toRelative(op.getPath());
        String to = context.getLocal().moveToConflict(from);
        log(op, LOG_MOVED, from, to);
    }

    /**
     * Handle put operation.
     *
     * @param op Operation
     * @param isUpdate true if this is an update rather than a create
     * @throws SyncException
     */
    public void put(Operation op, boolean isUpdate) throws SyncException
    {
        // process the change
        Resource source = getResource(op, Where.source, How.byGuid);
        // An update finds the existing target by guid, while a create builds a new target from the
        // parent guid and name.
        Resource target = isUpdate ? getResource(op, Where.target, How.byGuid) : newResource(op, Where.target, How.byParentAndName);
        boolean isDir = source.isDirectory();
        target.setDirectory(isDir);

        // create or update on target
        if (isDir)
        {
            targetStore(op).putDirectory(target);
        }
        else
        {
            InputStream inputStream = sourceStore(op).getFile(source);
            // The stream is wrapped together with the source size before being handed to the
            // target store.
            ObservableInputStream observableInputStream = new ObservableInputStream(inputStream, source.getSize());
            try
            {
                targetStore(op).putFile(target, observableInputStream, isUpdate);
            }
            finally
            {
                IOUtils.closeQuietly(inputStream);
            }
        }

        // log
        log(op, isUpdate ? LOG_UPDATED : LOG_CREATED, target.getPath(), null);
    }

    /**
     * Handle move operation.
     *
     * @param op Operation
     * @throws SyncException
     */
    public void move(Operation op) throws SyncException
    {
        Resource from = getResource(op, Where.target, How.byGuid);
        // The destination is built from the to-parent, which falls back to the current parent, and
        // the op name.
        Resource to = newResource(op, Where.target, How.byToParentAndName);
        to.setDirectory(from.isDirectory());
        targetStore(op).moveResource(from, to);
        log(op, LOG_MOVED, from.getPath(), to.getPath());
    }

    /**
     * Handle rename operation.
     *
     * @param op Operation
     * @throws SyncException
     */
    public void rename(Operation op) throws SyncException
    {
        Resource from = getResource(op, Where.target, How.byGuid);
        Resource to = newResource(op, Where.target, How.byToParentAndName);
        to.setDirectory(from.isDirectory());
        targetStore(op).moveResource(from, to);
        log(op, LOG_RENAMED, from.getPath(), to.getPath());
    }

    /**
     * Handle remove operation.
     *
     * @param op Operation
     * @throws SyncException
     */
    public void remove(Operation op) throws SyncException
    {
        // A remove finds its target by to-parent and name rather than by guid, with the to-parent
        // falling back to the parent.
        Resource from = getResource(op, Where.target, How.byToParentAndName);
        targetStore(op).deleteResource(from);
        log(op, LOG_DELETED, from.getPath(), null);
    }

    /**
     * Returns Operation source store.
     *
     * @param op Operation
     * @return FileStore
     */
    private FileStore sourceStore(Operation op)
    {
        // CLIENT means the local store; any other side means the remote store.
        return (op.getSource() == Operation.SyncSide.CLIENT ? context.getLocal() : context.getRemote());
    }

    /**
     * Returns Operation target store.
     *
     * @param op Operation
     * @return FileStore
     */
    private FileStore targetStore(Operation op)
    {
        return (op.getTarget() == Operation.SyncSide.CLIENT ? context.getLocal() : context.getRemote());
    }

    /**
     * Create a new src or target Resource and return it.
     *
     * @param op Operation
     * @param where Where (source or target)
     * @param how How (by parent/name, or toparent/name)
     * @return new Resource
     */
    private Resource newResource(Operation op, Where where, How how)
    {
        try
        {
            // determine store
            FileStore store = (where == Where.source ? sourceStore(op) : targetStore(op));

            // determine source parent and basename
            String parentGuid;
            String name;
            switch (how)
            {
                case byParentAndName:
                    parentGuid = op.getParentGUID();
                    name = op.getName();
                    break;
                case byToParentAndName:
                    parentGuid = op.getToParentGUID();
                    // With no to-parent set, for example a rename within the same folder, the
                    // current parent is used.
                    if (parentGuid == null)
                        parentGuid = op.getParentGUID();
                    name = op.getName();
                    break;
                default:
                    throw new IllegalStateException();
            }
            if (parentGuid == null)
                throw new IllegalStateException("parent guid not set");

            // determine parent path
            String parentPath = (store.isLocal()
                                    ? context.getCache().guidToPath(parentGuid)
                                    : storeGuidToPath(store, parentGuid));
            if (parentPath == null)
                throw new IllegalStateException("parent guid not found: " + parentGuid);

            // determine source path
            String path = join(parentPath, name);

            // create resource
            Resource resource = new Resource();
            resource.setGuid(op.getGuid());
            resource.setParentGuid(parentGuid);
            resource.setPath(path);
            resource.setName(PathUtils.toName(path));
            // -1 marks a resource for which the op has no server timestamp.
            resource.setServerModified(op.getServerTimeStamp() == null ? -1 : op.getServerTimeStamp().longValue());

            // end
            LOGGER.debug("newResource"
                        + "\n    where      " + where
                        + "\n    how        " + how
                        + "\n    operation  " + op
                        + "\n    resource   " + resource);
            return resource;

        } catch (Exception e)
        {
            // Failures are rethrown unchecked with the op attached; handle() catches them and
            // counts them as errors.
            throw new RuntimeException("newResource exception processing " + op, e);
        }
    }

    /**
     * Find the src or target Resource and return it.
     *
     * @param op Operation
     * @param where Where (source or target)
     * @param how How (by guid, or toparent/name)
     * @return found Resource
     */
    private Resource getResource(Operation op, Where where, How how)
    {
        try
        {
            // determine store
            FileStore store = (where == Where.source ? sourceStore(op) : targetStore(op));
            if (store == null)
                throw new IllegalStateException("getResource store not found for " + op);

            // get resource
            Resource resource = null;
            switch (how)
            {
                case byGuid:
                    String guid = op.getGuid();
                    if (op.getGuid() == null)
                        throw new IllegalStateException("op.guid null");
                    // A local resource is reached through the cache's guid-to-path mapping; a guid
                    // missing there fails instead of falling back.
                    if (store.isLocal())
                    {
                        String path = context.getCache().guidToPath(guid);
                        if (path == null)
                            throw new IllegalStateException("op.guid not found in cache");
                        resource = store.getResource(path);
                    }
                    else
                        resource = store.obtainResourceByGuid(guid);
                    break;

                case byToParentAndName:
                    String toParentGuid = op.getToParentGUID();
                    if (toParentGuid == null)
                        toParentGuid = op.getParentGUID();
                    String toName = op.getName();
                    if (toName == null)
                        throw new IllegalStateException("name null");
                    if (store.isLocal())
                    {
                        String parentPath = context.getCache().guidToPath(toParentGuid);
                        if (parentPath == null)
                            throw new IllegalStateException("parentGuid not found in cache");

                        resource = store.getResource(join(parentPath, toName));
                    }
                    else
                    {
                        String parentPath = storeGuidToPath(store, toParentGuid);
                        if (parentPath == null)
                            throw new IllegalStateException("parentGuid not found in store");

                        resource = store.getResource(join(parentPath, toName));
                    }
                    break;

                default:
                    throw new IllegalStateException();
            }
            if (resource == null)
                throw new IllegalStateException("resource null");

            // push through guid and server-timestamp
            if (store.isLocal())
            {
                resource.setGuid(op.getGuid());
                resource.setServerModified(op.getServerTimeStamp() == null ? -1 : op.getServerTimeStamp().longValue());
            }

            // debugging
            LOGGER.debug("getResource"
                        + "\n    where      " + where
                        + "\n    how        " + how
                        + "\n    operation  " + op
                        + "\n    resource   " + resource);

            // ok
            return resource;

        } catch (Exception e)
        {
            throw new RuntimeException("getResource exception processing " + op, e);
        }
    }

    /**
     * Helper.
     *
     * @param store FileStore
     * @param guid String
     * @return path or null if not found
     */
    private String storeGuidToPath(FileStore store, String guid)
    {
        Resource r = store.obtainResourceByGuid(guid);
        return (r == null ? null : r.getPath());
    }

    /**
     * Join handles the root-path exception.
     *
     * @param a String
     * @param b String
     * @return joined string
     */
    private String join(String a, String b)
    {
        // null, "" and "/" all mean the root: join("/", "x") gives "/x", and join("/a", "x") gives
        // "/a/x".
        if ((a == null) || (a.length() == 0) || a.equals("/"))
            return "/" + b;
        return a + "/" + b;
    }

    /**
     * Given a guid, ensure folder exists on local.
     *
     * @param operation Operation
     */
    private void ensureParentsExist(Operation operation)
    {
        // only applies to remote to local changes
        if (!operation.isRemoteToLocal())
            return;

        // get guid
        String guid = (operation.getType() == Operation.OperationType.MOVE ? operation.getToParentGUID() : operation
                .getParentGUID());

        // ensure the client file store has all folders up and to the guid
        context.getChecker().ensureGuidExists(guid);
    }

    /**
     * Logs an operation.
     *
     * @param op Operation
     * @param type defines change type (see LOG_ strings at top of class)
     * @param from String
     * @param to String or null
     */
    public void log(Operation op, String type, String from, String to)
    {
        // Returning early avoids building the message when info logging is off.
        if (!LOGGER.isInfoEnabled())
            return;
        String direction = DIRECTIONS[op.getDirection() + 1];
        String suffix = (to == null ? "" : " to " + to);
        LOGGER.info(type + direction + from + suffix);
    }

}
