/*
 * Edits the proxy setting in a pane hosted by ProxyPaneFX. A pair of radio buttons picks either no
 * proxy or a manual host and port, and a listener disables the host and port box whenever no proxy
 * is chosen. setProxy loads an existing Proxy into the widgets; the OK handler reads them back,
 * passes the result (or null for no proxy) to the accounts controller and hides the pane. Invalid
 * manual input shows a status message and keeps the pane open, and setPane must be called before
 * cancel or a successful OK, since both call pane.hide().
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.panel.ProxyPaneFX;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

public class ProxySelectorController {

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Button cancelButton;

    @FXML
    private HBox manualProxyBox;

    @FXML
    private RadioButton manualProxyRadioButton;

    @FXML
    private RadioButton noProxyRadioButton;

    @FXML
    private Button okButton;


    @FXML
    private ToggleGroup proxyGroup;

    @FXML
    private TextField proxyHost;

    @FXML
    private TextField proxyPort;

    @FXML
    private Text statusText;

    /**
     * Last value accepted by OK or passed to setProxy; null means no proxy.
     */
    private Proxy proxy;

    private ProxyPaneFX pane;

    @FXML
    void initialize() {
        assert cancelButton != null : "fx:id=\"cancelButton\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert manualProxyBox != null : "fx:id=\"manualProxyBox\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert manualProxyRadioButton != null : "fx:id=\"manualProxyRadioButton\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert noProxyRadioButton != null : "fx:id=\"noProxyRadioButton\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert okButton != null : "fx:id=\"okButton\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert proxyGroup != null : "fx:id=\"proxyGroup\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert proxyHost != null : "fx:id=\"proxyHost\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert proxyPort != null : "fx:id=\"proxyPort\" was not injected: check your FXML file 'ProxySelector.fxml'.";
        assert statusText != null : "fx:id=\"statusText\" was not injected: check your FXML file 'ProxySelector.fxml'.";

        initRadioButtons();
        initButtons();
    }

    private void initRadioButtons() {
        // Keeps the manual box enabled only while the manual button is the selected toggle.
        proxyGroup.selectedToggleProperty().addListener(new ChangeListener<Object>() {
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                if (newValue.equals(noProxyRadioButton)) {
                    manualProxyBox.setDisable(true);
                } else {
                    manualProxyBox.setDisable(false);
                }

            }
        });
    }

    private void initButtons() {
        cancelButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                pane.hide();
            }
        });

        // One handler serves the OK button and both text fields, so pressing Enter in either field
        // acts like clicking OK.
        EventHandler<ActionEvent> okHandler = new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (manualProxyRadioButton.isSelected()) {
                    // Only the host is checked for emptiness; an empty or non-numeric port is
                    // caught below by parseInt.
                    if (proxyHost.getText() != null && !proxyHost.getText().isEmpty() && proxyPort.getText() != null) {
                        try {
                            // For host "proxyhost" and port "8080" this builds Proxy("proxyhost",
                            // 8080); a port of "80a" or "" throws NumberFormatException.
                            proxy = new Proxy(proxyHost.getText(), Integer.parseInt(proxyPort.getText()));
                        }catch (NumberFormatException nfe) {
                            setStatusMsg(I18N.getString("setup.proxy.msg.novalid"));
                            // Returning here leaves the accounts controller's proxy unchanged and
                            // the pane open so the input can be corrected.
                            return;
                        }
                        ViewController.getInstance().getAccountsController().setProxy(proxy);
                        setStatusMsg(null);
                        pane.hide();

                    }else {
                        setStatusMsg(I18N.getString("setup.proxy.msg.novalid"));
                    }
                } else {
                    // Choosing no proxy also clears any earlier manual proxy from the accounts
                    // controller.
                    proxy = null;
                    ViewController.getInstance().getAccountsController().setProxy(proxy);
                    setStatusMsg(null);
                    pane.hide();
                }
            }
        };

        okButton.setOnAction(okHandler);
        proxyHost.setOnAction(okHandler);
        proxyPort.setOnAction(okHandler);
    }


    private void setStatusMsg(String value) {
        statusText.setText(value);
    }

    public ProxyPaneFX getPane() {
        return pane;
    }

    public void setPane(ProxyPaneFX pane) {
        this.pane = pane;
    }

    public Proxy getProxy() {
        return proxy;
    }

    /**
     * Loads the widgets from the model. The box is enabled or disabled here directly, not only by
     * the toggle listener, so its state is right even when the selected toggle does not change.
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
        if (proxy == null) {
            noProxyRadioButton.setSelected(true);
            manualProxyBox.setDisable(true);
            // Host and port are cleared so an old manual proxy does not reappear when the user
            // switches to manual.
            proxyHost.clear();
            proxyPort.clear();
        } else {
            manualProxyBox.setDisable(false);
            manualProxyRadioButton.setSelected(true);
            proxyHost.setText(proxy.getHost());
            proxyPort.setText(String.valueOf(proxy.getPort()));
        }
    }
}
