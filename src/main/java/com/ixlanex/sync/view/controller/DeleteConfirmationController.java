/*
 * Backs a yes/no deletion prompt whose FXML content sits in a Swing JDialog supplied through
 * setDialog. show clears the stored answer and opens the dialog, and each button stores true or
 * false and closes it, so getUserSelection reports null until the user has answered. Opening and
 * closing are posted to the Swing event thread. setDialog must therefore be called before show or
 * either button fires.
 */
package com.ixlanex.sync.view.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteConfirmationController {

    private final static Logger logger = LoggerFactory.getLogger(DeleteConfirmationController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private AnchorPane deleteConfirmationPane;

    @FXML
    private Button noButton;

    @FXML
    private Button yesButton;

    /**
     * Swing window that shows this pane; it is shown and hidden only through setVisible.
     */
    private JDialog dialog;

    /**
     * Three-state answer: null means no answer yet, true means yes and false means no.
     */
    private Boolean userSelection;

    public void setDialog(JDialog dialog) {
        this.dialog = dialog;
    }

    public JDialog getDialog() {
        return dialog;
    }

    @FXML
    void NoAction(ActionEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Negative response from user on Deletion Answer for Server Deletion");
        }
        userSelection = false;
        hide();
    }

    @FXML
    void yesAction(ActionEvent event) {
        if (logger.isDebugEnabled()) {
            logger.debug("Positive response from user on Deletion Answer for Server Deletion");
        }
        userSelection = true;
        hide();
    }

    @FXML
    void initialize() {
        assert deleteConfirmationPane != null : "fx:id=\"deleteConfirmationPane\" was not injected: check your FXML file 'DeleteConfirmation.fxml'.";
        assert noButton != null : "fx:id=\"noButton\" was not injected: check your FXML file 'DeleteConfirmation.fxml'.";
        assert yesButton != null : "fx:id=\"yesButton\" was not injected: check your FXML file 'DeleteConfirmation.fxml'.";
        userSelection = null;
    }

    public Boolean getUserSelection() {
        return userSelection;
    }

    /**
     * The JDialog is a Swing component, so the change is queued on the Swing event thread rather
     * than made on the JavaFX thread that runs the button handlers. The dialog therefore becomes
     * visible or hidden a moment after this returns.
     */
    private void setVisible(final boolean visible) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(visible);
            }
        });
    }

    /**
     * Clearing the answer first keeps a previous yes or no from being read as the answer to this
     * prompt.
     */
    public void show() {
        userSelection = null;
        setVisible(true);
    }

    public void hide() {
        setVisible(false);
    }
}
