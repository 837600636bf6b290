/*
 * JavaFX helpers: one hides or shows a node so that it also gives up or takes back its layout
 * space. The other queues work on the FX thread and logs any failure together with where the work
 * was queued.
 */
package com.ixlanex.sync.view.util;

import javafx.application.Platform;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UIUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(UIUtils.class);

    public static void setVisible(Node node, boolean visible) {
        node.setVisible(visible);
        // Binding managed to visible means a hidden node takes no layout space. Once bound,
        // setting managed directly on this node throws.
        node.managedProperty().bind(node.visibleProperty());
    }

    public static void runLater(Runnable runnable) {
        // Created on the caller's thread, so its stack trace records where the task was queued. It
        // is logged if the task later fails on the FX thread.
        Exception callerStack = new Exception("Caller Stack"); // note, not thrown
        Platform.runLater(() -> {
                LOGGER.debug("runLater enter");
                try {
                    runnable.run();
                    LOGGER.debug("runLater exit");
                } catch (Exception e) {
                    LOGGER.error("runLater caught", e);
                    LOGGER.error("runLater caught callerStack", callerStack);
                }
            });
    }

}
