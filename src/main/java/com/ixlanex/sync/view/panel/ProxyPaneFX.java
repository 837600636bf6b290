/*
 * Loads the proxy selector layout from an FXML resource, using the default I18N bundle, into a
 * modal utility window. It then hands this window to the loaded controller through setPane. The
 * window is centred on the main stage using a fixed default size, both at construction and again
 * in showAndCenter.
 */
package com.ixlanex.sync.view.panel;

import com.ixlanex.sync.view.controller.ProxySelectorController;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Proxy Pane UI able to select the proxy
 */
public class ProxyPaneFX extends Stage {

    private static final Logger logger = LoggerFactory.getLogger(ProxyPaneFX.class);
    private ProxySelectorController proxySelectorController;
    /**
     * Used only to compute the centred position; the stage's real size comes from sizeToScene.
     */
    private static double DEFAULT_WIDTH = 380, DEFAULT_HEIGHT = 242;

    public ProxyPaneFX(Stage owner) {

        this.initOwner(owner);
        this.initStyle(StageStyle.UTILITY);
        this.initModality(Modality.APPLICATION_MODAL);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/ixlanex/sync/view/fxml/ProxySelector.fxml"));
        loader.setResources(I18N.getDefaultBundle());
        AnchorPane ap = null;

        try {
            ap = (AnchorPane) loader.load();
            proxySelectorController = (ProxySelectorController) loader.getController();
            proxySelectorController.setPane(this);
        } catch (IOException e) {
            logger.error("Error loading Proxy Selector FXML file", e);
        }

        Scene scene = new Scene(ap);
        this.setScene(scene);
        this.sizeToScene();
        this.setResizable(false);

        ViewController.getInstance().setMiddlePosition(this, DEFAULT_WIDTH, DEFAULT_HEIGHT);

    }

    public void showAndCenter() {
        // Recomputed here because the main stage may have moved since the constructor first placed
        // this window.
        ViewController.getInstance().setMiddlePosition(this, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        super.show();
    }

    public ProxySelectorController getProxySelectorController() {
        return proxySelectorController;
    }

    public void setProxySelectorController(ProxySelectorController proxySelectorController) {
        this.proxySelectorController = proxySelectorController;
    }
}
