/*
 * Runs the JavaFX setup panel where the user picks an account, a local folder and the favourite
 * folders to sync. refreshAccounts builds one radio row per backend account, and
 * refreshSelectedAccount first saves the previously shown account, then shows the new one's folder
 * path. It then loads that account's remote folders on a ThreadPool thread through
 * refreshFavoriteFolders. Because of that worker thread, screen changes are posted with
 * Platform.runLater, and the rows go into a copy-on-write list. The save button writes the current
 * choices back to the selected account, then validates every account on a separate thread, stores
 * them in user preferences, and either starts the sync or returns to this panel with a status
 * message.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.FrontEnd;
import com.ixlanex.sync.Global;
import com.ixlanex.sync.filestore.ClientFolders;
import com.ixlanex.sync.manager.api.APIFactory;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.model.SyncStatus;
import com.ixlanex.sync.syncservice.util.SubscriptionHelper;
import com.ixlanex.sync.v3.backend.Utils;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.model.AccountType;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.SitesBuilder;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the setup panel. The state shared between the FX thread and worker threads is
 * selectedAccount, the radio rows and the folder rows.
 */
public class SetupController implements Initializable {

    private final Logger logger = LoggerFactory.getLogger(SetupController.class);
    @FXML
    private Button addAccountButton;
    @FXML
    private AnchorPane addAccountTip;
    @FXML
    private AnchorPane editAccountTip;
    @FXML
    private ComboBox<Account> accountsComboBox;
    @FXML
    private Button browseButton;
    @FXML
    private Button buttonNewAccount;
    @FXML
    private Label lblFavoriteSites;
    @FXML
    private Text lblSitesInfo;
    @FXML
    private Label localFolderPathTextField;
    @FXML
    private Label loginLabel;
    @FXML
    private VBox parentPanel;
    @FXML
    private Button refreshButton;
    @FXML
    private Button saveButton;
    @FXML
    private AnchorPane scrollPaneFavoriteSites;
    @FXML
    private Text statusText;
    
    /**
     * Created once by initLocalFolderSelectOrBrowseControl. Its initial directory is later moved
     * next to the selected account's folder by refreshSelectedAccount.
     */
    private DirectoryChooser directoryChooser;
    @FXML
    private VBox sitesSelectorPanel;
    /**
     * The account whose folders are currently shown. saveSelectedAccount writes the panel's state
     * into it before another account replaces it.
     */
    private Account selectedAccount;
    
    //vars to control accounts stuff
    @FXML
    private VBox accountsBox;
    @FXML
    private VBox favFolderBox;
    /**
     * Reassigned for every radio row, so the field only ever holds the loader of the most recently
     * built row.
     */
    private FXMLLoader accountLoader;
    private FXMLLoader favFolderLoader;
    /**
     * Passed to every radio row built by refreshAccounts, so all rows share one group.
     */
    private ToggleGroup toggleGroup;
    /**
     * Rebuilt from scratch by every refreshAccounts call. Its order is the backend's account
     * order, and getAccounts returns accounts in that same order.
     */
    private List<RadioAccountController> radioControllers;
    /**
     * Copy-on-write because refreshFavoriteFolders fills it on a pool thread, while getAllFolders
     * and selectSiteCheckBoxes iterate it on the FX thread.
     */
    private List<FavFolderController> folderControllers;
    @FXML
    private ProgressIndicator refreshingIndicator;

    /**
     * Initializes the controller class.
     */
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
        if (logger.isDebugEnabled()) {
            logger.debug("Setup Controller Initialization started!");
        }

        // These checks only run when the JVM has assertions enabled. Otherwise a missing injection
        // shows up later as a NullPointerException.
        assert accountsBox != null : "fx:id=\"accountsBox\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert addAccountButton != null : "fx:id=\"addAccountButton\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert addAccountTip != null : "fx:id=\"addAccountTip\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert editAccountTip != null : "fx:id=\"editAccountTip\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert browseButton != null : "fx:id=\"browseButton\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert favFolderBox != null : "fx:id=\"favFolderBox\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert localFolderPathTextField != null : "fx:id=\"localFolderPathTextField\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert parentPanel != null : "fx:id=\"parentPanel\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert refreshButton != null : "fx:id=\"refreshButton\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert refreshingIndicator != null : "fx:id=\"refreshingIndicator\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert saveButton != null : "fx:id=\"saveButton\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        assert statusText != null : "fx:id=\"statusText\" was not injected: check your FXML file 'Setup-with-changes.fxml'.";
        // Both lists and the toggle group must exist before refreshAccounts, which clears
        // radioControllers and hands the group to each row.
        radioControllers = new ArrayList<>();
        folderControllers = new CopyOnWriteArrayList<>();
        toggleGroup = new ToggleGroup();
        refreshAccounts();
        this.initLocalFolderSelectOrBrowseControl();
        initRefreshButton();
        // Buttons start disabled. refreshFavoriteFolders enables them again, but only once an
        // account is selected.
        cleanAndEnableButtons(false);
        // selectedAccount is still null here, so the save inside does nothing. If refreshAccounts
        // auto-selected a single account, this loads that account's folders.
        refreshSelectedAccount();
        initNewAccountButton();
        initSaveButtonAction();
        if (logger.isDebugEnabled()) {
            logger.debug("Setup Controller Initialization finished!");
        }
    }

    /**
     * Refresh the accounts for this panel
     */
    public void refreshAccounts() {
        if (logger.isTraceEnabled()) {
            logger.trace("Refreshing accounts...");
        }
        //check whether new account button is visible or not
        setNewAccountVisibility();
        //clean the accounts podium
        accountsBox.getChildren().clear();
        //clean the radioControllers
        radioControllers.clear();
        //add them again
        ObservableList<Account> accounts = FXCollections.observableArrayList();
        // Copies the backend list, so later changes to the backend list don't affect this loop.
        accounts.addAll(Global.getBackEnd().getAccounts());
        for (Account acc : accounts) {
            try {
                if (logger.isTraceEnabled()) {
                    logger.trace("Refreshing account: " + acc);
                }
                // Each row gets a fresh loader, because an FXMLLoader builds one root and
                // controller per load. The loader is also given the i18n bundle for the row's
                // text.
                accountLoader = new FXMLLoader(getClass().getResource("/com/ixlanex/sync/view/fxml/RadioAccount.fxml"));
                accountLoader.setResources(I18N.getDefaultBundle());
                GridPane gp = accountLoader.load();
                RadioAccountController rac = (RadioAccountController) accountLoader.getController();
                rac.setToggleGroup(toggleGroup);
                rac.setAccount(acc);
                accountsBox.getChildren().add(gp);
                radioControllers.add(rac);
            } catch (IOException e) {
                logger.error("Error loading Account Radio FXML File", e);
            }
        }
        // Only a single account is selected automatically. With zero accounts or with two or more,
        // no row is selected until the user picks one.
        if (radioControllers.size() == 1) {
            radioControllers.get(0).setSelected(true);
        }
        //update dialog size according to number of accounts
        ViewController.getInstance().pack();
    }

    /**
     * Linear search using Account.equals. Returns null when the list is empty or no row holds an
     * equal account.
     */
    public RadioAccountController getRadioAccountControllerForAccount(Account acc) {
        RadioAccountController rac = null;
        if (radioControllers != null && !radioControllers.isEmpty()) {
            for (RadioAccountController racon : radioControllers) {
                if (racon.getAccount().equals(acc)) {
                    rac = racon;
                    break;
                }
            }
        }
        return rac;
    }

    /**
     * Passes the same syncing flag to every radio row. Does nothing when there are no rows.
     */
    public void setStatusForEachRadioAccountController(boolean status) {
        if (radioControllers != null && !radioControllers.isEmpty()) {
            for (RadioAccountController racon : radioControllers) {
                racon.setSyncingStatus(status);
            }
        }
    }

    /**
     * A null account list counts as zero accounts. The add button is shown only when the count is
     * exactly zero.
     */
    private void setNewAccountVisibility() {
        List<Account> list = Global.getBackEnd().getAccounts();
        int numberOfAccounts = list == null ? 0 : list.size();
        logger.debug("Check whether we already have an account.   Current Number of Accounts: " + numberOfAccounts);
        if (numberOfAccounts > 0) {
            logger.debug("We already have an account so set the New Account button to be invisible");
            this.addAccountButton.setVisible(false);
        } else {
            logger.debug("We don't already have an account so set the New Account button to be visible");
            this.addAccountButton.setVisible(true);
        }
    }

    /**
     * Set-up the mouse handlers for this button
     */
    private void initNewAccountButton() {
        setNewAccountVisibility();
        addAccountTip.setVisible(false);
        addAccountButton.setOnMouseEntered(new EventHandler<Event>() {

            public void handle(Event event) {
                // Fixed coordinates inside the tip's parent place the tooltip panel above the add
                // button while the pointer hovers over it.
                addAccountTip.setLayoutX(348);
                addAccountTip.setLayoutY(-35);
                addAccountTip.setVisible(true);
            }
        });
        addAccountButton.setOnMouseExited(new EventHandler<Event>() {

            public void handle(Event event) {
                addAccountTip.setVisible(false);
            }
        });
        addAccountButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent e) {
                // The current folder ticks and path are stored in the selected account first, so
                // they are kept when the panel switches to the account form.
                saveSelectedAccount();
                // Clearing the form and setting no editing account with type PRIVATE makes the
                // account form start a new private account, not edit an existing one.
                ViewController.getInstance().getAccountsController().resetAccountForm();
                ViewController.getInstance().getAccountsController().setEditingAccount(null);
                ViewController.getInstance().getAccountsController().setAccountType(AccountType.PRIVATE);
                ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
            }
        });
    }

    /**
     * Set-up a handler for the refresh button.
     */
    private void initRefreshButton() {
        refreshButton.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent e) {
                // The reload talks to the remote side through SitesBuilder, so it runs on a pool
                // thread. Because refreshFavoriteFolders is synchronized, repeated clicks wait
                // their turn.
                ThreadPool.getInstance().execute(new Runnable() {

                    public void run() {
                        refreshFavoriteFolders();
                    }
                });
            }
        });
    }

    /**
     * With no accounts saved in preferences, the button picks a folder. Otherwise it opens the
     * selected account's folder in the system file manager. The chooser is made once, starting at
     * the user home, so a later call keeps the initial directory set for the selected account.
     */
    private void initLocalFolderSelectOrBrowseControl() {
        // Set up the directory chooser
        if (directoryChooser == null) {
            // Only built on the first call. Later calls keep whatever initial directory
            // refreshSelectedAccount set.
            directoryChooser = new DirectoryChooser();
            directoryChooser.setInitialDirectory(SystemUtils.getUserHome());
        }

        // Set up the browse button
        if (Global.getBackEnd().getAccountsFromPreferences().isEmpty()) {
            localFolderSelectEnabled(); // first time run
        } else {
            localFolderBrowseEnabled(); //subsequent runs
        }

    }

    private void localFolderSelectEnabled() {
        // The label change is posted to the FX thread, so this method can be reached from
        // refreshSelectedAccount on any thread.
        Platform.runLater(new Runnable() {
            public void run() {
                browseButton.setText(I18N.getDefaultBundle().getString("setup.selectButton.label"));
            }
        });
        browseButton.setOnAction(
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        // Prompt the user for a directory
                        File folderSelected = directoryChooser.showDialog(null);
                        // A cancelled dialog returns null and leaves the label as it was. The
                        // chosen path is only copied into the account later, by
                        // saveSelectedAccount.
                        if (folderSelected != null) {
                            localFolderPathTextField.setText(folderSelected.getAbsolutePath());
                            localFolderPathTextField.setTooltip(new Tooltip(folderSelected.getAbsolutePath()));

                        }
                    }
                });
    }

    private void localFolderBrowseEnabled() {
        Platform.runLater(new Runnable() {
            public void run() {
                browseButton.setText(I18N.getDefaultBundle().getString("setup.browseButton.label"));
            }
        });
        browseButton.setOnAction(
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {
                        // With no account selected, clicking the button does nothing.
                        Account account = getSelectedAccount();
                        if (account == null) {
                            return;
                        }
                        String path = account.getLocalFolderText();
                        if (path == null || path.isEmpty()) {
                            path = localFolderPathTextField.getText();
                        }
                        if (path == null || path.isEmpty()) {
                            return;
                        }
                        try {
                            // Uses the path stored on the account, or the text in the label when
                            // the account has none.
                            Desktop.getDesktop().open(new File(path));
                        } catch (IOException | IllegalArgumentException e1) {
                            // Desktop.open reports a missing file with IllegalArgumentException
                            // and a failed launch with IOException. Both are only logged, and the
                            // panel stays as it is.
                            logger.error(getClass().getSimpleName() + ": Unable to open " + path);
                        }
                    }
                });
    }

    /**
     * Returns the account of the first selected radio row, or null when none is selected.
     */
    private Account getSelectedAccount() {
        Account account = null;
        for (RadioAccountController rac : radioControllers) {
            if (rac.isSelected()) {
                account = rac.getAccount();
                break;
            }
        }
        return account;
    }

    /**
     * Gathers every row's account, selected or not, in row order. The save checks and the
     * preferences save both work on this list.
     */
    private List<Account> getAccounts() {
        List<Account> accountsList = new ArrayList<>();
        for (RadioAccountController rac : radioControllers) {
            accountsList.add(rac.getAccount());
        }
        return accountsList;
    }

    public void refreshSelectedAccount() {
        // The old selection is saved before the new one is read. Otherwise its folder ticks and
        // path would be lost when selectedAccount is overwritten.
        saveSelectedAccount();
        selectedAccount = getSelectedAccount();
        updateLocalFolderSelectOrBrowseControl();
        Platform.runLater(new Runnable() {
            public void run() {
                // Reads the field when the runnable runs, not when it was posted.
                if (selectedAccount != null) {
                    String localFolderText = selectedAccount.getLocalFolderText();
                    if (localFolderText != null && !localFolderText.isEmpty()) {
                        localFolderPathTextField.setText(localFolderText);
                        localFolderPathTextField.setTooltip(new Tooltip(localFolderText));
                        // For an existing directory such as /home/u/Sync, the chooser opens in
                        // /home/u, so the current folder is visible among its siblings.
                        File localFolderFile = Paths.get(localFolderText).toFile();
                        if (localFolderFile.isDirectory()) {
                            directoryChooser.setInitialDirectory(localFolderFile.getParentFile());
                        }
                    } else {// default
                        // An account with no stored path shows the backend's default sync root,
                        // and the chooser opens in that root's parent. saveSelectedAccount will
                        // later store this shown default.
                        ClientFolders folders = Global.getBackEnd().getClientFolders();
                        localFolderPathTextField.setText(folders.getDefaultSyncRoot().toString());
                        directoryChooser.setInitialDirectory(folders.getDefaultSyncRoot().getParent().toFile());
                    }
                }
            }
        });
        // The folder list is loaded off the FX thread, after the label updates have been queued.
        ThreadPool.getInstance().execute(new Runnable() {
            public void run() {
                refreshFavoriteFolders();
            }
        });
    }

    /**
     * The indicator temporarily replaces the folder rows. refreshingIndicatorStop removes it again
     * by clearing the box.
     */
    private void refreshingIndicatorStart() {
        Platform.runLater(new Runnable() {
            public void run() {
                favFolderBox.getChildren().clear();
                favFolderBox.getChildren().add(refreshingIndicator);
                refreshingIndicator.setVisible(true);
            }
        });
    }

    private void refreshingIndicatorStop() {
        Platform.runLater(new Runnable() {
            public void run() {
                favFolderBox.getChildren().clear();
                refreshingIndicator.setVisible(false);
            }
        });
    }

    /**
     * Synchronized so that runs started by the refresh button and by refreshSelectedAccount don't
     * interleave their clearing and filling of folderControllers. Does nothing when no account is
     * selected.
     */
    private synchronized void refreshFavoriteFolders() {
        if (selectedAccount != null) {
            // Enabling the buttons also queues a clear of favFolderBox. That clear runs before the
            // indicator is added, because Platform.runLater runs runnables in the order they were
            // posted.
            cleanAndEnableButtons(true);
            refreshingIndicatorStart();
            SitesBuilder sitesBuilder;
            try {
                sitesBuilder = new SitesBuilder(selectedAccount, new APIFactory());
            } catch (Exception e) {
                // A failed connection goes to the backend's network handler with a localized
                // message. The indicator is removed, and the previous folderControllers and
                // account folders are left untouched.
                String msg = I18N.getString("error.cannotConnectRemote.html");
                Global.getBackEnd().handleNetworkException(msg, e);
                refreshingIndicatorStop();
                return;
            }
            List<Subscription> folders = sitesBuilder.getFavFoldersAndSites();
            // The stop is queued before any row, so its clear of the box happens before the new
            // rows are added.
            refreshingIndicatorStop();
            // A null result leaves the box empty, but keeps the old folderControllers and the
            // account's stored folders.
            if (folders == null) {
                return;
            }

            folderControllers.clear();
            // The account's full folder list is replaced by the freshly fetched folders before the
            // rows are built.
            selectedAccount.setAllFolders(folders);
            for (Subscription f : folders) {
                try {
                    favFolderLoader = new FXMLLoader(getClass().getResource("/com/ixlanex/sync/view/fxml/FavFolderBox.fxml"));
                    favFolderLoader.setResources(I18N.getDefaultBundle());
                    // The row is loaded on this worker thread and only attached to the live scene
                    // through runLater.
                    final HBox fbox = favFolderLoader.load();
                    FavFolderController ffc = favFolderLoader.getController();
                    ffc.setFolder(f);
                    folderControllers.add(ffc);

                    Platform.runLater(new Runnable() {
                        public void run() {
                            favFolderBox.getChildren().add(fbox);
                        }
                    });
                } catch (IOException e) {
                    logger.error("Can't read FavFolderbox.xml file", e);
                }
            }
            // An empty result shows a red message instead of rows, and the account's folder list
            // is now empty.
            if (folders.isEmpty()) {
                Platform.runLater(new Runnable() {
                    public void run() {
                        Label labelNoFavouriteFolders = new Label(I18N.getString("setup.messsage.nofavouritefolders"));
                        labelNoFavouriteFolders.setTextFill(Color.RED);
                        favFolderBox.getChildren().add(labelNoFavouriteFolders);
                    }
                });
            } else {
                Platform.runLater(new Runnable() {
                    public void run() {
                        // Queued after all the row additions, so the ticks are applied to rows
                        // that are already on screen.
                        selectSiteCheckBoxes(selectedAccount);
                    }
                });
            }
        }
    }

    /**
     * Unticks every row, then ticks those whose folder equals a selected entry in the account's
     * getFolders. For example, with folders A selected and B not, only A's row ends up ticked.
     * With a null list, nothing is ticked.
     */
    private void selectSiteCheckBoxes(Account account) {
        for (FavFolderController ffc : folderControllers) {
            ffc.setSelected(false);
        }
        if (account.getFolders() != null) {
            for (Subscription folder : account.getFolders()) {
                for (FavFolderController ffc : folderControllers) {
                    if (ffc.getFolder().equals(folder) && folder.isSelected()) {
                        ffc.setSelected(true);
                    }
                }
            }
        }
    }

    /**
     * A false state disables browse, save and refresh. Either way it reapplies the browse mode,
     * clears the folder rows, and empties the path label when no account is selected.
     */
    public void cleanAndEnableButtons(final boolean state) {
        Platform.runLater(new Runnable() {
            public void run() {
                browseButton.setDisable(!state);
                saveButton.setDisable(!state);
                refreshButton.setDisable(!state);
                updateLocalFolderSelectOrBrowseControl();
                favFolderBox.getChildren().clear();
                if (getSelectedAccount() == null) {
                    localFolderPathTextField.setText("");
                }
            }
        });
    }

    public void refreshAccountsAndSelect(final Account account) {
        // Rebuilds the rows on the FX thread, then selects every row whose account equals the
        // given one.
        Platform.runLater(new Runnable() {
            public void run() {
                refreshAccounts();
                for (RadioAccountController rac : radioControllers) {
                    if (rac.getAccount().equals(account)) {
                        rac.setSelected(true);
                    }
                }
            }
        });
    }

    /**
     * Stores the folders of all FavFolderControllers and the local folder path
     * in the selected account and subscribes it to the selected folders.
     */
    private void saveSelectedAccount() {
        // With no selected account this does nothing, as happens during initialize.
        if (selectedAccount != null) {
            // Every row's folder is stored, not just the ticked ones. Selection is carried by each
            // Subscription itself.
            selectedAccount.setAllFolders(getAllFolders());
            SubscriptionHelper subscriptionHelper = new SubscriptionHelper(selectedAccount);
            subscriptionHelper.subscribeToSelected();
            // The label may hold the default sync root shown by refreshSelectedAccount, and that
            // text becomes the account's path.
            String localFolderPathText = localFolderPathTextField.getText();
            selectedAccount.setLocalFolderText(localFolderPathText);
        }

    }

    /**
     * Get and return all the {@link Subscription} from FavSites
     *
     * @return the folders of all FavFolderControllers
     */
    private List<Subscription> getAllFolders() {
        // Returns a new list in row order. It is empty when no folder rows exist.
        ArrayList<Subscription> allFolders = new ArrayList<>();
        for (FavFolderController ffc : folderControllers) {
            allFolders.add(ffc.getFolder());
        }
        return allFolders;
    }

    /**
     * Setup the save button
     */
    public void initSaveButtonAction() {

        saveButton.setOnAction(
                new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent e) {

                        // The progress counters are reset, and the panel switches to SYNC straight
                        // away, so the progress view is showing while validation runs on the
                        // background thread.
                        FrontEnd frontEnd = Global.getFrontEnd();

                        // Reset some stats for the progress bar
                        frontEnd.setSystemTraySyncStatus(true);
                        frontEnd.setSyncProgressTotalSubscriptionCount(0);
                        frontEnd.setSyncProgressData(null, 0, 0, null, "");
                        frontEnd.setSyncProgressStatus(SyncStatus.TREEWALK);
                        frontEnd.setSyncProgressLookingForChanges(true);

                        // Transition to the sync progress bar
                        ViewController.getInstance().switchPanels(PanelType.SYNC);

                        // Validate, save, and start syncing
                        new Thread(() -> {

                            // Store the current selection in the selected account
                            saveSelectedAccount();

                            // Do the work
                            boolean validatedAccounts = validateAccounts();
                            // All three checks read the accounts after saveSelectedAccount has
                            // stored the current panel state. Each check rebuilds the account list
                            // through getAccounts.
                            boolean duplicateSiteNames = checkDuplicateSiteNames();
                            boolean validateFolderPaths = validateAccountFolderPaths();
                            List<Account> currentAccounts = getAccounts();
                            // Accounts are saved to preferences before the result is known, so
                            // they are stored even when validation fails.
                            Global.getBackEnd().setAccountsAndSaveToUserPreferences(currentAccounts);

                            // Layout visible controls on UI thread
                            Platform.runLater(() -> {
                                // Sync starts only when all three checks pass. The status message
                                // is cleared on success.
                                if (validatedAccounts && !duplicateSiteNames && validateFolderPaths) {
                                    ViewController.getInstance().switchPanels(PanelType.SYNC);
                                    setStatusMsg(null);
                                    Global.getBackEnd().startSync();
                                } else {
                                    logger.error("Cannot Start Sync: Accounts validation failed!");
                                    ViewController.getInstance().switchPanels(PanelType.SETUP);

                                    // Only one message is shown, in this priority: duplicate site
                                    // names, then nested folder paths, then incomplete accounts.
                                    if (duplicateSiteNames) {
                                        setStatusMsg(I18N.getString("setup.validationFailed.sites.status"));
                                    } else if (!validateFolderPaths) {
                                        setStatusMsg(I18N.getString("setup.validation.folder.status"));
                                    } else if (!validatedAccounts) {
                                        setStatusMsg(I18N.getString("setup.validationFailed.status"));
                                    }
                                }
                                ViewController.getInstance().pack();
                            });

                        }).start();
                    }

                    /**
                     * Validate Accounts
                     *
                     * @return false if an account without reset folders has no folders
                     *         or no local folder path is set
                     */
                    private boolean validateAccounts() {
                        // An account is exempt when any of its folders has the reset flag set.
                        // Otherwise it fails when getFolders is null or empty, or the shared path
                        // label is empty.
                        List<Account> currentAccounts = getAccounts();
                        boolean valid = true;
                        for (Account account : currentAccounts) {
                            boolean reset = false;
                            for (Subscription folder : account.getAllFolders()) {
                                if (folder.getReset()) {
                                    reset = true;
                                }
                            }
                            // The path test reads the one shared label, not each account's stored
                            // path. So with several accounts, the selected account's label decides
                            // the path condition for all of them.
                            if (!reset && (account.getFolders() == null || account.getFolders().isEmpty() || localFolderPathTextField.getText() == null || localFolderPathTextField.getText().isEmpty())) {
                                logger.debug("validateAccounts failed");
                                Utils.dump(currentAccounts);
                                valid = false;
                                break;
                            }
                        }
                        return valid;
                    }

                    // True when two different accounts have the same non-empty local folder, for
                    // example both "/home/u/Sync", and also share at least one site name.
                    private boolean checkDuplicateSiteNames() {
                        final List<Account> currentAccounts = getAccounts();
                        for (Account acc1 : currentAccounts) {
                            String localFolder = acc1.getLocalFolderText();
                            if (localFolder != null && !localFolder.isEmpty()) {
                                for (Account acc2 : currentAccounts) {
                                    // Compared by identity, so an account is never paired with
                                    // itself. Each pair is checked in both orders.
                                    if (acc1 != acc2) {
                                        if (localFolder.equals(acc2.getLocalFolderText()) && haveCommonSiteName(acc1, acc2)) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    // Compares the names from getFolders in both lists, selected or not. If either
                    // list is null, the result is false.
                    private boolean haveCommonSiteName(Account acc1, Account acc2) {
                        List<Subscription> sites1 = acc1.getFolders();
                        List<Subscription> sites2 = acc2.getFolders();
                        if (sites1 != null && sites2 != null) {
                            for (Subscription site1 : sites1) {
                                String siteName = site1.getName();
                                for (Subscription site2 : sites2) {
                                    if (siteName.equals(site2.getName())) {
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }

                    // For each account, every ordered pair of distinct, selected folders is
                    // checked. A pair where one folder is a site descendant and the other is not
                    // never fails.
                    protected boolean validateAccountFolderPaths() {
                        final List<Account> currentAccounts = getAccounts();
                        for (Account acc : currentAccounts) {
                            for (Subscription f1 : acc.getFolders()) {
                                for (Subscription f2 : acc.getFolders()) {
                                    if (f2.equals(f1)) {
                                        continue;
                                    }
                                    // An unticked folder can't collide with anything.
                                    if (!f1.isSelected() || !f2.isSelected()) {
                                        continue;
                                    }
                                    if (f1.isSitesDescendant() && f2.isSitesDescendant()) {
                                        // For two folders of the same site, the pair fails when
                                        // f2 is the site root "/" or f1's subfolder lies below
                                        // f2's. For example "/a/b" lies below "/a" and fails.
                                        // "/ab" against "/a" passes.
                                        if (f1.getName().equals(f2.getName())
                                                && (f2.getSubFolder().equals("/") || isNestedPath(f1.getSubFolder(), f2.getSubFolder()))) {
                                            return false;
                                        }
                                    } else if (!f1.isSitesDescendant() && !f2.isSitesDescendant()) {
                                        // Folders outside sites are compared by full name with the
                                        // same rule. f1's name must lie below f2's.
                                        if (isNestedPath(f1.getName(), f2.getName())) {
                                            return false;
                                        }
                                    }

                                }
                            }
                        }
                        return true;
                    }

                    // True when inner lies below outer as a path split at "/".
                    private boolean isNestedPath(String inner, String outer) {
                        // The outer path gets a "/" appended unless it already ends with one. So
                        // outer "/a" tests the prefix "/a/": "/a/b" matches and "/ab" does not.
                        // Outer "/" is used as it is and matches any absolute inner path. Equal
                        // strings such as "/a" and "/a" don't match.
                        return inner.startsWith(outer.endsWith("/") ? outer : outer + "/");
                    }
                });
    }

    /**
     * Set a message to be presented in the status area.
     *
     * @param value the message to show
     */
    public void setStatusMsg(String value) {
        // Called with null after a successful save to clear the area. The dialog is repacked so
        // its size follows the message.
        this.statusText.setText(value);
        ViewController.getInstance().pack();
    }

    /**
     * Returns the live copy-on-write list itself, so callers see it change on every refresh.
     */
    public List<FavFolderController> getFolderControllers() {
        return folderControllers;
    }

    /**
     * Matches the site name and subfolder without regard to case, and returns the first match.
     * Returns null when no row matches.
     */
    public FavFolderController getFavFolderController(String site, String subFolderName) {
        for (FavFolderController favFolderController : folderControllers) {
            if (favFolderController.getFolder().getName().equalsIgnoreCase(site) && favFolderController.getFolder().getSubFolder().equalsIgnoreCase(subFolderName)) {
                return favFolderController;
            }
        }
        return null;

    }

    public void updateLocalFolderSelectOrBrowseControl() {
        // Reapplies the select-or-browse mode from the accounts in preferences, and replaces the
        // browse button's handler.
        initLocalFolderSelectOrBrowseControl();
    }
}
