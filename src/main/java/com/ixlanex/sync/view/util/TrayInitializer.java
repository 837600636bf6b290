/*
 * Entry point that starts logging, then on the Swing event thread creates a JFXPanel to start the
 * JavaFX runtime before obtaining the tray icon singleton.
 */
package com.ixlanex.sync.view.util;

import com.ixlanex.sync.manager.LogManager;
import com.ixlanex.sync.view.SystemTrayIcon;

import javafx.embed.swing.JFXPanel;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrayInitializer {
    private final static Logger logger = LoggerFactory.getLogger(TrayInitializer.class);

    public static void main(String[] args) {
        LogManager.init();
        if (logger.isDebugEnabled()) {
            logger.debug("Executing Tray Initializer Hook...");
        }

        // The tray setup is only queued here and runs later on the event dispatch thread, so the
        // closing debug message can be logged before the icon exists.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new JFXPanel(); // This is to initialize the "JavaFX stuff" required by the tray icon
                SystemTrayIcon.getInstance(); // Creates the tray icon
            }
        });

        if (logger.isDebugEnabled()) {
            logger.debug("Finalized execution Tray Initializer Hook!");
        }
    }
}
