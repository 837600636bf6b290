/*
 * Runs the planned tasks held in the SyncerContext, one task at a time and each task's operations
 * in order. Each operation is dispatched by name to SyncerMethods and bracketed by progress
 * events, and an operation whose change has already left its tree is skipped. A task that
 * finishes, or hits a CMIS not-found error, has its changes removed from their trees; any other
 * failure records its changes as errors on the syncer and the run moves on. Cancellation is
 * checked before every operation and ends the whole run, while unauthorized errors are absorbed
 * per operation by compensating actions.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.Tree;

import java.io.IOException;
import java.util.List;

import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncerTasks
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SyncerTasks.class);

    private final SyncerContext context;
    /**
     * Built from the same context as this runner, so both work on the same trees and syncer.
     */
    private final SyncerMethods methods;

    public SyncerTasks(SyncerContext context)
    {
        this.context = context;
        this.methods = new SyncerMethods(context);
    }

    /**
     * Dumps the whole plan at debug level before anything runs: tasks numbered from 1, each task's
     * changes at trace level, and its operations numbered from 1 within the task. The closing rule
     * line is written only when at least one task exists.
     */
    public void log()
    {
        LOGGER.debug("###############################");
        LOGGER.debug("# SYNC START");
        LOGGER.debug("#");
        LOGGER.debug("# master: " + context.getMasterTree().getName());
        LOGGER.debug("# slave:  " + context.getSlaveTree().getName());
        LOGGER.debug("#");

        int taskIndex = 0;
        for (Task task : context.getTasks())
        {
            taskIndex++;

            LOGGER.debug("# " + taskIndex + " " + task);
            for (Change change : task.getChanges())
            {
                LOGGER.trace("#   " + change);
            }

            int operationIndex = 0;
            for (Operation operation : task.getOperations())
            {
                operationIndex++;
                LOGGER.debug("#   " + operationIndex + " " + operation);
            }
            LOGGER.debug("#");
        }

        if (taskIndex > 0)
        {
            LOGGER.debug("###############################");
        }
    }

    /**
     * An exception stops the rest of that task's operations but not later tasks; only cancellation
     * is rethrown and ends the run. totalOperationIndex counts across tasks, so with tasks of 3
     * and 2 operations the last operation gets index 5, the value put in progress events and the
     * context.
     */
    public void apply()
    {
        log();
        int totalOperationIndex = 0;
        int taskIndex = 0;
        for (Task task : context.getTasks())
        {
            taskIndex++;

            LOGGER.debug("#==============================");
            LOGGER.debug("# " + taskIndex + " " + task);
            LOGGER.debug("#==============================");
            for (Change change : task.getChanges())
            {
                LOGGER.debug("#   " + change);
            }

            try
            {
                int operationIndex = 0;
                for (Operation operation : task.getOperations())
                {
                    operationIndex++;
                    totalOperationIndex++;

                    LOGGER.debug("#------------------------------");
                    LOGGER.debug("#   " + operationIndex + " " + operation);
                    LOGGER.debug("#------------------------------");

                    apply(taskIndex, task, operationIndex, totalOperationIndex, operation);
                }

                // Reached only when every operation returned normally, skipped ones included, so
                // the task's changes are removed from their trees.
                consume(task);
            }
            catch (SyncCancelledException e)
            {
                // Logged and rethrown before any consume, so no later task runs and none of this
                // task's changes are removed.
                LOGGER.debug("# SYNC CANCELLED");
                LOGGER.debug("###############################");
                throw e;
            }
            catch (CmisObjectNotFoundException e)
            {
                // A missing CMIS object is taken as already deleted, so the task counts as done
                // and its changes are consumed just as on success.
                LOGGER.error("# ERROR CmisObjectNotFoundException assuming deleted so ignoring change");
                consume(task);
            }
            catch (Exception e)
            {
                // Any other failure leaves the changes in their trees and records each one as an
                // error on the syncer, then the loop continues with the next task.
                LOGGER.error("# ERROR", e);
                addError(task, e);
            }
        }

        LOGGER.debug("# SYNC END");
        LOGGER.debug("###############################");
    }

    /**
     * Runs one operation. The first argument is either a Change, whose target path becomes the
     * file name, or a plain path string used directly; the second is read only by move and link.
     * For example, an operation named conflictPath with argument "/a/b" has no change, so fileName
     * is "/a/b" and the skip check is bypassed.
     */
    private void apply(int taskIndex, Task task, int operationIndex, int totalOperationIndex, Operation operation) throws IOException
    {
        // Checked before each operation, so a cancel requested while one runs stops the run before
        // the next one starts.
        if (context.isCancelled())
        {
            LOGGER.debug("apply cancelled");
            throw new SyncCancelledException();
        }

        String opName = operation.getMethodName();
        Object[] arguments = operation.getArguments();
        Object arg1 = arguments.length > 0 ? arguments[0] : null;
        Object arg2 = arguments.length > 1 ? arguments[1] : null;

        final Change change = arg1 instanceof Change ? (Change) arg1 : null;
        final String fileName = change == null ? (String) arg1 : change.getToPath();

        final Syncer syncer = context.getSyncer();

        boolean skip = false;
        // Only changes with a non-negative id are checked against the pending change list of the
        // master or slave tree they belong to; a change no longer in that list skips the work, but
        // the closing progress event is still sent.
        if (null != change && change.getChangeId() >= 0L)
        {
            final Tree tree = change.getTreeIsMaster() ? context.getMasterTree() : context.getSlaveTree();
            final List<Change> found = tree.getChanges();
            if (!found.contains(change))
            {
                LOGGER.debug("apply change not found, assuming element moved to lost+found, so skipping");
                skip = true;
            }
        }

        if (!skip)
        {
            // The current operation index and file name are stored in the context before dispatch,
            // matching the opening progress event.
            context.setOperationIndex(totalOperationIndex);
            context.setFileName(fileName);

            context.getEvents().emit(new SyncerSyncProgressEvent(syncer, totalOperationIndex, fileName, 0.0, 0L));

            try
            {
                // Names come from Task.operation(Change), which uses the change type's name, or
                // are given explicitly. createTree does nothing here, and an unknown name throws,
                // which apply turns into errors for the whole task.
                switch (opName)
                {
                    case "create":
                        methods.create(change);
                        break;

                    case "remove":
                        methods.remove(change);
                        break;

                    case "update":
                        methods.update(change);
                        break;

                    case "rename":
                        methods.rename(change);
                        break;

                    case "reparent":
                        methods.reparent(change);
                        break;

                    case "undo":
                        methods.undo(change);
                        break;

                    case "conflict":
                        methods.conflict(change);
                        break;

                    case "conflictPath":
                        methods.conflictPath((String) arg1);
                        break;

                    case "move":
                        methods.move(change, (String) arg2);
                        break;

                    case "link":
                        methods.link(change, (Change) arg2);
                        break;

                    case "createTree":
                        break;

                    default:
                        throw new IllegalStateException("unhandled operation name: " + opName);
                }
            }
            catch (CmisUnauthorizedException e)
            {
                // An unauthorized error does not fail the task: handleUnauthorized attempts a
                // compensating action and the task goes on with its next operation.
                handleUnauthorized(change, opName, e);
            }
        }

        // Sent for skipped and completed operations alike, marking the operation fully done; it is
        // not sent when the operation throws.
        context.getEvents().emit(new SyncerSyncProgressEvent(syncer, totalOperationIndex, fileName, 1.0, 0L));
    }

    /**
     * Records the same exception against every change of the task, so one failure marks all the
     * changes the task was meant to consume.
     */
    private void addError(Task task, Exception e)
    {
        for (Change change : task.getChanges())
        {
            context.getSyncer().addError(change, e);
        }
    }

    /**
     * Removes each change from the tree named by the change. An IllegalArgumentException from
     * removeChange is logged as a missing change and ignored, so the remaining changes are still
     * removed.
     */
    private void consume(Task task)
    {
        for (Change change : task.getChanges())
        {
            try
            {
                context.getTreeByName(change.getTreeName()).removeChange(change);
            }
            catch (IllegalArgumentException e)
            {
                LOGGER.debug("consume change not found, assuming element moved to lost+found");
            }
        }
    }

    private void debugSleep(int millis)
    {
        try
        {
            LOGGER.debug(".......... debugSleep " + millis + " ..........");
            Thread.sleep(millis);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Replaces a refused operation with a compensating step chosen by name: a create becomes a
     * conflict, an update becomes a conflict plus a synthetic create built from the master tree, a
     * rename or reparent is undone, and a remove re-creates a file from master or, for a folder,
     * queues a createTree change on the master tree. Any exception from these steps, including the
     * one for an unhandled name, is logged and dropped, so the operation still counts as done.
     */
    private void handleUnauthorized(Change change, String opName, Exception e)
    {
        LOGGER.warn("handleUnauthorized " + opName + " for " + change);

        // Operations whose first argument is a path string, such as conflictPath, carry no change,
        // so there is nothing to compensate.
        if (null == change)
        {
            LOGGER.error("illegal state null change");
            return;
        }

        try
        {
            switch (opName)
            {
                case "create":
                    methods.conflict(change);
                    break;

                case "update":
                    methods.conflict(change);
                    Change create = ChangeUtils.syntheticMasterCreate(context.getMasterTree(), change.getGuid());
                    methods.create(create);
                    break;

                case "rename":
                case "reparent":
                    methods.undo(change);
                    break;

                case "remove":
                    if (change.getElementType().isFile())
                    {
                        create = ChangeUtils.syntheticMasterCreate(context.getMasterTree(), change.getGuid());
                        methods.create(create);
                    }
                    else
                    {
                        LOGGER.warn("handleUnauthorized adding createTree for next sync");
                        // Folders are not re-created here; the createTree change added to the
                        // master tree is left for the next sync.
                        context.getMasterTree().addCreateTreeChange(change.getGuid());
                    }
                    break;

                default:
                    throw new IllegalStateException("unhandled operation name: " + opName);
            }
            LOGGER.warn("apply not authorized done");
        }
        catch (Exception e2)
        {
            LOGGER.warn("apply not authorized, ignoring exception caught whilst undoing the change", e2);
        }
    }
}
