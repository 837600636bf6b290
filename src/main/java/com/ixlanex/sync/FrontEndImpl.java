/*
 * Implements FrontEnd by forwarding each call to view singletons: the ViewController's
 * controllers, the system tray icon and the pause helper, each fetched again on every call. Tray
 * updates are posted to the Swing event thread, and the setup status message and sync status are
 * posted to the JavaFX thread. The other progress setters, panel switching and dialog calls run
 * directly on the caller's thread, so the thread the caller is on matters for them. Every FrontEnd
 * method logs its arguments or result at trace level.
 */
package com.ixlanex.sync;

import com.ixlanex.sync.events.AlertEvent;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.view.SystemTrayIcon;
import com.ixlanex.sync.view.controller.DeleteConfirmationController;
import com.ixlanex.sync.view.controller.FavFolderController;
import com.ixlanex.sync.view.controller.RadioAccountController;
import com.ixlanex.sync.view.controller.SetupController;
import com.ixlanex.sync.view.controller.SyncProgressController;
import com.ixlanex.sync.view.controller.SyncProgressMiniController;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.PauseControllerUtil;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the FrontEnd interface by forwarding the calls to the
 * view controllers and the system tray.
 */
public class FrontEndImpl implements FrontEnd
{
    private static final Logger LOGGER = LoggerFactory.getLogger(FrontEndImpl.class);

    /**
     * These helpers fetch the target each time instead of keeping a reference, so each call
     * reaches the controller that the singleton currently holds.
     */
    private SyncProgressController progress()
    {
        return ViewController.getInstance().getSyncProgressController();
    }

    private SyncProgressMiniController progressMini()
    {
        return ViewController.getInstance().getSyncProgressMiniController();
    }

    private SystemTrayIcon systray()
    {
        return SystemTrayIcon.getInstance();
    }

    private PauseControllerUtil pause()
    {
        return PauseControllerUtil.getInstance();
    }

    private SetupController setup()
    {
        return ViewController.getInstance().getSetupController();
    }

    private DeleteConfirmationController delete()
    {
        return ViewController.getInstance().getDeleteConfirmationController();
    }

    /**
     * Parameters are final so the anonymous Runnable can capture them for the later run on the
     * Swing thread.
     */
    @Override
    public void displaySystemTrayTempMessage(final AlertEvent.Level level, final String message)
    {
        LOGGER.trace("displaySystemTrayTempMessage " + level + " " + message);
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                systray().displayTempMessage(level, message);
            }
        });
    }

    /**
     * The tray update is always posted. When false, it also shows the localized error as a
     * temporary tray message and, on the JavaFX thread, switches to the setup panel and brings up
     * the main window; when true, only the tray changes.
     */
    @Override
    public void setConnectionAvailable(final boolean isAvailable)
    {
        LOGGER.trace("setSystemTraySyncConnection " + isAvailable);
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                systray().setSyncConnection(isAvailable);
            }
        });

        if (!isAvailable)
        {
            String message = I18N.getString("error.cannotConnectRemote.html");
            displaySystemTrayTempMessage(AlertEvent.Level.ERROR, message);

            Platform.runLater(new Runnable()
            {
                @Override
                public void run()
                {
                    Global.getFrontEnd().switchPanels(PanelType.SETUP, null);
                    Global.getFrontEnd().showMainStage();
                }
            });
        }
    }

    @Override
    public void setSystemTraySyncStatus(final boolean isSyncing)
    {
        LOGGER.trace("setSystemTraySyncStatus " + isSyncing);
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                systray().setSyncStatus(isSyncing);
            }
        });
    }

    @Override
    public void setSystemTrayTooltip(final String message)
    {
        // Newlines become spaces to keep the log entry on one line; a null message throws here
        // before anything is posted.
        LOGGER.trace("setSystemTrayTooltip " + message.replaceAll("\n", " "));
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                systray().setTooltip(message);
            }
        });
    }

    /**
     * Answered synchronously on the caller's thread.
     */
    @Override
    public boolean getPausedStatus()
    {
        boolean result = pause().getPausedStatus();

        LOGGER.trace("getPausedStatus returning " + result);

        return result;
    }

    @Override
    public void pauseResumeAction()
    {
        LOGGER.trace("pauseResumeAction");
        pause().pauseResumeAction();
    }

    @Override
    public void setSetupStatusMessage(final String message)
    {
        LOGGER.trace("setSetupStatusMessage " + message);
        // Posted to the JavaFX thread; a null message clears the status text.
        Platform.runLater(() -> setup().setStatusMsg(message));
    }

    @Override
    public void switchPanels(final PanelType panelType, final String message)
    {
        LOGGER.trace("switchPanels " + panelType + " " + message);
        ViewController.getInstance().switchPanels(panelType, message);
    }

    @Override
    public void showMainStage()
    {
        LOGGER.trace("showMainStage");
        ViewController.getInstance().showMainStage();
    }

    /**
     * Called directly on the caller's thread; an account with no radio controller is ignored.
     */
    @Override
    public void setSetupSyncingStatus(Account account, boolean isSyncing)
    {
        LOGGER.trace("setSetupSyncingStatus " + account + " " + isSyncing);
        RadioAccountController rac = setup().getRadioAccountControllerForAccount(account);
        if (rac != null) rac.setSyncingStatus(isSyncing);
    }

    /**
     * The folder controller is looked up by name and subfolder; if either the setup controller or
     * the folder controller is missing, the call does nothing.
     */
    @Override
    public void setSetupFolderReset(Subscription subscription, boolean reset)
    {
        LOGGER.trace("setSetupFolderReset " + subscription + " " + reset);
        SetupController setupController = setup();
        if (setupController != null)
        {
            FavFolderController folderFavFolderController = setupController.getFavFolderController(subscription.getName(), subscription.getSubFolder());
            if (folderFavFolderController != null)
                folderFavFolderController.setReset(reset);
        }
    }

    @Override
    public void setSyncProgressStatus(SyncStatus status)
    {
        LOGGER.trace("setSyncProgressStatus " + status);
        Platform.runLater(() -> progress().setSyncStatus(status));
    }

    /**
     * Unlike setSyncProgressStatus, this and the following progress setters call the controller
     * directly on the caller's thread.
     */
    @Override
    public void setSyncProgressLookingForChanges(boolean isLooking)
    {
        LOGGER.trace("setSyncProgressLookingForChanges " + isLooking);
        progress().setLookingForChanges(isLooking);
    }

    @Override
    public boolean isSyncProgressLookingForChanges()
    {
        boolean result = progress().isLookingForChanges();

        LOGGER.trace("isSyncProgressLookingForChanges returning " + result);

        return result;
    }

    @Override
    public void setSyncFileProgressSpeed(long speed)
    {
        LOGGER.trace("setSyncProgressSpeed " + speed);
        progress().setCurrentSpeed(speed);
    }

    @Override
    public void setSyncFileProgressPercentage(double percentage)
    {
        LOGGER.trace("setSyncFileProgressPercentage " + percentage);
        progress().setPercentage(percentage);
    }

    @Override
    public void setProgressTotalPercent(double totalProgressZeroToOne)
    {
        LOGGER.trace("setProgressTotalPercent " + totalProgressZeroToOne);
        progressMini().setProgress(totalProgressZeroToOne);
    }

    @Override
    public void setSyncProgressTotalFileCount(int fileCount)
    {
        LOGGER.trace("setSyncProgressTotalFileCount " + fileCount);
        progress().setTotalSize(fileCount);
    }

    @Override
    public void setSyncProgressTotalSubscriptionCount(int subscriptionCount)
    {
        LOGGER.trace("setSyncProgressTotalSubscriptionCount " + subscriptionCount);
        progress().setTotalSubscriptions(subscriptionCount);
    }

    /**
     * Dereferences both account and subscription, so neither may be null; it leaves the
     * subscription index, percentage and speed untouched.
     */
    @Override
    public void setSyncProgressData(Account account, int fileIndex, Subscription subscription, String fileName)
    {
        LOGGER.trace("setSyncProgressData " + account + " " + fileIndex + " " + subscription + " " + fileName);

        // Set the data that is known about now
        SyncProgressController p = progress();
        p.setAccountText(account.toStringUI());
        p.setCurrentFiles(fileIndex);
        p.setFolderText(subscription.getName() + subscription.getSubFolder());
        p.setFileName(fileName);
    }

    /**
     * Null account or subscription gives empty text. The folder text joins the name and subfolder,
     * so "testsite" with "/" shows "testsite/".
     */
    @Override
    public void setSyncProgressData(Account account, int subscriptionIndex, int fileIndex, Subscription subscription, String fileName)
    {
        LOGGER.trace("setSyncProgressData " + account + " " + fileIndex + " " + subscription + " " + fileName);

        // Set the data that is known about now
        SyncProgressController p = progress();
        p.setAccountText(account == null ? "" : account.toStringUI());
        p.setCurrentSubscription(subscriptionIndex);
        p.setCurrentFiles(fileIndex);
        p.setFolderText(subscription == null ? "" : subscription.getName() + subscription.getSubFolder());
        p.setFileName(fileName);

        // Clear this initially, it will be updated by the next update message.
        p.setPercentage(0.0);
        p.setCurrentSpeed(0L);
    }

    @Override
    public void showConfirmDelete()
    {
        LOGGER.trace("showConfirmDelete");
        delete().show();
    }

    /**
     * The primitive result is boxed into the Boolean return value.
     */
    @Override
    public Boolean getConfirmDeleteResult()
    {
        boolean result = delete().getUserSelection();

        LOGGER.trace("getConfirmDeleteResult returning " + result);

        return result;
    }
}
