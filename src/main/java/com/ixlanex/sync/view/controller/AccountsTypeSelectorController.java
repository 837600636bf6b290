/*
 * Wires the account-type choice screen. Once FXML injection finishes, initialize attaches a
 * handler to each of the three controls, and every handler works only through the ViewController
 * singleton. The server and cloud buttons record an account type on the accounts controller and
 * then open the account panel. The already-logged link returns to the setup panel without touching
 * any account state.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.view.model.AccountType;
import com.ixlanex.sync.view.util.PanelType;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.text.Text;

public class AccountsTypeSelectorController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Hyperlink alreadyLoggedLink;

    @FXML
    private Button cloudAccountButton;

    @FXML
    private Hyperlink freeAccountLink;

    @FXML
    private Text infoText;

    @FXML
    private Button serverAccountButton;

    @FXML
    void initialize() {
        assert alreadyLoggedLink != null : "fx:id=\"alreadyLoggedLink\" was not injected: check your FXML file 'Accounts-type-selector.fxml'.";
        assert cloudAccountButton != null : "fx:id=\"cloudAccountButton\" was not injected: check your FXML file 'Accounts-type-selector.fxml'.";
        assert freeAccountLink != null : "fx:id=\"freeAccountLink\" was not injected: check your FXML file 'Accounts-type-selector.fxml'.";
        assert infoText != null : "fx:id=\"infoText\" was not injected: check your FXML file 'Accounts-type-selector.fxml'.";
        assert serverAccountButton != null : "fx:id=\"serverAccountButton\" was not injected: check your FXML file 'Accounts-type-selector.fxml'.";

        initAlreadyLoggedLink();
        initCloudAccountButton();
        initServerAccountButton();
    }

    /**
     * Leaves the chosen account type as it was and goes straight back to setup.
     */
    private void initAlreadyLoggedLink() {
        alreadyLoggedLink.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                ViewController.getInstance().switchPanels(PanelType.SETUP);
            }
        });
    }

    /**
     * The type is set before the panel switch, so the accounts controller already holds PRIVATE
     * when the account panel is shown.
     */
    private void initServerAccountButton() {
        serverAccountButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                ViewController.getInstance().getAccountsController().setAccountType(AccountType.PRIVATE);
                ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
            }
        });
    }

    /**
     * Same sequence as the server button, but records CLOUD.
     */
    private void initCloudAccountButton() {
        cloudAccountButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                ViewController.getInstance().getAccountsController().setAccountType(AccountType.CLOUD);
                ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
            }
        });
    }
}
