package com.ixlanex.sync;

import com.ixlanex.sync.events.AlertEvent;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.view.util.PanelType;

/**
 * This interface declares the functions that every implementation will provide
 * to allow access to the front end.
 */
public interface FrontEnd {

    /**
     * Call this method if you want to display a temporary message where the user can
     * see it.
     * @param level the level of the message
     * @param message the message
     */
    public void displaySystemTrayTempMessage(AlertEvent.Level level, String message);

    /**
     * Update the system tray icon and text if a connection is available to the
     * remote system.
     *
     * @param isAvailable true if available, otherwise false.
     */
    public void setConnectionAvailable(boolean isAvailable);

    /**
     * Set the tooltip for the system tray.
     *
     * @param message the tooltip text
     */
    public void setSystemTrayTooltip(String message);

    /**
     * Show the system tray icon in the appropriate status (busy, idle)
     *
     * @param isSyncing the status to set
     */
    public void setSystemTraySyncStatus(boolean isSyncing);

    /**
     * This method is used to determine the paused status of the system.
     *
     * @return paused status
     */
    public boolean getPausedStatus();

    /**
     * This method is used to request action to pause or resume syncing.
     */
    public void pauseResumeAction();

    /**
     * Set a message to display in the user interface.
     * set message to null to clear the message
     *
     * @param message the message to display
     */
    public void setSetupStatusMessage(String message);

    /**
     * Switch the view panels from setup to sync progress to message
     */
    public void switchPanels(PanelType panelType, String message);

    /**
     * Show the main user interface window again.
     */
    public void showMainStage();

    /**
     * Show a syncing icon for an account
     * @param account the account to show
     * @param isSyncing set to true to show syncing
     */
    public void setSetupSyncingStatus(Account account, boolean isSyncing);

    /**
     * If a subscription is set to reset, then the
     * user should see a reset icon for that folder.
     * @param subscription the subscription to show
     * @param reset set to true to show the reset state
     */
    public void setSetupFolderReset(Subscription subscription, boolean reset);


    /**
     * Called when going to sync.
     *
     * @param status SyncStatus status of sync progress.
     */
    public void setSyncProgressStatus(SyncStatus status);

    /**
     * Call setSyncProgressLookingForChanges with true if the sync progress is looking for changes in local and remote repositories.
     * Call with false otherwise.
     *
     * @param isLooking boolean true if looking for changes on local and remote repositories, false otherwise
     */
    public void setSyncProgressLookingForChanges(boolean isLooking);

    /**
     * Call isSyncProgressLookingForChanges to determine whether the progress sync is looking for changes on local and remote repositories.
     *
     * @return boolean indicating whether the sync progress is looking for changes on local and remote system.
     */
    public boolean isSyncProgressLookingForChanges();

    /**
     * Update the current progress of the file currently being transferred.
     * Call with 0.0 at start, 0.5 for 50%, 1.0 for 100%.
     *
     * @param progressCurrentZeroToOne the current progress between zero (0%) and one (100%).
     */
    public void setSyncFileProgressPercentage(double progressCurrentZeroToOne);

    /**
     * Mini (system tray icon) progress, includes percent sum of the accounts progress.
     *
     * @param totalProgressZeroToOne decimal value between 0 and 1.
     *                               Call with 0.0 at start, 0.5 for 50%, 1.0 for 100%.
     */
    public void setProgressTotalPercent(double totalProgressZeroToOne);

    /**
     * Set the total number of files transfering for the current sync progress data
     * transfer of a subscription. This might not be accurate for exact progress calculations.
     *
     * @param numberOfFilesToTransferForSync Approximate number of files transferring for sync progress.
     */
    public void setSyncProgressTotalFileCount(int numberOfFilesToTransferForSync);

    /**
     * Set the total number of subscriptions for the current account
     *
     * @param subscriptionCount the number of subscriptions
     */
    public void setSyncProgressTotalSubscriptionCount(int subscriptionCount);

    /**
     * Set the average speed of syncing at the time being, shown on the current file
     *
     * @param bytesPerSecond speed of transfer in bytes / second.
     */
    public void setSyncFileProgressSpeed(long bytesPerSecond);


    /**
     * Set the subscription data for the current file being transfered.
     * The messages could be as follows.
     * Upload: /Root/Folder Etc/Myfile.txt
     * Download: /DestinationFolder/MyOtherFolder/AnotherFolder/OtherFile.pdf
     *
     * @param account        that the subscription belongs to.
     * @param fileIndex      index number that this progress relates to (for example: 1, 2, 3 etc.) Start with 1.
     * @param subscription   the subscription
     * @param fileName       the current path and file on remote system along and the sub folder until to the file
     */
    public void setSyncProgressData(Account account, int fileIndex, Subscription subscription, String fileName);

    /**
     * Same as other method except this includes the subscription index number.
     *
     * @param account           that the subscription belongs to. Can be null.
     * @param subscriptionIndex index number that this progress relates to (for example: 1, 2, 3 etc.). Starts with 1
     * @param fileIndex         index number that this progress relates to (for example: 1, 2, 3 etc.) Start with 1.
     * @param subscription      the subscription. Can be null.
     * @param fileName          fileName
     */
    public void setSyncProgressData(Account account, int subscriptionIndex, int fileIndex, Subscription subscription, String fileName);

    /**
     * Show the delete confirmation dialog.
     */
    public void showConfirmDelete();

    /**
     * Get the selection of the use in the delete confirmation dialog
     *
     * @return true if the user selects yes, otherwise false
     */
    public Boolean getConfirmDeleteResult();
}
