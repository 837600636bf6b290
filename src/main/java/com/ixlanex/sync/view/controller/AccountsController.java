package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.exception.SystemExceptions;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.model.AccountType;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.UIUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the account panel. It adds a new account or edits an existing one, covering
 * credentials, server and proxy choice, and runs remote validation off the FX thread.
 */
public class AccountsController implements Initializable {

    private final Logger logger = LoggerFactory.getLogger(AccountsController.class);

    @FXML // ResourceBundle that was given to the FXMLLoader
    private ResourceBundle resources;

    @FXML // URL location of the FXML file that was given to the FXMLLoader
    private URL location;

    @FXML // fx:id="advancedSettings"
    private VBox advancedSettings;

    @FXML // fx:id="advancedSettingsLink"
    private Hyperlink advancedSettingsLink;

    @FXML // fx:id="autoProxyRadioButton"
    private RadioButton autoProxyRadioButton;

    @FXML // fx:id="cancel"
    private Button cancel;

    @FXML // fx:id="email"
    private TextField email;

    @FXML // fx:id="emailFieldLabel"
    private Label emailFieldLabel;

    @FXML // fx:id="forgottenPasswordLink"
    private Hyperlink forgottenPasswordLink;

    @FXML
    private Button loginButton;

    @FXML // fx:id="loginText"
    private Text loginText;

    @FXML // fx:id="loginText2"
    private Text loginText2;

    @FXML // fx:id="loginText3"
    private Text loginText3;

    @FXML // fx:id="manualProxyRadioButton"
    private RadioButton manualProxyRadioButton;

    @FXML // fx:id="noProxyRadioButton"
    private RadioButton noProxyRadioButton;

    @FXML // fx:id="parentPanel"
    private VBox parentPanel;

    @FXML // fx:id="password"
    private PasswordField password;

    @FXML // fx:id="proxyAddress"
    private TextField proxyAddress;

    @FXML // fx:id="proxyAuth"
    private CheckBox proxyAuth;

    @FXML // fx:id="proxyAuthenticationSettings"
    private HBox proxyAuthenticationSettings;

    @FXML // fx:id="proxyGroup"
    private ToggleGroup proxyGroup;

    @FXML // fx:id="proxyPassword"
    private TextField proxyPassword;

    @FXML // fx:id="proxyPort"
    private TextField proxyPort;

    @FXML // fx:id="proxySettings"
    private VBox proxySettings;

    @FXML // fx:id="proxyUser"
    private TextField proxyUser;

    @FXML // fx:id="server"
    private TextField server;

    @FXML // fx:id="serverFieldBox"
    private HBox serverFieldBox;

    @FXML // fx:id="serverLabelBox"
    private HBox serverLabelBox;

    @FXML // fx:id="statusText"
    private Text statusText;

    /**
     * Must be set through setAccountType before a login, since newAccount switches on it.
     */
    private AccountType accountType;
    private ProgressIndicator loginProgressIndicator;

    // If we are editing an Account this is set
    private Account editingAccount;

    // The Proxy that has been configured when the set Account button was pressed
    // In the case of an Account being edited. This value is updated (or defaulted) when the setter is called
    private Proxy proxy;

    //boolean that controls that switch on/off the attempt to login
    private final BooleanProperty loginRequestPending = new SimpleBooleanProperty(false);

    /**
     * loginRequestPending is one of the inputs to canLogin, so setting it also changes whether the
     * login button is enabled.
     */
    public final boolean getLoginRequestPending() {
        return loginRequestPending.get();
    }

    public final void setLoginRequestPending(boolean value) {
        loginRequestPending.setValue(value);
    }

    public final BooleanProperty loginRequestPendingProperty() {
        return loginRequestPending;
    }

    private BooleanBinding canLogin;

    @Override // This method is called by the FXMLLoader when initialization is complete
    public void initialize(URL fxmlFileLocation, ResourceBundle resources) {
        assert advancedSettings != null : "fx:id=\"advancedSettings\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert advancedSettingsLink != null : "fx:id=\"advancedSettingsLink\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert autoProxyRadioButton != null : "fx:id=\"autoProxyRadioButton\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert cancel != null : "fx:id=\"cancel\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert email != null : "fx:id=\"email\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert emailFieldLabel != null : "fx:id=\"emailFieldLabel\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert forgottenPasswordLink != null : "fx:id=\"forgottenPasswordLink\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert loginButton != null : "fx:id=\"loginButton\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert loginText != null : "fx:id=\"loginText\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert loginText2 != null : "fx:id=\"loginText2\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert loginText3 != null : "fx:id=\"loginText2\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert manualProxyRadioButton != null : "fx:id=\"manualProxyRadioButton\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert noProxyRadioButton != null : "fx:id=\"noProxyRadioButton\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert parentPanel != null : "fx:id=\"parentPanel\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert password != null : "fx:id=\"password\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyAddress != null : "fx:id=\"proxyAddress\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyAuth != null : "fx:id=\"proxyAuth\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyAuthenticationSettings != null : "fx:id=\"proxyAuthenticationSettings\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyGroup != null : "fx:id=\"proxyGroup\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyPassword != null : "fx:id=\"proxyPassword\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyPort != null : "fx:id=\"proxyPort\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxySettings != null : "fx:id=\"proxySettings\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert proxyUser != null : "fx:id=\"proxyUser\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert server != null : "fx:id=\"server\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert serverFieldBox != null : "fx:id=\"serverFieldBox\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert serverLabelBox != null : "fx:id=\"serverLabelBox\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";
        assert statusText != null : "fx:id=\"statusText\" was not injected: check your FXML file 'Accounts-with-changes.fxml'.";

        if ( logger.isDebugEnabled() ) {
            logger.debug("Accounts Controller Initialization started!");
        }

        initLoginListenersAndBindings();
        initLoginHandlers();

        // Installs the cancel handler for adding an account. setEditingAccount replaces it when an
        // existing account is edited.
        initCancelAction(false);

        //This will prepare a progress indicator that we will use to give the user some visual feedback during the login process
        buildProgressIndicator();

        //This handles the action on the link : Advanced Settings ...
        initAdvancedSettingsLink();

        if ( logger.isDebugEnabled() ) {
            logger.debug("Accounts Controller Initialization finished!");
        }
    }

    private void initLoginListenersAndBindings() {

        //canLogin is true when email, password and server properties are filled with some info and no login request is being solved
        canLogin = new BooleanBinding() {

            {
                // computeValue reads exactly these four observables. Any new condition added there
                // must also be bound here, or the binding will not be invalidated when it changes.
                super.bind(email.textProperty(), password.textProperty(), server.textProperty(), loginRequestPending);
            }

            @Override
            protected boolean computeValue() {
                return !email.getText().isEmpty() && !password.getText().isEmpty() && !server.getText().isEmpty() && !loginRequestPending.get();
            }
        };

        // The listener only sees later changes, not the value current when it is added, so the
        // button's starting disabled state is not set here.
        canLogin.addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if ( logger.isTraceEnabled() ) {
                    logger.trace("canLogin = " + newValue);
                }
                loginButton.setDisable(!newValue);
            }
        });
    }

    private void initAdvancedSettingsLink() {
        advancedSettingsLink.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent event) {
                // The window is packed after each show or hide so that its size follows the panel.
                UIUtils.setVisible(advancedSettings, !advancedSettings.isVisible());
                ViewController.getInstance().pack();
            }
        });

        // There are no proxies set yet so ...
        UIUtils.setVisible(advancedSettings, false);

        //The proxy controls start disabled until a manual proxy is selected
        proxySettings.setDisable(true);
        proxyAuthenticationSettings.setDisable(true);

        //The proxy settings start hidden until a manual proxy is selected
        UIUtils.setVisible(proxySettings, false);

        // Adjust the size of the enclosing window
        ViewController.getInstance().pack();

        proxyGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // A null toggle means nothing is selected, and the proxy panel keeps its current
                // state.
                if ( newValue != null ) {
                    if ( newValue.equals(manualProxyRadioButton) ) {
                        proxySettings.setDisable(false);
                        UIUtils.setVisible(proxySettings, true);
                        ViewController.getInstance().pack();
                    } else {
                        proxySettings.setDisable(true);
                        UIUtils.setVisible(proxySettings, false);
                        ViewController.getInstance().pack();
                    }
                }
            }
        });

        proxyAuth.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if ( newValue ) {
                    proxyAuthenticationSettings.setDisable(false);
                } else {
                    proxyAuthenticationSettings.setDisable(true);
                }
            }
        });
    }

    /**
     * Each call replaces the previous cancel handler. It is first installed from initialize and
     * installed again by setAccountType and setEditingAccount.
     */
    private void initCancelAction(final boolean editing) {
        cancel.setOnAction(new EventHandler<ActionEvent>() {

            public void handle(ActionEvent e) {
                setStatusMsg(null);
                if ( !editing ) {
                    ViewController.getInstance().switchPanels(PanelType.SETUP);
                } else {
                    ViewController.getInstance().switchPanels(PanelType.SETUP);
                }
            }
        });
    }

    private void initLoginHandlers() {
        logger.debug("initLoginHandlers");
        EventHandler<ActionEvent> loginHandler = new EventHandler<ActionEvent>() {

            public void handle(ActionEvent e) {
                loginAction();
            }
        };

        // Handlers for each of the fields in the Account Panel are set to be the same if the user presses enter when a field
        // is focus
        password.setOnAction(loginHandler);
        server.setOnAction(loginHandler);
        email.setOnAction(loginHandler);

        loginButton.setOnAction(loginHandler);
    }

    /**
     * Posted to the FX thread so it can be called from the login worker on the pool. Callers pass
     * null to clear the message.
     */
    private void setStatusMsg(final String value) {
        logger.debug("setStatusMsg enter " + value);
        Platform.runLater(() -> {
            logger.debug("setStatusMsg later " + value);
            statusText.setText(value);
        });
    }

    /**
     * Clears only the credential fields and the stored proxy. The proxy controls and
     * editingAccount are left as they are, and the proxy controls are reset by setAccountType.
     */
    public void resetAccountForm() {
        logger.debug("resetAccountForm");
        email.setText("");
        password.setText("");
        server.setText("");
        proxy = null;
    }

    private void loginAction() {
        logger.debug("loginAction");
        // The Enter handlers on the text fields stay active while the button is disabled, so this
        // check is what stops a login with empty fields or a second one while a request is
        // pending.
        if ( !canLogin.get() ) {
            if ( logger.isWarnEnabled() ) {
                logger.warn("login action ignored as either required data are missing or there is an ongoing request.");
            }
            return;
        }

        // If editingAccount is not null then we are editing an existing account.
        if ( editingAccount != null ) {
            String currentUser = editingAccount.getUser();
            String currentPassword = editingAccount.getPassword();

            String user = email.getText();
            String password = this.password.getText();

            if ( !currentUser.equals(user) || serverOrProxyChanged() ) {
                // user, server or proxy has changed so need to do a login
                logger.debug("user, server or proxy has changed, user " + currentUser + " to user " + user);
                doLogin();
            } else {
                // Same user with a different password is handled as a password update on the
                // existing Account object. Like doLogin, this runs on the pool rather than the FX
                // thread.
                if ( !currentPassword.equals(password) ) {
                    // if we have arrived here then it follows that something about the account has changed
                    logger.debug("User has not changed so process as a password change");
                    final Account account = editingAccount;
                    ThreadPool.getInstance().execute(() -> passwordChanged(account, password));
                } else {
                    logger.debug("Nothing has changed - clear the message but that's all");
                    setStatusMsg(null);
                    ViewController.getInstance().switchPanels(PanelType.SETUP);
                }
            }
        } else {
            doLogin();
        }
    }

    /**
     * Whether the server or the proxy settings in the form differ from the edited account's, as
     * newAccount would read them.
     */
    private boolean serverOrProxyChanged() {
        Toggle selected = proxyGroup.getSelectedToggle();
        Proxy.ProxyType type = selected.equals(manualProxyRadioButton) ? Proxy.ProxyType.MANUAL
                : selected.equals(autoProxyRadioButton) ? Proxy.ProxyType.AUTO : Proxy.ProxyType.NO_PROXY;
        Proxy current = editingAccount.getProxy();
        return !server.getText().equals(editingAccount.getServer()) || type != editingAccount.getProxyType()
                || type == Proxy.ProxyType.MANUAL && (!proxyAddress.getText().equals(current.getHost())
                        || !proxyPort.getText().equals(String.valueOf(current.getPort()))
                        || !(proxyAuth.isSelected() ? proxyUser.getText() : "").equals(current.getUser())
                        || !(proxyAuth.isSelected() ? proxyPassword.getText() : "").equals(current.getPassword()));
    }

    private void passwordChanged(Account account, String newPassword) {
        if ( account != null ) {
            String server = account.getServer();
            String username = account.getUser();

            // The account's password is changed only after the new one is authorised, so a
            // rejected password leaves the account as it was.
            if ( Global.getBackEnd().isAuthorized(server, username, newPassword) ) {
                // The password has changed and is valid so update the Account to add the detail, clear the message, then inform the core
                account.setPassword(newPassword);

                setStatusMsg(null);
                Global.getBackEnd().passwordUpdated(account);

                ViewController.getInstance().switchPanels(PanelType.SETUP);
            } else {
                // we have failed to be able to authenticate so error message and log
                logger.debug("Cannot set new password");
                setStatusMsg(I18N.getString("error.cannotConnectRemote.html"));
            }
        }
    }

    /**
     * Builds an Account from the current form fields. CLOUD and any type not handled here throw
     * instead of returning. A null accountType makes the switch throw NullPointerException.
     */
    private Account newAccount() {
        logger.debug("newAccount");
        Account account = null;
        switch ( accountType ) {
            case CLOUD:
                //Cloud Accounts are not supported
                throw new UnsupportedOperationException("This client does not support Cloud Accounts");
            case PRIVATE:
                account = new PrivateAccount(email.getText(), new String(password.getText()), null, null, server.getText());
                logger.debug("Account created: " + account);
                if ( proxyGroup.getSelectedToggle().equals(manualProxyRadioButton) ) {
                    logger.debug("Setting manual proxy for account:" + account);
                    account.setProxyType(Proxy.ProxyType.MANUAL);
                    // Integer.parseInt throws NumberFormatException for an empty or non-numeric
                    // port such as "" or "80a". Only this branch overwrites the proxy field.
                    proxy = new Proxy(proxyAddress.getText(), Integer.parseInt(proxyPort.getText()));
                    // The proxy user and password are copied from the fields only when the
                    // authentication checkbox is ticked, and are left empty otherwise.
                    proxy.setUser(proxyAuth.isSelected() ? proxyUser.getText() : "");
                    proxy.setPassword(proxyAuth.isSelected() ? proxyPassword.getText() : "");
                    logger.debug("New proxy = " + proxy);
                    account.setProxy(proxy);
                } else if ( proxyGroup.getSelectedToggle().equals(autoProxyRadioButton) ) {
                    //Automatic Proxy Settings
                    logger.debug("Setting auto proxy for account: " + account);
                    account.setProxyType(Proxy.ProxyType.AUTO);
                } else {
                    //No Proxy:
                    logger.debug("Setting no proxy for account: " + account);
                    account.setProxyType(Proxy.ProxyType.NO_PROXY);
                }
                return account;
            default:
                logger.debug("Cannot create " + Account.class.getSimpleName() + " for " + accountType);
                throw new SystemExceptions.UnsupportedExecutionEnvironment("Cannot create " + Account.class.getSimpleName()
                        + " for " + accountType);
        }
    }

    /**
     * Setting the pending flag makes canLogin false, which disables the login button and makes
     * loginAction ignore Enter until the flag is cleared again on the FX thread.
     */
    private void doLogin() {
        logger.debug("doLogin");
        setLoginRequestPending(true);
        //This will show a progress indicator on the login button so the user can see the application is working
        final Node prevIcon = loginButton.getGraphic();
        setProgressIndicatorGraphic(loginButton);

        // Validation and storage run on the pool rather than the FX thread.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                logger.debug("doLogin.run enter");
                try {
                //build up the account we have just setup
                final Account account = newAccount();

                // Only a remotely validated Account is stored
                if ( Global.getBackEnd().validateLoginCredentials(account) ) {
                    setStatusMsg(null);

                    // A cloud account reaching this point is logged and rejected with an
                    // exception, and it is not stored.
                    if ( account instanceof CloudAccount ) {
                        logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
                        throw new UnsupportedOperationException("This client does not support Cloud Accounts");
                    }

                    logger.debug("Editing Account");
                    // The edited account is removed only after its replacement has been added, and
                    // only after the new credentials have been validated.
                    try {
                        logger.debug("Adding Account: " + account);
                        Global.getBackEnd().addAccountAndSaveAllToUserPreferences(account);
                        if ( editingAccount != null ) {
                            logger.debug("Removing Account: " + editingAccount);
                            Global.getBackEnd().removeAccountAndSaveAllToUserPreferences(editingAccount);
                        }
                        ViewController.getInstance().getSetupController().refreshAccountsAndSelect(account);
                        ViewController.getInstance().switchPanels(PanelType.SETUP);
                    } catch ( APIRequestException e ) {
                        logger.debug("error adding Account: " + account);
                        setStatusMsg(I18N.getString("error.cannotConnectRemote.html"));
                        // On an add failure, the account panel is shown again so the error set
                        // just above is visible.
                        ViewController.getInstance().switchPanels(PanelType.ACCOUNT);
                    }
                } else {
                    // we have failed to validate the Account
                    setStatusMsg(I18N.getString("error.cannotConnectRemote.html"));
                }
                } catch ( NumberFormatException e ) {
                    // an empty or non-numeric manual proxy port
                    setStatusMsg(I18N.getString("setup.proxy.msg.novalid"));
                } finally {

                // Restoring the button graphic and clearing the pending flag touch UI state, so
                // they are posted to the FX thread. This runs after both the validated and the
                // rejected path. Clearing the flag re-enables the button only if email, password
                // and server are still filled.
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("doLogin.run.runLater enter");
                        loginButton.setGraphic(prevIcon);

                        //This will signal to the login button that it is time to restore to normal button state
                        setLoginRequestPending(false);

                        logger.debug("doLogin.run.runLater exit");
                    }
                });
                }

                logger.debug("doLogin.run exit");
            }
        });


    }

    /**
     * Every login reuses the single indicator built in initialize. At 0.6 scale, its 24 px maximum
     * shows as about 14.4 px.
     */
    private void setProgressIndicatorGraphic(Button button) {
        logger.debug("setProgressIndicatorGraphic for button " + button);
        button.setGraphic(loginProgressIndicator);
        button.getGraphic().setScaleX(0.6);
        button.getGraphic().setScaleY(0.6);
    }

    private void buildProgressIndicator() {
        logger.debug("buildProgressIndicator");
        // A negative progress value makes the indicator indeterminate, so it spins with no
        // percentage.
        loginProgressIndicator = new ProgressIndicator(-1.0f);
        loginProgressIndicator.setStyle(" -fx-progress-color: white;");
        loginProgressIndicator.setMaxWidth(24);
        loginProgressIndicator.setMaxHeight(24);
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public void setAccountType(AccountType accountType) {
        this.accountType = accountType;
        logger.debug("setAccountType: " + accountType);

        // Only CLOUD and PRIVATE change the server fields and button style. Other values fall
        // through to the common reset below.
        switch ( this.accountType ) {
            case CLOUD:
                // First configure the fields that make the "WE KNOW YOU *ARE* COMING FROM CLOUD"
                UIUtils.setVisible(serverLabelBox, false);
                UIUtils.setVisible(serverFieldBox, false);
                UIUtils.setVisible(loginText2, false);
                UIUtils.setVisible(loginText, true);
                emailFieldLabel.setText(I18N.getString("setup.email.label"));

                //Set the 'login' button class to "loginButton" and not "greenButton" = Don't mix this cloud and on-premise environments
                loginButton.getStyleClass().clear();
                loginButton.getStyleClass().add("loginButton");
                UIUtils.setVisible(forgottenPasswordLink, true);
                break;
            case PRIVATE:
                // First configure the fields that make the "WE KNOW YOU *ARE*  NOT COMING FROM CLOUD" page
                UIUtils.setVisible(serverLabelBox, true);
                UIUtils.setVisible(serverFieldBox, true);
                UIUtils.setVisible(loginText2, true);
                UIUtils.setVisible(loginText, false);
                emailFieldLabel.setText(I18N.getString("setup.label.user"));

                //Set the 'login' button class to "greenButton"  and not "loginButton" = Don't mix this cloud and on-premise environments
                loginButton.getStyleClass().clear();
                loginButton.getStyleClass().add("greenButton");
                UIUtils.setVisible(forgottenPasswordLink, false);
                break;
        }
        //No matter which kind of Account we are adding we reset the login label, the advanced settings and the window size
        UIUtils.setVisible(loginText3, false);
        loginButton.setText(I18N.getString("setup.loginButton.label"));

        UIUtils.setVisible(advancedSettings, false);

        ViewController.getInstance().pack();
        // Selecting No proxy triggers the proxyGroup listener, which disables and hides the manual
        // proxy fields.
        resetProxySettings();

        // Configure the cancel button
        initCancelAction(false);

        return;
    }

    private void resetProxySettings() {
        logger.debug("resetProxySettings");
        noProxyRadioButton.setSelected(true);
        proxyAddress.clear();
        proxyPort.clear();
        proxyAuth.setSelected(false);
        proxyUser.clear();
        proxyPassword.clear();
    }

    /**
     * @return the editingAccount
     */
    public Account getEditingAccount() {
        return editingAccount;
    }

    /**
     * @param editingAccount the editingAccount to set
     */
    public void setEditingAccount(Account editingAccount) {
        logger.debug("setEditingAccount: " + editingAccount);
        this.editingAccount = editingAccount;
        if ( editingAccount != null ) {
            //Setup the fields in the UI
            email.setText(editingAccount.getUser());
            password.setText(editingAccount.getPassword());
            proxy = editingAccount.getProxy(); //So we can reset the proxy

            //Set whether it's private or cloud
            if ( editingAccount instanceof PrivateAccount ) {
                logger.debug("Setting Account type to private");
                // setAccountType calls resetProxySettings and initCancelAction(false), so it must
                // run before the proxy fields and the cancel handler are set here. Otherwise it
                // would clear the proxy fields and replace the editing cancel handler.
                setAccountType(AccountType.PRIVATE);
                server.setText(editingAccount.getServer());
            } else {
                logger.debug("Setting Account type to cloud");
                setAccountType(AccountType.CLOUD);
            }

            // The radio selection is deferred, while the proxy text fields below are filled at
            // once. Until that later pulse, the No proxy button chosen by setAccountType stays
            // selected and the proxy fields stay hidden. Once the deferred selection runs, the
            // proxyGroup listener shows or hides them.
            selectProxyType(editingAccount.getProxyType());
            if ( editingAccount.getProxyType() == Proxy.ProxyType.MANUAL ) {
                proxy = editingAccount.getProxy();
                proxyAddress.setText(editingAccount.getProxy().getHost());
                proxyPort.setText(String.valueOf(editingAccount.getProxy().getPort()));
                // The authentication checkbox is ticked only when both proxy user and password are
                // non-empty. Its listener then enables the authentication fields.
                if ( !(editingAccount.getProxy().getUser().isEmpty()) && !(editingAccount.getProxy().getPassword().isEmpty()) ) {
                    proxyAuth.setSelected(true);
                }
                proxyUser.setText(editingAccount.getProxy().getUser());
                proxyPassword.setText(editingAccount.getProxy().getPassword());
            }

            UIUtils.setVisible(loginText, false);
            UIUtils.setVisible(loginText2, false);
            // Editing shows loginText3 and the save label, after setAccountType has hidden
            // loginText3 and set the login label.
            UIUtils.setVisible(loginText3, true);
            loginButton.setText(I18N.getString("setup.button.save"));

            // Configure the cancel button
            initCancelAction(true);
        }
    }

    /*
    * Set the correct proxy settings depending on what has been configured for this Account
    */
    private void selectProxyType(final Proxy.ProxyType type) {
        logger.debug("selectProxyType: " + type);
        // the selection is deferred to a later pulse of the FX application thread
        Platform.runLater(new Runnable() {
            public void run() {
                switch ( type ) {
                    case MANUAL:
                        manualProxyRadioButton.setSelected(true);
                        break;
                    case AUTO:
                        autoProxyRadioButton.setSelected(true);
                        break;
                    default:
                        noProxyRadioButton.setSelected(true);
                        break;
                }
            }
        });
        return;
    }

    /**
     * @return the proxy
     */
    public Proxy getProxy() {
        return proxy;
    }

    /**
     * @param proxy the proxy to set
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }
}
