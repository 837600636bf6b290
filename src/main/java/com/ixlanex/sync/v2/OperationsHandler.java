/*
 * Runs a list of operations in order while keeping the GUI and the statistics up to date. Each
 * entry first goes through the context's GuidMap, and the mapped result is used from then on. A
 * collapsed entry is only counted; any other entry gets a progress report and is passed to an
 * OperationHandler. The GUI sync status is switched on before the loop and switched off in a
 * finally block, so it is cleared even when a handler throws.
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.filestore.FileStore;
import com.ixlanex.sync.manager.v2algorithm.Operation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Algorithm V2
 * Handles the collapsed operations by passing each one to an {@link OperationHandler}
 */

public class OperationsHandler
{
    /******************************************************************************************************************/
    /** {@link Logger} for this class */
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationsHandler.class);

    /******************************************************************************************************************/
    /** {@link com.ixlanex.sync.v2.SyncContext} **/
    private final SyncContext context;

    /** {@link OperationHandler} */
    private final OperationHandler handleOne;

    /******************************************************************************************************************/
    /** Constructor
     * @param context the {@link com.ixlanex.sync.v2.SyncContext} */
    public OperationsHandler(final SyncContext context)
    {
        this.context = context;
        // This handler is its own instance built on the same context, separate from the one
        // SyncContext creates and returns from getOperationHandler.
        this.handleOne = new OperationHandler(context);
    }

    /******************************************************************************************************************/
    /** Handle the collapsed list of operations. */
    public void handle(List<Operation> operations)
    {
        // A null list is rejected before the GUI is touched. An empty list still runs guiStart and
        // guiEnd, with a total of 0.
        if (operations == null)
        {
            throw new IllegalArgumentException("null operations");
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(OperationsUtils.toDebugString(operations));
        }

        try
        {
            // guiStart is inside the try, so guiEnd runs even if starting the GUI fails partway.
            guiStart(operations.size());
            // The statistics object is fetched once. If newStatistics replaces it during the loop,
            // this run keeps counting into the old one.
            SyncStatistics stats = context.getStatistics();

            // For each collapsed operation
            for (int index = 0; index < operations.size(); index ++)
            {
                // An index loop is used because index + 1 is the 1-based number shown in the logs
                // and in the progress report.
                Operation operation = operations.get(index);

                // Map the guid if needed
                operation = context.getGuidMap().map(operation);

                // The label is built from the mapped operation and is used only in the debug lines
                // below.
                String label = operation.getType()+":"+operation.getName();
                LOGGER.debug("----------------------------------------");
                LOGGER.debug("Operation["+(index+1)+"] "+label);
                LOGGER.debug("----------------------------------------");

                // Collapsed
                if (operation.isCollapsed())
                {
                    LOGGER.debug("collapsed");
                    // Here this loop only counts collapsed operations, adding one to both the
                    // total and the collapsed counter.
                    stats.incNumOperationsTotal();
                    stats.incNumOperationsCollapsed();
                }

                // Handle the operation
                else
                {
                    // Progress is set before the handler runs. Collapsed entries skip it, so the
                    // numbers shown can jump; for example, if entry 2 is collapsed, progress goes
                    // from 1 straight to 3.
                    guiProgress(index, operation);
                    handleOne.handle(operation, true);
                }

                LOGGER.debug("----------------------------------------");
            }
        }
        finally
        {
            guiEnd();
        }
    }

    /******************************************************************************************************************/
    /** Starts the GUI status and progress */
    private void guiStart(int numOperations)
    {
        // The total includes collapsed operations, so it is the full list size and not the number
        // that will actually be handled.
        context.getGui().setTotalNumberOfFilesToBeSynced(numOperations);
        context.getGui().setSyncStatus(context.getAccount(), true);
    }

    /******************************************************************************************************************/
    /** Ends the GUI status and progress */
    private void guiEnd()
    {
        context.getGui().setSyncStatus(context.getAccount(), false);
    }

    /******************************************************************************************************************/
    /** Sets the GUI progress */
    private void guiProgress(int index, Operation operation)
    {
        // The folder shown comes from the operation's source side: CLIENT uses the local store,
        // and any other side uses the remote store.
        FileStore sourceFileStore = (operation.getSource() == Operation.SyncSide.CLIENT) ? context.getLocal() : context.getRemote();
        context.getGui().setSyncProgressReportData(context.getAccount(), sourceFileStore.getFolder(), operation.getName(), index + 1);
    }
}
