/*
 * Relays sync progress and deletion prompts from the sync engine to the front end returned by
 * Global.getFrontEnd(). Most methods first ask the SyncManager singleton whether it runs headless,
 * and if so they skip the front end; the deletion prompt approves in that case. isActivelySyncing,
 * setSyncProgressCurrentSpeed and setSyncProgressPercentage call the front end without that check.
 * The last percentage passed in is also kept locally for getProgressPercentage.
 */
package com.ixlanex.sync.manager.v2algorithm;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.manager.SyncManager;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.SyncStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationGui
{
    private static final Logger logger = LoggerFactory.getLogger(OperationGui.class);

    /**
     * Updated only by setSyncProgressPercentage; starts at 0.0.
     */
    protected double progressPercentage = 0.0;

    public OperationGui()
    {

    }

    public Boolean blockUntilUserConfirmsDeletion(Operation o)
    {
        // in headless mode there is no support for confirm deletion (user
        // prompt)
        if (isHeadless())
            return Boolean.TRUE;

        Boolean deleteConfirmation = null;
        // Only client-side deletions prompt the user; a SERVER or null source falls to the else
        // branch and is approved without asking.
        if (o.getSource() == Operation.SyncSide.CLIENT)
        {
            Global.getFrontEnd().showConfirmDelete();
            // Polls every 2 seconds. No timeout exists, so this waits as long as the front end
            // reports null, unless the thread is interrupted.
            while (Global.getFrontEnd().getConfirmDeleteResult() == null)
            {
                try
                {
                    Thread.sleep(2000);
                } catch (InterruptedException e)
                {
                    logger.error("Captured exception waiting for user answer.", e);
                    // Restores the interrupt flag that the caught exception cleared, so callers
                    // can still see it, and treats the interruption as a refusal.
                    Thread.currentThread().interrupt();
                    return Boolean.FALSE;
                }
            }
            deleteConfirmation = Global.getFrontEnd().getConfirmDeleteResult();
        } else
            deleteConfirmation = Boolean.TRUE; // Always allow server deletion.
        return deleteConfirmation;
    }

    // /////////////////////////////////////////////////////////////////
    // //// UI Status Reporting
    // //////////////////////////////////////

    /**
     * This is useful only after we run the initial calculation of operations
     * such that we can guide the user in regards to how many files there are to
     * be synced.
     * 
     * @param numberOfFilesToBeSynced
     */
    public void setTotalNumberOfFilesToBeSynced(int numberOfFilesToBeSynced)
    {
        if (!isHeadless())
            Global.getFrontEnd().setSyncProgressTotalFileCount(
                    numberOfFilesToBeSynced);
    }

    public boolean isActivelySyncing()
    {
        // Reads back the flag that setLookingForChanges writes to the front end; this method has
        // no headless check.
        return Global.getFrontEnd().isSyncProgressLookingForChanges();
    }

    public void setSyncStatus(SyncStatus syncStatus)
    {
        if (!isHeadless())
        {
            // Every status other than NOTSYNCING shows as syncing in the system tray, and the full
            // status goes to the progress view.
            boolean isSyncing = syncStatus != SyncStatus.NOTSYNCING;
            Global.getFrontEnd().setSystemTraySyncStatus(isSyncing);
            Global.getFrontEnd().setSyncProgressStatus(syncStatus);
        }
    }

    public void setLookingForChanges(boolean lookingForChanges)
    {
        if (!isHeadless())
        {
            Global.getFrontEnd().setSyncProgressLookingForChanges(
                    lookingForChanges);
        }
    }

    public void setSyncStatus(Account a, boolean isCurrentlySyncing)
    {
        if (!isHeadless())
            Global.getFrontEnd()
                    .setSetupSyncingStatus(a, isCurrentlySyncing);
    }

    public void setSyncProgressReportData(
            Account accountForCurrentlyExecutingOperation,
            Subscription subscriptionForCurrentlyExecutingOperation,
            String fileName,
            int indexOfCurrentlyExecutingOperation)
    {
        if (!isHeadless())
            Global.getFrontEnd().setSyncProgressData(
                    accountForCurrentlyExecutingOperation,
                    indexOfCurrentlyExecutingOperation,
                    subscriptionForCurrentlyExecutingOperation,
                    fileName);
    }

    public void setSyncProgressCurrentSpeed(int currentSpeed)
    {
        Global.getFrontEnd().setSyncFileProgressSpeed(currentSpeed);
    }

    public void setSyncProgressPercentage(double percent)
    {
        Global.getFrontEnd().setSyncFileProgressPercentage(percent);
        // Stored after the front end call, so if that call throws, the cached value keeps the
        // previous percentage.
        this.progressPercentage = percent;
    }

    private boolean isHeadless()
    {
        return SyncManager.getInstance().isHeadless();
    }

    public double getProgressPercentage()
    {
        return progressPercentage;
    }
}
