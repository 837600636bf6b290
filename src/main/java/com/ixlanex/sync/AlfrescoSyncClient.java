/*
 * Boots the desktop sync client as a JavaFX application. start initialises logging and then
 * startInternal builds the panels from FXML with the default I18N bundle. Each pane and its
 * controller are registered with the ViewController singleton, and most panes are stacked in one
 * non-resizable StackPane scene on the primary stage, where only the setup pane stays visible. The
 * delete-confirmation dialog and the system tray icon are created on the Swing event thread, while
 * FXML loading stays on the JavaFX application thread. Once the UI is wired, the back end from
 * Global validates saved preferences, which may open the main window, and is then started; a
 * shutdown hook stops it when the JVM exits.
 */
package com.ixlanex.sync;

import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.manager.AutoStartupManager;
import com.ixlanex.sync.manager.LogManager;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.view.SyncStatusMiniDialogFX;
import com.ixlanex.sync.view.SystemTrayIcon;
import com.ixlanex.sync.view.controller.AccountsController;
import com.ixlanex.sync.view.controller.AccountsTypeSelectorController;
import com.ixlanex.sync.view.controller.DeleteConfirmationController;
import com.ixlanex.sync.view.controller.NetworkSelectorController;
import com.ixlanex.sync.view.controller.SetupController;
import com.ixlanex.sync.view.controller.SyncProgressController;
import com.ixlanex.sync.view.controller.SyncProgressMiniController;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.model.AccountType;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.ResourceLoader;
import com.ixlanex.sync.view.util.UIUtils;

import java.awt.AWTException;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class starts up the application and all of its UI components.
 *
 */
public class AlfrescoSyncClient extends Application {
    private static final Logger logger = LoggerFactory.getLogger(AlfrescoSyncClient.class);

    public static void main(String[] args) throws IOException, AWTException {
        // launch the JavaFX application which will create an instance of AlfrescoSyncClient and will call start()
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Any failure here, including one from LogManager.init, is logged and rethrown, so the
        // JavaFX launcher is told that startup failed.
        try {
            // Logging is initialised first, ahead of every log statement in this method.
            LogManager.init();
            logger.debug("start enter");

            startInternal(primaryStage);

            logger.debug("start exit");
        }
        catch(Exception e) {
            logger.error("start caught", e);
            throw e;
        }
    }
   
    /**
     * Startup the application and all the UI components
     * 
     * @param primaryStage JavaFX Stage
     */
    public void startInternal(Stage primaryStage) throws Exception{
        // don't close the JavaFX application when the last window is closed
        Platform.setImplicitExit(false);

        // add the application icon to the system tray
        SwingUtilities.invokeLater(this::addAppToTray);

        // set main window title
        primaryStage.setTitle(AppProperties.getString("applicationName"));

        // center window on screen
        primaryStage.centerOnScreen();

        // get an image object including all of the image variants for windows systems
        if (SystemUtils.IS_OS_WINDOWS) {
            // Several sizes are supplied so the platform can pick the icon that fits each place it
            // draws one; on other systems no stage icons are set here.
            primaryStage.getIcons().addAll(
                ResourceLoader.getImage("/com/ixlanex/sync/view/win/Animated_WindowsTray_16x16_Static.png"),
                ResourceLoader.getImage("/com/ixlanex/sync/view/win/Animated_WindowsTray_32x32_Static.png"),
                ResourceLoader.getImage("/com/ixlanex/sync/view/win/Animated_WindowsTray_64x64_Static.png"));
        }


        // Loading of FXML must be initiated from JavaFX Application Thread

        FXMLLoader accountsLoader = new FXMLLoader(getClass().getResource("view/fxml/Accounts-with-changes.fxml"));
        // Every loader gets the same default resource bundle so that %key references in the FXML
        // resolve to localised text.
        accountsLoader.setResources(I18N.getDefaultBundle());

        FXMLLoader setupLoader = new FXMLLoader(getClass().getResource("view/fxml/Setup-with-changes.fxml"));
        setupLoader.setResources(I18N.getDefaultBundle());

        FXMLLoader syncProgressMiniLoader = new FXMLLoader(getClass().getResource("view/fxml/SyncProgressMini.fxml"));
        syncProgressMiniLoader.setResources(I18N.getDefaultBundle());

        FXMLLoader syncProgressLoader = new FXMLLoader(getClass().getResource("view/fxml/SyncProgress.fxml"));
        syncProgressLoader.setResources(I18N.getDefaultBundle());

        FXMLLoader accountsTypeSelectorLoader = new FXMLLoader(getClass().getResource("view/fxml/Accounts-type-selector.fxml"));
        accountsTypeSelectorLoader.setResources(I18N.getDefaultBundle());

        FXMLLoader networkSelectorLoader = new FXMLLoader(getClass().getResource("view/fxml/Network-selector.fxml"));
        networkSelectorLoader.setResources(I18N.getDefaultBundle());


        // The delete dialog is prepared before the main panes, but its JDialog is created later by
        // a queued Swing task, so its controller has no dialog until that task runs.
        initDeleteDialogComponents();

        // initialize active pane
        ViewController.getInstance().setMainStage(primaryStage);
        // Each load() must come before getController(), because FXMLLoader creates the controller
        // while loading; the casts assume every FXML root is an AnchorPane and would throw
        // ClassCastException otherwise.
        ViewController.getInstance().setAccountsPane((AnchorPane)accountsLoader.load());
        ViewController.getInstance().setSetupPane((AnchorPane)setupLoader.load());

        ViewController.getInstance().setAccountsController(accountsLoader.getController());
        ViewController.getInstance().setSetupController(setupLoader.getController());

        // The mini progress pane is registered with ViewController but is not added to the main
        // StackPane below.
        ViewController.getInstance().setSyncProgressMiniPane((AnchorPane)syncProgressMiniLoader.load());
        ViewController.getInstance().setSyncProgressMiniController(syncProgressMiniLoader.getController());

        ViewController.getInstance().setSyncProgressPane((AnchorPane)syncProgressLoader.load());
        ViewController.getInstance().setSyncProgressController(syncProgressLoader.getController());


        ViewController.getInstance().setAccountsTypeSelectorPane((AnchorPane)accountsTypeSelectorLoader.load());
        ViewController.getInstance().setAccountsTypeSelectorController(accountsTypeSelectorLoader.getController());

        ViewController.getInstance().setNetworkSelectorPane((AnchorPane)networkSelectorLoader.load());
        ViewController.getInstance().setNetworkSelectorController(networkSelectorLoader.getController());



        // StackPane draws later children over earlier ones, so the five panes overlap and
        // visibility decides what shows; setup is the only one not hidden below, which makes it
        // the initial view.
        StackPane pane = new StackPane();
        pane.getChildren().addAll(ViewController.getInstance().getAccountsPane(),
                                  ViewController.getInstance().getSetupPane(),
                                  ViewController.getInstance().getSyncProgressPane(),
                                  ViewController.getInstance().getAccountsTypeSelectorPane(),
                                  ViewController.getInstance().getNetworkSelectorPane());

        UIUtils.setVisible(ViewController.getInstance().getAccountsPane(), false);
        UIUtils.setVisible(ViewController.getInstance().getSyncProgressPane(), false);
        UIUtils.setVisible(ViewController.getInstance().getAccountsTypeSelectorPane(), false);
        UIUtils.setVisible(ViewController.getInstance().getNetworkSelectorPane(), false);

        // initStyle must be called before the stage is first shown, or JavaFX throws
        // IllegalStateException; sizeToScene then fits the window to the preferred size of the
        // stacked panes.
        primaryStage.initStyle(StageStyle.DECORATED);
        primaryStage.setScene(new Scene(pane));
        primaryStage.setResizable(false);
        primaryStage.sizeToScene();
        primaryStage.setFullScreen(false);

        // hide/show dialog on close request
        primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            // The event is not consumed, so the window still closes on every panel; on the sync
            // panel the mini status window opens as well, and because implicit exit is off,
            // closing does not end the application.
            @Override
            public void handle(WindowEvent event) {
                // only show the mini dialog on sync progress panel, otherwise react normally
                if(ViewController.getInstance().getPanelType() == PanelType.SYNC) {
                    SyncStatusMiniDialogFX.getInstance().showWindow();
                }
            }
        });

        if(logger.isInfoEnabled()){
            logger.info("----------Alfresco Sync Started----------");
        }

        // install auto startup
        AutoStartupManager.getInstance().install();

        // monitor shutdown
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                // The hook runs on its own thread during JVM exit, outside the JavaFX and Swing
                // event threads.
                Global.getBackEnd().shutdown();
            }
        });

        // check login status
        if(!Global.getBackEnd().validateAllUserPrefs()) {
            // On a failed check, the user sees a panel and a message chosen by account count; when
            // the check passes, this method does not show the main stage.
            logger.debug("validate user prefs failed - show dialog");
            // show accounts panel if no accounts have been configured, otherwise a status message on the setup page
            List<Account> accounts = Global.getBackEnd().getAccounts();
            // A null list is treated like an empty one. For example, zero accounts sets the
            // account panel to PRIVATE and switches to it, while one or more accounts keeps the
            // setup panel with a no-folders-selected message.
            if (accounts == null || accounts.isEmpty()) {
                // set the setup status message and switch to the accounts panel
                ViewController.getInstance().getSetupController().setStatusMsg(I18N.getString("error.configureAccount.html"));
                ViewController.getInstance().getAccountsController().setAccountType(AccountType.PRIVATE);
                ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
            } else {
                ViewController.getInstance().getSetupController().setStatusMsg(I18N.getString("error.noFoldersSelected.html"));
            }
            // Reached in both failure cases, so the window opens whether accounts or folder
            // selections are missing.
            ViewController.getInstance().showMainStage();
        }

        // startup the backend components such as sync
        Global.getBackEnd().startup();
    }
    
    /**
     * Initialize the Delete Confirmation components. The dialog is built hidden and handed to its controller,
     * which shows it when requested.
     */
    private void initDeleteDialogComponents() {
        if(logger.isTraceEnabled()){
            logger.trace("Loading FXML for DeleteConfirmationController...");
        }
        // The leading slash resolves from the class-path root, unlike the relative paths in
        // startInternal, which resolve against this class's package.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/ixlanex/sync/view/fxml/DeleteConfirmation.fxml"));
        loader.setResources(I18N.getDefaultBundle());
        try {
            AnchorPane ap = loader.load();
            // The Scene is built here on the JavaFX thread and captured by the Swing task, which
            // hosts it in a JFXPanel.
            Scene scene = new Scene(ap);

            DeleteConfirmationController controller = loader.getController();
            ViewController.getInstance().setDeleteConfirmationController(controller);

            // Swing components are created on the Event Dispatch Thread; the task runs later, so
            // the controller receives its dialog some time after this method returns.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if(logger.isTraceEnabled()){
                        logger.trace("Creating JDialog for DeleteConfirmationController...");
                    }
                    JFXPanel fxPanel= new JFXPanel();
                    fxPanel.setScene(scene);

                    JDialog jDialog = new JDialog();
                    // Modal, always on top, undecorated and ignoring the frame's close button, the
                    // dialog cannot be closed from the window itself and is left to the controller
                    // to hide.
                    jDialog.setModal(true);
                    jDialog.add(fxPanel);
                    jDialog.setAlwaysOnTop(true);
                    jDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                    jDialog.setResizable(false);
                    jDialog.setUndecorated(true);
                    jDialog.setSize(440, 120);
                    // Passing null centres the dialog on the screen.
                    jDialog.setLocationRelativeTo(null);
                    jDialog.pack();
                    jDialog.setVisible(false);

                    if(logger.isTraceEnabled()){
                        logger.trace("Assigning JDialog to DeleteConfirmationController...");
                    }

                    controller.setDialog(jDialog);
                }
            });
        }catch(IOException e) {
            // Only IOException is caught; startup then continues with no delete controller
            // registered and no dialog built.
            logger.error("Captured error when loading following FXML file: DeleteConfirmation.fxml", e);
        }
    }


    /**
     * Add the application to the system tray
     */
    private void addAppToTray() {
        Toolkit.getDefaultToolkit();

        // init the singleton
        SystemTrayIcon.getInstance();
    }
}
