/*
 * Runs the network-choice step for a cloud account. setNetworks fills a VBox with one radio button
 * per network name, all in one ToggleGroup. The manage button validates the login, stores the
 * selected name as the account's network, saves the account through the back end and returns to
 * setup, while the back button goes to the new-account panel. setCloudAccount logs an error and
 * throws UnsupportedOperationException, so this class never assigns the cloudAccount field.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PanelType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSelectorController {

    private final Logger logger = LoggerFactory.getLogger(NetworkSelectorController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button backButton;

    @FXML
    private Button manageButton;

    @FXML
    private VBox networkBox;

    @FXML
    private Text statusText;

    /**
     * Holds the per-network radio buttons so that at most one can be selected; each button's user
     * data is its network name.
     */
    private ToggleGroup toggleGroup;

    private CloudAccount cloudAccount;

    @FXML
    void initialize() {
        assert backButton != null : "fx:id=\"backButton\" was not injected: check your FXML file 'Network-selector.fxml'.";
        assert manageButton != null : "fx:id=\"manageButton\" was not injected: check your FXML file 'Network-selector.fxml'.";
        assert networkBox != null : "fx:id=\"networkBox\" was not injected: check your FXML file 'Network-selector.fxml'.";
        assert statusText != null : "fx:id=\"statusText\" was not injected: check your FXML file 'Network-selector.fxml'.";

        initBackButton();
        initManageButton();
        initNetworkBox();

        // Created after initNetworkBox, which only clears the box and does not touch the group.
        // setNetworks relies on this group existing before it runs.
        toggleGroup = new ToggleGroup();
    }

    /**
     * The rebuild runs later on the FX thread, so this may be called from any thread, and the list
     * is not updated yet when it returns.
     */
    public void setNetworks(final String[] networks) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                initNetworkBox();
                // Clearing the selection and toggles drops the old buttons from the group, so a
                // stale choice cannot be read after the list is rebuilt.
                toggleGroup.selectToggle(null);
                toggleGroup.getToggles().clear();

                if (networks != null && networks.length != 0) {// This might be a "no networks for account" scenario, or a communication error

                    for (String network : networks) {
                        RadioButton rb = new RadioButton(network);
                        rb.setUserData(network);
                        rb.setToggleGroup(toggleGroup);
                        networkBox.getChildren().add(rb);
                    }


                    // With networks = {"Main"}, the single button is selected and
                    // manageButton.fire() runs the manage handler at once, so the user skips the
                    // choice.
                    if (networks.length == 1) {// Edge case. user has only one network.
                        RadioButton rb = (RadioButton)networkBox.getChildren().get(0);
                        rb.setSelected(true);
                        manageButton.fire();
                    }
                } else {
                    // A null or empty array gets the same connection-error text as a failed login
                    // check.
                    setStatusMsg(I18N.getString("error.cannotConnectRemote.html"));
                }
            }
        });
    }

    private void initNetworkBox() {
        networkBox.getChildren().clear();        
    }

    private void initManageButton() {
        manageButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Credentials are checked before the selection, so a failed check shows the
                // connection error even when no network is chosen.
                if (Global.getBackEnd().validateLoginCredentials(cloudAccount)) {
                    setStatusMsg(null);
                    if (toggleGroup.getSelectedToggle() != null) {
                        // setNetworks stores the network name string as user data, so this cast
                        // matches.
                        cloudAccount.setNetwork((String)toggleGroup.getSelectedToggle().getUserData());
                        try {
                            Global.getBackEnd().addAccountAndSaveAllToUserPreferences(cloudAccount);
                            // Remove the previous account once the updated one is added.
                            if (ViewController.getInstance().getAccountsController().getEditingAccount() != null) {
                                // While editing, the old account is removed after the updated one is
                                // added. This replaces the account instead of leaving two copies.
                                Global.getBackEnd().removeAccountAndSaveAllToUserPreferences(ViewController.getInstance().getAccountsController().getEditingAccount());
                            }
                            // Setup is refreshed with the saved account selected before the panel
                            // switch, so the account appears chosen when setup is shown.
                            ViewController.getInstance().getSetupController().refreshAccountsAndSelect(cloudAccount);
                            ViewController.getInstance().switchPanels(PanelType.SETUP);
                        }
                        catch (APIRequestException exc) {
                            // If the add call throws, the edited account is not removed because
                            // that step comes after it, and the user returns to the account panel
                            // with this message.
                            setStatusMsg("Error registering device");
                            ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
                        }
                    } else {
                        setStatusMsg(I18N.getString("setup.message.select.network"));
                    }
                } else {
                    setStatusMsg(I18N.getString("error.cannotConnectRemote.html"));
                }
            }
        });
    }

    private void initBackButton() {
        backButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                ViewController.getInstance().switchPanels(PanelType.NEWACCOUNT);
            }
        });
    }

    public CloudAccount getCloudAccount() {
        return cloudAccount;
    }

    public void setCloudAccount(CloudAccount cloudAccount) {
        logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
        throw new UnsupportedOperationException("This client does not support Cloud Accounts");
    }

    private void setStatusMsg(String value) {
        statusText.setText(value);
    }
}
