package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.UIUtils;

import javafx.application.Platform;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * This class hold the current stage and children panes to be used across many
 * controllers.
 */
public class ViewController {

    /**
     * Single shared instance, created lazily by getInstance(); the private constructor keeps it
     * the only one.
     */
    private static ViewController instance;
    // The main stage
    private Stage mainStage;
    // this pane appears when at least one sync account is defined
    private Pane accountsPane;
    // this pane should appear where there is no Enterprise Sync account
    private Pane setupPane;
    // this pane shows information about the account when syncronization is running
    private Pane syncProgressPane;
    // This pane provides a way to select account type: enterprise or Cloud
    private Pane accountsTypeSelectorPane;
    // This is the network selector pane which is used to choose the network
    private Pane networkSelectorPane;
    // This is the sync in progress mini window
    private Pane syncProgressMiniPane;
    // This is the container controller of the accounts pane
    private AccountsController accountsController;
    // This is the container controller of the setup pane
    private SetupController setupController;
    // This is the container controller of the sync progress pane
    private SyncProgressController syncProgressController;
    // This is the controller for the mini sync progress window
    private SyncProgressMiniController syncProgressMiniController;
    // This is the account type selector controller
    private AccountsTypeSelectorController accountsTypeSelectorController;
    // This is the network selector controller
    private NetworkSelectorController networkSelectorController;
    // This is the DeleteConfirmation Controller
    private DeleteConfirmationController deleteConfirmationController;
    // Panel type is used to show the init window in the specified pane
    private PanelType panelType;

    /**
     * Returns a singleton instance of this class
     */
    public synchronized static ViewController getInstance() {

        // getInstance() is synchronized, so concurrent first calls still create only one instance.
        // All panes, controllers and the main stage stay null until their setters are called.
        if (instance == null) {
            instance = new ViewController();
        }

        return instance;
    }

    /**
     * This method sets the coordinates of an Stage in the middle of the
     * MainStage. The dialog size is specified on the width and height
     * parameter.
     *
     * @param scene The stage to middle position
     * @param width The width of the window to align
     * @param height The height of the window to align
     */
    public void setMiddlePosition(Stage scene, double width, double height) {
        // Centers the dialog on the main stage using the width and height the caller passes, not
        // the dialog's own size. For example, with the main stage at x=100 and width 600, a dialog
        // of width 400 gets x = 100 + 200/2 = 200. Math.abs means a dialog 800 wide also gets
        // x=200, shifted right rather than left. setMainStage() must have been called first.
        scene.setX(mainStage.getX() + Math.abs(mainStage.getWidth() - width) / 2);
        scene.setY(mainStage.getY() + Math.abs(mainStage.getHeight() - height) / 2);
    }

    /**
     * This method shows the main stage.
     */
    public void showMainStage() {
        // Requires setMainStage() to have been called first.
        mainStage.show();
    }

    /**
     * This method resize the main stage to its containing components.
     */
    public void pack() {
        // Fits the main stage to its scene, so the window shrinks or grows to match the pane
        // currently visible.
        mainStage.sizeToScene();
    }

    /**
     * Returns the Panel Type last set in order to determinate which window
     * should be shown by default
     *
     * @return Panel Type
     */
    public PanelType getPanelType() {
        // Reflects the last switchPanels() request even if the queued UI change has not run yet.
        return (panelType);
    }

    /**
     * Switches between panels
     */
    public void switchPanels(final PanelType type) {
        // Uses a null status message, which is still passed to the setup controller.
        switchPanels(type, null);
    }

    /**
     * Switches between panels
     */
    public void switchPanels(final PanelType type, final String statusMsg) {

        // Stored on the calling thread before the UI update is queued, so getPanelType() returns
        // the new type right away.
        this.panelType = type;

        // The change is queued on the JavaFX Application Thread, so this method can be called from
        // any thread. Queued changes run later, in call order.
        Platform.runLater(new Runnable() {

            @Override
            public void run() {
                // Runs for every panel type, so setSetupController() must be called before any
                // switch. A null message is passed through as-is.
                ViewController.this.setupController.setStatusMsg(statusMsg);

                // Each case shows exactly one of the five panes and hides the other four;
                // syncProgressMiniPane is never touched here. Switching on a null type throws
                // NullPointerException on the FX thread.
                switch (type) {
                    // NEWACCOUNT shows the account type selector, not the setup pane.
                    case NEWACCOUNT:
                        UIUtils.setVisible(accountsPane, false);
                        UIUtils.setVisible(setupPane, false);
                        UIUtils.setVisible(syncProgressPane, false);
                        UIUtils.setVisible(accountsTypeSelectorPane, true);
                        UIUtils.setVisible(networkSelectorPane, false);
                        break;
                    case ACCOUNT:
                        UIUtils.setVisible(accountsTypeSelectorPane, false);
                        UIUtils.setVisible(setupPane, false);
                        UIUtils.setVisible(syncProgressPane, false);
                        UIUtils.setVisible(accountsPane, true);
                        UIUtils.setVisible(networkSelectorPane, false);
                        break;
                    case SETUP:
                        UIUtils.setVisible(accountsTypeSelectorPane, false);
                        UIUtils.setVisible(accountsPane, false);
                        UIUtils.setVisible(syncProgressPane, false);
                        UIUtils.setVisible(setupPane, true);
                        UIUtils.setVisible(networkSelectorPane, false);
                        break;
                    case SYNC:
                        UIUtils.setVisible(accountsTypeSelectorPane, false);
                        UIUtils.setVisible(accountsPane, false);
                        UIUtils.setVisible(setupPane, false);
                        UIUtils.setVisible(syncProgressPane, true);
                        UIUtils.setVisible(networkSelectorPane, false);
                        break;
                    case NETWORK:
                        UIUtils.setVisible(accountsTypeSelectorPane, false);
                        UIUtils.setVisible(accountsPane, false);
                        UIUtils.setVisible(setupPane, false);
                        UIUtils.setVisible(syncProgressPane, false);
                        UIUtils.setVisible(networkSelectorPane, true);
                        break;
                }
                // Resizes only after the visibility changes, so the window fits the pane just
                // shown.
                pack();
            }
        });
    }

    private ViewController() {
    }

    public Stage getMainStage() {
        return mainStage;
    }

    public void setMainStage(Stage mainStage) {
        this.mainStage = mainStage;
    }

    public Pane getAccountsPane() {
        return accountsPane;
    }

    public void setAccountsPane(Pane accountsPane) {
        this.accountsPane = accountsPane;
    }

    public Pane getSetupPane() {
        return setupPane;
    }

    public void setSetupPane(Pane setupPane) {
        this.setupPane = setupPane;
    }

    public AccountsController getAccountsController() {
        return accountsController;
    }

    public void setAccountsController(AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    public SetupController getSetupController() {
        return setupController;
    }

    public void setSetupController(SetupController setupController) {
        this.setupController = setupController;
    }

    public SyncProgressController getSyncProgressController() {
        return syncProgressController;
    }

    public void setSyncProgressController(SyncProgressController syncProgressController) {
        this.syncProgressController = syncProgressController;
    }

    public Pane getSyncProgressPane() {
        return syncProgressPane;
    }

    public void setSyncProgressPane(Pane syncProgressPane) {
        this.syncProgressPane = syncProgressPane;
    }

    public Pane getAccountsTypeSelectorPane() {
        return accountsTypeSelectorPane;
    }

    public void setAccountsTypeSelectorPane(Pane accountsTypeSelectorPane) {
        this.accountsTypeSelectorPane = accountsTypeSelectorPane;
    }

    public AccountsTypeSelectorController getAccountsTypeSelectorController() {
        return accountsTypeSelectorController;
    }

    public void setAccountsTypeSelectorController(AccountsTypeSelectorController accountsTypeSelectorController) {
        this.accountsTypeSelectorController = accountsTypeSelectorController;
    }

    public Pane getNetworkSelectorPane() {
        return networkSelectorPane;
    }

    public void setNetworkSelectorPane(Pane networkSelectorPane) {
        this.networkSelectorPane = networkSelectorPane;
    }

    public NetworkSelectorController getNetworkSelectorController() {
        return networkSelectorController;
    }

    public void setNetworkSelectorController(NetworkSelectorController networkSelectorController) {
        this.networkSelectorController = networkSelectorController;
    }

    public SyncProgressMiniController getSyncProgressMiniController() {
        return syncProgressMiniController;
    }

    public void setSyncProgressMiniController(SyncProgressMiniController syncProgressMiniController) {
        this.syncProgressMiniController = syncProgressMiniController;
    }

    public Pane getSyncProgressMiniPane() {
        return syncProgressMiniPane;
    }

    public void setSyncProgressMiniPane(Pane syncProgressMiniPane) {
        this.syncProgressMiniPane = syncProgressMiniPane;
    }

    public DeleteConfirmationController getDeleteConfirmationController() {
        return deleteConfirmationController;
    }

    public void setDeleteConfirmationController(DeleteConfirmationController deleteConfirmationController) {
        this.deleteConfirmationController = deleteConfirmationController;
    }
}
