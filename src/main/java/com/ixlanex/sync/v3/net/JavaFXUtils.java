package com.ixlanex.sync.v3.net;

import javafx.application.Platform;
import javafx.scene.control.Label;

/**
 * Changes JavaFX nodes from any thread, on the FX application thread.
 */
public class JavaFXUtils {

    public static void setText(final Label label, final String text) {
        Platform.runLater(() -> label.setText(text));
    }
}
