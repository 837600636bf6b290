package com.ixlanex.sync.v2;

import static com.ixlanex.sync.manager.v2algorithm.Operation.OperationType.CREATE;
import static com.ixlanex.sync.manager.v2algorithm.Operation.OperationType.REMOVE;
import static com.ixlanex.sync.manager.v2algorithm.Operation.OperationType.UPDATE;

import com.ixlanex.sync.manager.v2algorithm.Operation;
import com.ixlanex.sync.model.Subscription;

import java.util.List;
import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Algorithm V2
 * Collapses operations
 */

public class OperationsCollapser
{
    /******************************************************************************************************************/
    /** {@link Logger} for this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationsCollapser.class);

    /******************************************************************************************************************/
    /** {@link com.ixlanex.sync.v2.SyncContext} **/
    private final SyncContext context;

    /******************************************************************************************************************/
    /** Constructor
     * @param context the {@link com.ixlanex.sync.v2.SyncContext} */
    public OperationsCollapser(final SyncContext context)
    {
        this.context = context;
    }

    /******************************************************************************************************************/
    /** Looks at the operations and marks the ones that can be collapsed.  Returns the list of operations to send
     * upstream - The operations in the list are filled out Operation objects.
     *
     * @param operations the list to analyze for collapsing
     **/
    public List<Operation> collapse(List<Operation> operations)
    {
        // Collapsed operations stay in the returned list with their collapsed flag set. Every
        // input operation is pushed, so the output size always equals the input size.
        LOGGER.debug("input "+operations.size());

        // The list used to collect the final list of operations we will return
        Stack<Operation> array = new Stack<>();

        // Setup a dummy for first iteraion
        Operation last = new Operation();
        // Set when the previous update was already merged into the create before it
        boolean lastMerged = false;

        // Each rule compares the current operation only with the one just before it, whether or
        // not that one was collapsed. The four pair rules need different type pairs, so at most
        // one of them matches per step, and the folder rule can apply as well.
        for (final Operation op : operations)
        {
            boolean merged = false;
            if (LOGGER.isDebugEnabled())
            {
                LOGGER.debug("check "+op.getType());
            }

            /**********************************************************************************************************/
            // If same operation on same resource two or more times in a row collapse the repeats
            if (!lastMerged && last.getType() == UPDATE &&
                    op.getType() == UPDATE &&
                    last.getSource() == op.getSource() &&
                    last.getTarget() == op.getTarget() &&
                    last.getGuid().equals(op.getGuid()))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("collapsing consecutive update/update operations"+op);
                }
                // The earlier update is dropped and the later one carries both change ids, e.g.
                // "5" and "7" become "5+7". A third update in the same run gives "5+7+9" on the
                // last one.
                last.setCollapsed(true);
                // concatenate changeids of the collapsed operations
                op.setChangeId(last.getChangeId()+"+"+op.getChangeId());
            }

            /**********************************************************************************************************/
            // If a create followed by and update
            if (last.getType() == CREATE &&
                    op.getType() == UPDATE &&
                    last.getSource() == op.getSource() &&
                    last.getTarget() == op.getTarget() &&
                    last.getGuid().equals(op.getGuid()))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("collapsing consecutive create/update operations");
                }
                // Collapse the update operation
                op.setCollapsed(true);
                merged = true;
                // concatenate changeids of the collapsed operations
                last.setChangeId(last.getChangeId()+"+"+op.getChangeId());
                // The create is kept and stands for the update too, so it also takes the update's
                // server timestamp.
                last.setServerTimeStamp(op.getServerTimeStamp());
            }

            /**********************************************************************************************************/
            // If an update is followed by a remove
            if (last.getType() == UPDATE &&
                    op.getType() == REMOVE &&
                    last.getTarget() == op.getTarget() &&
                    last.getGuid().equals(op.getGuid()))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("collapsing consecutive update/remove operations");
                }
                // Unlike the two rules above, source is not compared here: only target and guid
                // must match. The update is dropped and the remove is kept.
                last.setCollapsed(true);
           }

            /**********************************************************************************************************/
            // If a create is followed by a remove
            if (last.getType() == CREATE &&
                    op.getType() == REMOVE &&
                    last.getTarget() == op.getTarget() &&
                    last.getGuid().equals(op.getGuid()))
            {
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("collapsing consecutive create/remove operations");
                }
                // Created and then removed: both are dropped, so nothing is sent for this
                // resource.
                last.setCollapsed(true);
                op.setCollapsed(true);
            }

            /**********************************************************************************************************/
            // If the remove operation is on the folder you are syncing to, then ignore this!
            if (op.isRemoteToLocal())
            {
                if (op.getType() == REMOVE)
                {
                    Subscription folder = context.getSubscription();
                    String folderGuid = folder.getGuid();
                    // Only remote-to-local removes of the subscription's own folder guid are
                    // dropped. Local removes of that guid are kept.
                    if (folderGuid.equals(op.getGuid()))
                    {
                        op.setCollapsed(true);
                    }
                }
            }

            // Append the operation for output
            array.push(op);
            // Kept as the previous operation even when collapsed, so a collapsed operation can
            // still match the next one.
            last = op;
            lastMerged = merged;
         }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("output "+array.size());
        }
        // The Stack is returned as a List in input order.
        return array;
    }
}
