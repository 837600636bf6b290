/*
 * Drives one row of the folder list, keeping a CheckBox and its icons in step with a Subscription
 * object. setFolder binds the row to a subscription and copies its selection, name and creator
 * into the widgets. After that, every checkbox change flows through setSelected into the
 * subscription and then into setReset, which restyles the row from the subscription's reset and
 * permission flags. Two hover tooltips, one for the no-permission alert icon and one for the reset
 * icon, are shown and hidden by mouse enter and exit handlers.
 */
package com.ixlanex.sync.view.controller;

import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.view.i18n.I18N;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for a single folder entry that can be selected for syncing.
 */
public class FavFolderController {
    private static final Logger LOGGER = LoggerFactory.getLogger(FavFolderController.class);

    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

    @FXML
    private Text creator;

    @FXML
    private Text createdBy;

    @FXML
    private CheckBox folderCheckBox;

    @FXML
    private ImageView folderIcon;

    @FXML
    private ImageView folderIconAlert;

    @FXML
    private ImageView folderIconReset;

    @FXML
    private Text folderText;

    @FXML
    private HBox infoBox;

    @FXML
    private AnchorPane noPermissionTooltip;

    @FXML
    private AnchorPane resetTooltip;

    /**
     * Subscription shown by this row. It is null until setFolder runs, and setSelected and
     * setReset both read it, so they need setFolder first.
     */
    private Subscription folder;

    @FXML
    void initialize() {
        assert creator != null : "fx:id=\"creator\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert folderCheckBox != null : "fx:id=\"folderCheckBox\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert folderIcon != null : "fx:id=\"folderIcon\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert folderIconAlert != null : "fx:id=\"folderIconAlert\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert folderText != null : "fx:id=\"folderText\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert infoBox != null : "fx:id=\"infoBox\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert noPermissionTooltip != null : "fx:id=\"noPermissionTooltip\" was not injected: check your FXML file 'FavFolderBox.fxml'.";
        assert resetTooltip != null : "fx:id=\"resetTooltip\" was not injected: check your FXML file 'FavFolderBox.fxml'.";

        initializeNoPermissionsTooltip();
        initializeResetTooltip();
        initializeFolderCheckBox();
    }

    private void initializeFolderCheckBox() {
        // JavaFX only notifies change listeners when the value really changes, so setSelected
        // writing the same value back to the checkbox does not re-enter this listener.
        folderCheckBox.selectedProperty().addListener(new ChangeListener<Object>() {
            public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
                if (newValue instanceof Boolean) {
                    LOGGER.trace("setSelected " + newValue);
                    setSelected((Boolean)newValue);
                }

            }
        });
    }

    /**
     * The tooltip starts hidden and appears beside the alert icon while the pointer is over it.
     */
    private void initializeNoPermissionsTooltip() {
        noPermissionTooltip.setVisible(false);
        folderIconAlert.setOnMouseEntered(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                // Fixed offset inside the parent layout, placing the tooltip just right of the
                // icon.
                noPermissionTooltip.setLayoutX(43);
                noPermissionTooltip.setLayoutY(6);
                noPermissionTooltip.setVisible(true);
            }
        });
        folderIconAlert.setOnMouseExited(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                noPermissionTooltip.setVisible(false);
            }
        });
    }

    private void initializeResetTooltip() {
        resetTooltip.setVisible(false);
        folderIconReset.setOnMouseEntered(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                resetTooltip.setLayoutX(43);
                resetTooltip.setLayoutY(6);
                resetTooltip.setVisible(true);
            }
        });
        folderIconReset.setOnMouseExited(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                resetTooltip.setVisible(false);
            }
        });
    }

    /**
     * The field must be assigned before the checkbox is set: if the new selection differs, the
     * listener calls setSelected, which writes to this subscription.
     */
    public void setFolder(final Subscription folder) {
        this.folder = folder;
        folderCheckBox.setSelected(folder.isSelected());
        folderText.setText(folder.toStringUI());
        creator.setText(folder.getCreator());
        // The icon swap and read-only suffix are queued on the FX thread to run after this call.
        // The suffix is appended to the text set just above, so a folder shown as "Docs" becomes
        // "Docs" plus a space and the translated decoration.
        if (!folder.getHasPermissions()) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    folderIcon.setVisible(false);
                    folderIconAlert.setVisible(true);
                    folderText.setText(folderText.getText() + " " + I18N.getString("setup.readOnlyDecoration"));
                }
            });

        }
    }

    public boolean isSelected() {
        return folderCheckBox.isSelected();
    }

    /**
     * Updates widget and model together, then refreshes the styling, because the row's look is
     * rebuilt from the subscription's reset flag after every selection change.
     */
    public void setSelected(boolean selected) {
        LOGGER.trace(this + ".setSelected " + selected);
        folderCheckBox.setSelected(selected);
        folder.setSelected(selected);
        setReset(folder.getReset());
    }

    /**
     * Reset wins over permissions. A reset row shows only the reset icon with all text grey;
     * otherwise the normal or alert icon is picked by permission and the text goes back to black.
     */
    public void setReset(boolean reset) {
        LOGGER.trace(this + ".setReset " + reset);
        // Skips all styling when the FXML text node is absent.
        if (folderText != null) {
            if (reset) {
                folderIconReset.setVisible(true);
                folderIcon.setVisible(false);
                folderIconAlert.setVisible(false);
                folderText.setFill(Color.GREY);
                creator.setFill(Color.GREY);
                createdBy.setFill(Color.GREY);
            } else {
                folderIconReset.setVisible(false);
                if (folder.getHasPermissions()) {
                    folderIcon.setVisible(true);
                    folderIconAlert.setVisible(false);
                } else {
                    folderIcon.setVisible(false);
                    folderIconAlert.setVisible(true);
                }
                folderText.setFill(Color.BLACK);
                creator.setFill(Color.BLACK);
                createdBy.setFill(Color.BLACK);
            }
        }
    }

    public void setCreator(String creator) {
        this.creator.setText(creator);
    }

    public Subscription getFolder() {
        return folder;
    }

    @Override
    public String toString() {
        return "FavFolderController[" + folder + "]";
    }
}
