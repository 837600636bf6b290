/*
 * Controls one account row in the setup list: a radio button labelled with the account, edit and
 * remove buttons with hover tips, and a syncing button that starts hidden. The FXML loader injects
 * the controls and then calls initialize, which wires every handler. The handlers read the account
 * field only when clicked, so setAccount must be called before the edit or remove buttons are
 * used. Selecting the radio button, choosing edit or confirming removal hands control to the
 * shared ViewController and its setup or accounts controllers. The row's owner calls
 * setSyncingStatus to toggle between showing the syncing button and showing the remove button.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.panel.OptionPaneFX;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.UIUtils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;

public class RadioAccountController {

    /**
     * Fixed width and height of the delete confirmation dialog built in the remove handler.
     */
    private static final double OPTION_PANE_WIDTH = 330D;
    private static final double OPTION_PANE_HEIGHT = 130D;

	@FXML
    private RadioButton accountRadioButton;

    @FXML
    private Button editButton;

    @FXML
    private Button removeButton;
    
    @FXML
    private AnchorPane editAccountTip;

    @FXML
    private AnchorPane removeAccountTip;

    @FXML
    private Button syncingButton;

    /**
     * Stays null until setAccount runs; the edit and remove handlers pass whatever value it holds
     * at click time.
     */
    private Account account;

    @FXML
    void initialize() {
        assert accountRadioButton != null : "fx:id=\"accountRadioButton\" was not injected: check your FXML file 'RadioAccount.fxml'.";
        assert editAccountTip != null : "fx:id=\"editAccountTip\" was not injected: check your FXML file 'RadioAccount.fxml'.";
        assert editButton != null : "fx:id=\"editButton\" was not injected: check your FXML file 'RadioAccount.fxml'.";
        assert removeButton != null : "fx:id=\"removeButton\" was not injected: check your FXML file 'RadioAccount.fxml'.";
        assert removeAccountTip != null : "fx:id=\"removeAccountTip\" was not injected: check your FXML file 'RadioAccount.fxml'.";
        assert syncingButton != null : "fx:id=\"removeButton\" was not injected: check your FXML file 'RadioAccount.fxml'.";

        // Each init method wires only its own controls, so their order does not change the result.
        initSyncingButton();
        initDeleteAccountButton();
        initEditAccountButton();
        initRadioListener();
    }

    private void initSyncingButton() {
        UIUtils.setVisible(syncingButton, false);
        syncingButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The syncing button is only a shortcut to the sync panel and changes no account
                // state.
                ViewController.getInstance().switchPanels(PanelType.SYNC);
            }
        });
    }

    /**
     * The two buttons are set opposite ways: true shows the syncing button and hides remove, and
     * false does the reverse.
     */
    public void setSyncingStatus(boolean status) {
        UIUtils.setVisible(syncingButton, status);
        UIUtils.setVisible(removeButton, !status);
    }

    private void initEditAccountButton() {
        
        editAccountTip.setVisible(false);
        editButton.setOnMouseEntered(new EventHandler<Event>() {
		    
            @Override
			public void handle(Event event) {
		    	// The tip is repositioned to fixed layout coordinates on every hover; the remove
		    	// tip uses an x of 307 instead of 303.
		    	editAccountTip.setLayoutX(303D);
		    	editAccountTip.setLayoutY(-31D);
		    	editAccountTip.setVisible(true);
		    }
		});

	    editButton.setOnMouseExited(new EventHandler<Event>() {
		    
	        @Override
			public void handle(Event event) {
	            editAccountTip.setVisible(false);
	        }
	    });

	    editButton.setOnAction(new EventHandler<ActionEvent>() {
	
	        @Override
	        public void handle (ActionEvent e) {
	            // The account is handed to the accounts controller before switching panels, so the
	            // account panel opens with this row's account.
	            ViewController.getInstance().getAccountsController().setEditingAccount(account);
	            ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
	        }
	    });
    }

    private void initRadioListener() {

        accountRadioButton.selectedProperty().addListener(new ChangeListener<Object>() {
            public void changed (ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                // The listener runs on both selection and deselection. In a shared toggle group,
                // picking another row deselects this one (false) and selects the other (true), so
                // the refresh runs once.
                if ((newValue instanceof Boolean) && ((Boolean) newValue)) {
                    ViewController.getInstance().getSetupController().refreshSelectedAccount();
                }
            }
        });
    }

    private void initDeleteAccountButton() {
        
        removeAccountTip.setVisible(false);
        removeButton.setOnMouseEntered(new EventHandler<Event>() {
		    
            @Override
			public void handle(Event event) {
		    	removeAccountTip.setLayoutX(307D);
		    	removeAccountTip.setLayoutY(-31D);
		    	removeAccountTip.setVisible(true);
		    }
        });

        removeButton.setOnMouseExited(new EventHandler<Event>() {
		    
            @Override
			public void handle(Event event) {
                removeAccountTip.setVisible(false);
            }
        });

        removeButton.setOnAction(new EventHandler<ActionEvent>() {
            
            @Override
            public void handle (ActionEvent e) {

                // Building the dialog does nothing by itself; deletion happens only in the yes
                // handler below.
                OptionPaneFX optPane = new OptionPaneFX(null, I18N.getString("setup.delete.sure"), OPTION_PANE_WIDTH, OPTION_PANE_HEIGHT);
                optPane.setOnYes(new EventHandler<ActionEvent>() {

                    @Override
                    public void handle (ActionEvent e) {
                        // The back end removes the account and saves the rest, then stops syncing.
                        // Then the setup panel's buttons are reset and its account list is refreshed.
                        Global.getBackEnd().removeAccountAndSaveAllToUserPreferences(account);
                        Global.getBackEnd().stopSync(account, true);

                        ViewController.getInstance().getSetupController().cleanAndEnableButtons(false);
                        ViewController.getInstance().getSetupController().refreshAccounts();
                    }
                });

                // The yes handler is attached before the dialog is shown.
                optPane.show();
            }
        });
    }

    /**
     * Rows that share one group are mutually exclusive, so at most one account is selected at a
     * time.
     */
    public void setToggleGroup(ToggleGroup tg) {

        accountRadioButton.setToggleGroup(tg);
    }

    public boolean isSelected() {

        return accountRadioButton.isSelected();
    }

    public void setSelected(boolean selected) {

        accountRadioButton.setSelected(selected);
    }

    public void setAccount(Account account) {
        this.account = account;

        // The label comes from toStringUI, so a null account throws here before the field is read
        // elsewhere.
        accountRadioButton.setText(account.toStringUI());
    }

    public Account getAccount() {

        return account;
    }
}
