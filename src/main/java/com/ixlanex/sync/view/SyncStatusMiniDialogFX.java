/*
 * Manages one borderless, transparent window that fades in a small sync-progress pane near a
 * corner of the primary screen. The pane belongs to ViewController and is shared: this window's
 * scene wraps it, and both fades animate that pane's opacity rather than the stage. Moving the
 * pointer off the pane schedules a hide through ThreadPool. Clicking the pane hides it and opens
 * the main stage on the sync panel.
 */
package com.ixlanex.sync.view;

import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.util.PanelType;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.lang3.SystemUtils;

public class SyncStatusMiniDialogFX extends Stage {

    private static final int DEFAULT_MARGIN = 20;
    /**
     * These sizes are used only to place the window; the scene takes its actual size from the
     * pane.
     */
    private static final int WINDOW_WIDTH = 240;
    private static final int WINDOW_HEIGHT = 60;

    private static SyncStatusMiniDialogFX instance = null;

    /**
     * Creates the single instance lazily. Construction builds a Stage, so the first call has to
     * happen on the JavaFX application thread, as the tray menu's runLater does.
     */
    public static synchronized SyncStatusMiniDialogFX getInstance() {

	if (instance == null) {

	    instance = new SyncStatusMiniDialogFX();

	}

	return instance;

    }

    private SyncStatusMiniDialogFX() {

        super(StageStyle.TRANSPARENT);

        setResizable(false);

        setScene(new Scene(ViewController.getInstance().getSyncProgressMiniPane()));      

        // Right-aligned with a 20-pixel margin: for a visual right edge of 1920, x = 1920 - 240 -
        // 20 = 1660.
        setX(Screen.getPrimary().getVisualBounds().getMaxX() - WINDOW_WIDTH - DEFAULT_MARGIN);
        // On macOS the window sits 20 pixels below the top of the visual bounds. Elsewhere its
        // bottom edge is 20 pixels above the visual bottom; for maxY 1040, y = 1040 - 60 - 20 =
        // 960.
        if(SystemUtils.IS_OS_MAC_OSX) {
            setY(Screen.getPrimary().getVisualBounds().getMinY() + DEFAULT_MARGIN);
        } else {
            setY(Screen.getPrimary().getVisualBounds().getMaxY() - WINDOW_HEIGHT - DEFAULT_MARGIN);
        }

        ViewController.getInstance().getSyncProgressMiniPane().setOnMouseExited(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent t) {
                // The delayed task runs on a pool thread, so it hands hideWindow back to the
                // JavaFX thread with runLater.
                ThreadPool.getInstance().schedule(new Runnable() {

                    @Override
                    public void run() {
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                hideWindow();
                            }
                        });
                    }
                }, 5000);
            }
        });
        
        ViewController.getInstance().getSyncProgressMiniPane().setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent t) {
                // The mini window fades out while the main stage is shown and switched to the SYNC
                // panel.
                hideWindow();
                ViewController.getInstance().showMainStage();
                ViewController.getInstance().switchPanels(PanelType.SYNC);
            }
        });

    }

    public void showWindow() {

        instance.show();
        instance.toFront();
        FadeTransition fadeTransition = new FadeTransition(
            Duration.millis(500), ViewController.getInstance().getSyncProgressMiniPane());
        // The pane starts fully transparent and reaches full opacity after 500 ms.
        fadeTransition.setFromValue(0.0);
        fadeTransition.setToValue(1.0);
        fadeTransition.play();        

    }

    public void hideWindow() {
        FadeTransition fadeTransition = new FadeTransition(
            Duration.millis(500), ViewController.getInstance().getSyncProgressMiniPane());
        fadeTransition.setFromValue(1.0);
        fadeTransition.setToValue(0.0);
        fadeTransition.play();        
        // The stage is hidden only after the fade-out completes, so the pane stays visible for the
        // whole 500 ms fade.
        fadeTransition.setOnFinished(new javafx.event.EventHandler<ActionEvent>() {
            public void handle(ActionEvent ae) {
                hide();
            }
        });
    }

}
