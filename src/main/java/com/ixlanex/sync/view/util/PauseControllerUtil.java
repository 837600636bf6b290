/*
 * Tracks whether syncing is paused and keeps the JavaFX progress views, the AWT system tray and
 * the sync backend in step on each pause, resume or cancel. Changes to JavaFX controls are queued
 * with Platform.runLater and tray changes with SwingUtilities.invokeLater, so they run later on
 * their own UI threads. The paused flag and the backend call are handled at once on the caller's
 * thread. The single shared instance owns the paused flag that getPausedStatus reads.
 */
package com.ixlanex.sync.view.util;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.view.SystemTrayIcon;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;

import java.awt.MenuItem;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

/**
 * Utility class to help Global.getBackEnd() and callers to stay in sync. This is implemented as a singleton.
 */
public class PauseControllerUtil {

    /**
     * Created lazily by the first getInstance call and never replaced afterwards.
     */
    private static PauseControllerUtil instance = null;

    /**
     * Initial state is not paused
     */
    private volatile boolean paused = false;

    /**
     * Get the singleton instance
     * 
     * @return singleton
     */
    public static synchronized PauseControllerUtil getInstance() {
        // The method is synchronized, so two threads making the first call at the same moment
        // still end up with one instance.
        if (instance == null) {
            instance = new PauseControllerUtil();
        }
        return instance;
    }

    /**
     * Hide constructor
     */
    private PauseControllerUtil() {

    }

    /**
     * Get the paused status
     * 
     * @return Boolean true if the sync backend is paused, otherwise false.
     */
    public boolean getPausedStatus() {
        // Because the field is volatile, a change made by pauseResumeAction on one thread is seen
        // here by any other thread. The view may lag behind, since its updates are only queued.
        return paused;
    }

    /**
     * Pause/Resume Action. Toggles between the paused and the running state.
     */
    public void pauseResumeAction() {
        // If not currently paused, then pause
        if (!paused) {
           // In each button's style list the pause class is removed before the play class is
           // added, so the button shows the play style and not both.
           Platform.runLater(new Runnable() {
                 @Override
                 public void run() {
                     ViewController.getInstance().getSyncProgressController().getPauseSyncButton().getStyleClass().remove("pauseSyncButton");
                     ViewController.getInstance().getSyncProgressController().getPauseSyncButton().getStyleClass().add("playSyncButton");
                     // Nothing transfers while paused, so the shown speed is forced to zero.
                     ViewController.getInstance().getSyncProgressController().setCurrentSpeed(0L);
                     ViewController.getInstance().getSyncProgressController().getSyncInProgress().setText(I18N.getString("setup.message.sync.paused"));
                     ViewController.getInstance().getSyncProgressController().getSyncIcon().setVisible(false);
                     ViewController.getInstance().getSyncProgressController().getPauseTextTip().setText(I18N.getString("setup.button.resume.tip"));
                     
                     ViewController.getInstance().getSyncProgressMiniController().getPauseSyncButton().getStyleClass().remove("pauseSyncButton");
                     ViewController.getInstance().getSyncProgressMiniController().getPauseSyncButton().getStyleClass().add("playSyncButton");
                     ViewController.getInstance().getSyncProgressMiniController().getSyncStatusText().setText(I18N.getString("setup.message.sync.paused"));
                     ViewController.getInstance().getSyncProgressMiniController().getPercentage().setText("");
                 }
            });

            // Tray menu items are AWT objects, so they are changed on the Swing event thread
            // rather than the JavaFX thread.
            SwingUtilities.invokeLater(new Runnable() {
                 @Override
                 public void run() {
                     // Deal with paused icon in the system tray
                     SystemTrayIcon.getInstance().setSyncStatus(false);
                     SystemTrayIcon.getInstance().setTooltip(I18N.getString("systemtray.tooltip.syncing.paused"));
                     MenuItem pause = SystemTrayIcon.getInstance().getPauseSyncItem();
                     // The pause item is changed only when the tray provides one.
                     if (pause != null) {
                         pause.setLabel(I18N.getString("systemtray.menu.resume"));
                     }
                     SystemTrayIcon.getInstance().getSyncStatusItem().setLabel(I18N.getString("systemtray.menu.paused"));           
                 }
            });
                                           
            // The flag flips before the queued UI tasks run. Callers therefore see the paused
            // state right away, even while the screen still shows syncing.
            paused = true;
            Global.getBackEnd().stopSync(); // cancels the running sync and holds syncing until resumed

        } else {
            // Resuming swaps the play class back to pause, shows the sync icon again and restores
            // the progress and tip texts in the full view. In the mini view, only the button style
            // is swapped.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    // Set style/text to running state
                    ViewController.getInstance().getSyncProgressController().getSyncIcon().setVisible(true);  
                    ViewController.getInstance().getSyncProgressController().getPauseSyncButton().getStyleClass().remove("playSyncButton");
                    ViewController.getInstance().getSyncProgressController().getPauseSyncButton().getStyleClass().add("pauseSyncButton");
                    ViewController.getInstance().getSyncProgressController().getSyncInProgress().setText(I18N.getString("setup.message.sync.progress"));
                    ViewController.getInstance().getSyncProgressController().getPauseTextTip().setText(I18N.getString("setup.button.pause.tip"));
     
                    ViewController.getInstance().getSyncProgressMiniController().getPauseSyncButton().getStyleClass().remove("playSyncButton");
                    ViewController.getInstance().getSyncProgressMiniController().getPauseSyncButton().getStyleClass().add("pauseSyncButton");
                }
            });
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Restore the pause menu label in the system tray
                    MenuItem pause = SystemTrayIcon.getInstance().getPauseSyncItem();
                    if(pause!=null){
                      pause.setLabel(I18N.getString("systemtray.menu.pause"));
                    }
                }
            });
            // The flag is cleared even when there are no accounts. In that case nothing is
            // restarted, and the next toggle pauses again.
            paused = false;
            if (!Global.getBackEnd().getAccounts().isEmpty()) {
                Global.getBackEnd().startSync(); // a held sync does not reschedule itself
            }
        }
    }

    /**
     * Stops the backend and leaves the state paused, so the next pauseResumeAction takes the
     * resume branch and restarts syncing if any account exists. The view then returns to the setup
     * panel with a cancel message.
     */
    public void cancelAction() {
        paused = true;
        Global.getBackEnd().stopSync();
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // The main window is shown first, so the switch to the setup panel happens in a
                // visible stage.
                ViewController.getInstance().showMainStage();
                ViewController.getInstance().switchPanels(PanelType.SETUP, I18N.getString("setup.message.sync.canceled"));
                ViewController.getInstance().getSetupController().setStatusForEachRadioAccountController(false);
                // The progress view is reset first and then marked as not syncing, so the final
                // status is NOTSYNCING.
                ViewController.getInstance().getSyncProgressController().reset();
                ViewController.getInstance().getSyncProgressController().setSyncStatus(SyncStatus.NOTSYNCING);
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Only the tray icon's sync state is changed here; the tray menu labels are left
                // as they were.
                SystemTrayIcon.getInstance().setSyncStatus(false);
             }
        });
    }

}
