/*
 * Puts the application icon in the OS system tray with a popup menu for sync now, sync status,
 * preferences, about, help and quit, and reflects backend state through the icon image and
 * tooltip. Menu listeners run on the AWT event thread. They post JavaFX work with
 * Platform.runLater and backend work to ThreadPool. setSyncConnection and setSyncStatus share the
 * instance lock with the delayed idle task and drive three looks: the off image when disconnected,
 * cycling sync frames while syncing, and the on image once the idle switch fires.
 */
package com.ixlanex.sync.view;

import com.ixlanex.sync.Global;
import com.ixlanex.sync.events.AlertEvent;
import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.manager.util.ThreadPool;
import com.ixlanex.sync.util.DateTimeFormatters;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.util.PauseControllerUtil;
import com.ixlanex.sync.view.util.ResourceLoader;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that owns the AWT tray icon, its popup menu and the two icon timers. If the
 * constructor returns early or fails, trayIcon and syncStatusItem stay null. setTooltip,
 * displayTempMessage, setSyncStatus and setTrayIconImage then do nothing to the tray.
 */
public class SystemTrayIcon {

    private static final Logger logger = LoggerFactory.getLogger(SystemTrayIcon.class);

    private static SystemTrayIcon systemTrayIcon = null;

    /**
     * These hold the off image, the on image and eight sync-animation frames. loadImages fills
     * them before the TrayIcon is built, and the icon starts on the off image.
     */
    private Image imageOff = null;
    private Image imageOn = null;
    private Image[] imagesSync = null;

    private SystemTray systemTray = null;
    /**
     * animationTimer cycles the sync animation frames. idleIconTimer is the delayed switch back
     * to the idle icon. Each is null when inactive.
     */
    private ScheduledFuture<Void> animationTimer = null;
    private ScheduledFuture<Void> idleIconTimer = null;

    private TrayIcon trayIcon = null;
    private MenuItem syncStatusItem;
    private MenuItem pauseSyncItem;
    private AboutDialogFX aboutDialogFX;

    /**
     * Exceptions thrown inside the constructor are caught and logged, so a failed setup still
     * yields an instance, just one without a tray icon.
     */
    public static synchronized SystemTrayIcon getInstance() {

        if(systemTrayIcon == null) {

            systemTrayIcon = new SystemTrayIcon();

        }

        return systemTrayIcon;

    }

    private SystemTrayIcon() {
        logger.debug("<init> enter");
        try {
            // Without tray support the constructor returns before loadImages, so the images, menu
            // items and trayIcon all stay null.
            if(!SystemTray.isSupported()) {
                logger.info("Java's SystemTray is not supported on this platform and will not be available.");
                return;
            }
        
            // The images must be loaded first, because the TrayIcon is created from imageOff
            // further down.
            loadImages();
            
            final PopupMenu popupMenu = new PopupMenu();

            MenuItem syncNowItem = new MenuItem(I18N.getString("systemtray.menu.syncnow"));
            syncNowItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Sync now button pressed");
                    }
                    // This runs on a pool thread. If sync is paused, it toggles pause first, so
                    // the full sync is requested in the resumed state.
                    ThreadPool.getInstance().execute(new Runnable() {
                        public void run() {
                            if(PauseControllerUtil.getInstance().getPausedStatus()) {
                                PauseControllerUtil.getInstance().pauseResumeAction();
                            }
                            Global.getBackEnd().requestFullSync();
                        }
                    });
                }
            });
            popupMenu.add(syncNowItem);
            popupMenu.addSeparator();
       
            syncStatusItem = new MenuItem(I18N.getString("systemtray.menu.uptodate"));
            // The item starts disabled and labelled as up to date. setSyncStatus(true) enables it
            // and relabels it while a sync runs.
            syncStatusItem.setEnabled(false);
            syncStatusItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Sync status button pressed");
                    }
                    // Showing the mini dialog creates or touches a JavaFX stage, so it is posted
                    // to the JavaFX thread.
                    Platform.runLater(new Runnable() {
                        public void run() {
                            SyncStatusMiniDialogFX.getInstance().showWindow();
                        }
                    });
                }
            });
            popupMenu.add(syncStatusItem);
            popupMenu.addSeparator();
        
            MenuItem preferencesItem = new MenuItem(I18N.getString("systemtray.menu.preferences"));
            preferencesItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Preferences Dialog Opened");
                    }
                    Platform.runLater(new Runnable() {
                        public void run() {
                            ViewController.getInstance().showMainStage();
                            ViewController.getInstance().getMainStage().toFront();
                        }
                    });
                }
            });
            popupMenu.add(preferencesItem);
            popupMenu.addSeparator();

            MenuItem aboutItem = new MenuItem(I18N.getString("systemtray.menu.about"));
            aboutItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("About Dialog Opened");
                    }
                    Platform.runLater(new Runnable() {
                        public void run() {
                            showAboutDialog();
                        }
                    });
                }
            });
            popupMenu.add(aboutItem);
        
            MenuItem helpItem = new MenuItem(I18N.getString("systemtray.menu.help"));
            helpItem.addActionListener(new ActionListener() {
                @Override public void actionPerformed(ActionEvent e) {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Help URL Opened");
                    }
                    // The help address is read from AppProperties under the key helpUrl.
                    openURL("helpUrl");
                }
            });
            popupMenu.add(helpItem);

            MenuItem quitItem = new MenuItem(I18N.getString("systemtray.menu.quit"));
            quitItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(logger.isInfoEnabled()) {
                        logger.info("----------Alfresco Sync Quit----------");
                    }
                    // The backend shuts down on this thread before System.exit(0) ends the JVM.
                    Global.getBackEnd().shutdown();
                    System.exit(0);
                }
            });
            
            popupMenu.addSeparator();
            popupMenu.add(quitItem);
           
            // The icon starts with the off image and an initialising tooltip until
            // setSyncConnection or setSyncStatus changes them.
            trayIcon = new TrayIcon(imageOff);

            trayIcon.setToolTip(I18N.getString("systemtray.tooltip.initialising"));
            systemTray = SystemTray.getSystemTray();
            trayIcon.setPopupMenu(popupMenu);
            trayIcon.setImageAutoSize(true);
            // The icon is added on the Swing event thread. A failure there is only logged, so
            // trayIcon stays non-null and later updates go to an icon that is not in the tray.
            SwingUtilities.invokeLater(new Runnable() {
                @Override public void run() {
                    try {
                        logger.debug("<init> before systemTray.add");
                        systemTray.add(trayIcon);
                        logger.debug("<init> after systemTray.add ok");
                    } catch(Exception e) {
                        logger.error("TrayIcon could not be added.");
                    }
                }
            });
            logger.debug("<init> exit ok");
        
        } catch(Exception e) {

            // Fields assigned before the exception stay set. If the exception comes before
            // trayIcon is created, every later tray update does nothing.
            logger.error("<init> exit caught", e);
        
        }
    }

    /**
     * Creates the pause/resume item, stores it in pauseSyncItem and adds it to the given menu,
     * followed by a separator when addSeparator is true. Its action calls PauseControllerUtil on
     * the JavaFX thread.
     */
    private void addPauseResumeMenu(PopupMenu popupMenu, boolean addSeparator) {
        pauseSyncItem = new MenuItem(I18N.getString("systemtray.menu.pause"));
        pauseSyncItem.setEnabled(true);
        pauseSyncItem.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                if(logger.isDebugEnabled()) {
                    logger.debug("Pause/Resume sync button pressed");
                }
                Platform.runLater(new Runnable() {
                    public void run() {
                        PauseControllerUtil.getInstance().pauseResumeAction();
                    }
                });

            }
        });
        popupMenu.add(pauseSyncItem);
        if(addSeparator) {
            popupMenu.addSeparator();
        }
    }
    
    /**
     * One dialog is created lazily and reused, so later calls show and raise the same stage. It is
     * reached on the JavaFX thread through the about item's runLater.
     */
    private void showAboutDialog() {
        if(aboutDialogFX == null) {              
            aboutDialogFX = new AboutDialogFX();
        }
        aboutDialogFX.showWindow();
    }

    public void setTooltip(String message) {
        if(trayIcon != null) {
            trayIcon.setToolTip(message);
        }
    }

    /**
     * ERROR, WARN and INFO map to the matching TrayIcon types, and any other level shows as NONE.
     * A null level throws NullPointerException in the switch. The message is shown with an empty
     * caption.
     */
    public void displayTempMessage(AlertEvent.Level level, String message) {
        TrayIcon.MessageType messageType = TrayIcon.MessageType.NONE;
        switch (level) {
        case ERROR:
            messageType = TrayIcon.MessageType.ERROR;
            break;
        case WARN:
            messageType = TrayIcon.MessageType.WARNING;
            break;
        case INFO:
            messageType = TrayIcon.MessageType.INFO;
            break;
        default:
            break;
        }
        if(trayIcon != null) {
            trayIcon.displayMessage("", message, messageType);
        }
    }

    /**
     * Windows uses the WIN_ resources and every other OS the MAC_ ones. Each frame name is the
     * sync prefix, the index, then ".png", so frame 3 is the prefix followed by "3.png".
     */
    private void loadImages() {
        if(SystemUtils.IS_OS_WINDOWS) {
            imageOff = ResourceLoader.getTrayImage(ResourceLoader.WIN_TRAY_ICON_OFF);
            imageOn = ResourceLoader.getTrayImage(ResourceLoader.WIN_TRAY_ICON_ON);
            imagesSync = new Image[8];
            for(int i = 0; i < imagesSync.length; i++) {
                imagesSync[i] = ResourceLoader.getTrayImage(ResourceLoader.WIN_TRAY_ICON_SYNC + i + ".png");
            }
        } else {
            imageOff = ResourceLoader.getTrayImage(ResourceLoader.MAC_TRAY_ICON_OFF);
            imageOn = ResourceLoader.getTrayImage(ResourceLoader.MAC_TRAY_ICON_ON);
            imagesSync = new Image[8];
            for(int i = 0; i < imagesSync.length; i++) {
                imagesSync[i] = ResourceLoader.getTrayImage(ResourceLoader.MAC_TRAY_ICON_SYNC + i + ".png");
            }
        }
    }


    /**
     * Opens the path in the platform file browser when the OPEN action is supported. An
     * IOException is logged, not thrown.
     */
    protected void openPath(String path) {

        Desktop desktop = Desktop.getDesktop();
        if(desktop.isSupported(Desktop.Action.OPEN)) {
            try {
                File syncedFolder = new File(path);
                desktop.open(syncedFolder);
            } catch(IOException e) {
                logger.error("Could not open default file browser for path '" + path + "':", e);
            }
        } else {
            logger.info("Desktop OPEN Action is not supported, cannot open default File Browser");
        }
    }

    /**
     * Looks up the address in AppProperties under urlKey and opens it in the default browser. An
     * unparseable value or a failed browse is logged, not thrown.
     */
    public static void openURL(String urlKey) {
        Desktop desktop = Desktop.getDesktop();
        if(desktop.isSupported(Desktop.Action.BROWSE)) {
            try {
                URI uri = new URI(AppProperties.getString(urlKey));
                desktop.browse(uri);
            } catch(IOException | URISyntaxException e) {
                logger.error("Could not open default browser for URL key '" + urlKey + "':", e);
            }
        } else {
            logger.info("Desktop BROWSE Action is not supported, cannot open URL");
        }
    }

    /**
     * This shares the instance lock with setSyncStatus and the idle task, so the timer fields
     * change only under that lock.
     */
    public synchronized void setSyncConnection(boolean syncConnection) {
        setTrayIconImage(syncConnection);
    }

    public synchronized void setSyncStatus(boolean syncStatus) {
        if(trayIcon == null) {
            return;
        }
        // syncStatusItem is non-null whenever trayIcon is, since the constructor assigns it
        // earlier.
        syncStatusItem.setEnabled(syncStatus);
        if (syncStatus) {
            syncStatusItem.setLabel(I18N.getString("systemtray.menu.syncstatus"));
            // A pending switch back to idle is cancelled, so a new sync keeps animating.
            if(idleIconTimer != null) {
                idleIconTimer.cancel(true);
                idleIconTimer = null;
            }
            // Only one animation runs at a time. A repeated true call leaves the running cycle and
            // the syncing tooltip as they are.
            if(animationTimer == null) {
                animationTimer = ThreadPool.getInstance().schedule(new Runnable() {
                    // This counter belongs to the task: i++ % 8 cycles frames 0 to 7, so the ninth
                    // run (i = 8) shows frame 0 again.
                    int i = 0;
                    @Override public void run() {
                        trayIcon.setImage(imagesSync[i++ % imagesSync.length]);
                    }
                }, 0, 400);
                trayIcon.setToolTip(I18N.getString("systemtray.tooltip.syncing"));
            }
        } else {
            // A false call relabels the item but the animation continues until the idle task
            // fires. A second false call replaces a pending idle task, which restarts the delay.
            syncStatusItem.setLabel(I18N.getString("systemtray.menu.uptodate"));
            if(idleIconTimer != null) {
                idleIconTimer.cancel(true);
                idleIconTimer = null;
            }
            idleIconTimer = ThreadPool.getInstance().schedule(new Runnable() {
                public void run() {
                    // The task takes the same lock as setSyncStatus. If setSyncStatus(true) or a
                    // lost connection cleared the timer in the meantime, it returns without
                    // touching the icon.
                    synchronized(SystemTrayIcon.this) {
                        if(idleIconTimer == null) {
                            return;
                        }
                        // The task clears its own reference and stops the animation before setting
                        // the on image, so no later frame overwrites it.
                        idleIconTimer = null;
                        if(animationTimer != null) {
                            animationTimer.cancel(true);
                            animationTimer = null;
                        }
                        trayIcon.setImage(imageOn);
                    }
                }
            }, 5000);
        }
    }

    /**
     * True shows the on image with the inactive tooltip and leaves the timers running. False
     * cancels both timers, then shows the off image with a tooltip built from the current time and
     * date.
     */
    private void setTrayIconImage(boolean syncConnection) {
        if(syncConnection) {
            if(trayIcon != null) {
                trayIcon.setImage(imageOn);
                trayIcon.setToolTip(I18N.getString("systemtray.tooltip.inactive"));
            }
        } else {
            // The timers are cancelled even when trayIcon is null.
            if(animationTimer != null) {
                animationTimer.cancel(true);
                animationTimer = null;
            }
            if(idleIconTimer != null) {
                idleIconTimer.cancel(true);
                idleIconTimer = null;
            }
            if(trayIcon != null) {
                trayIcon.setImage(imageOff);
                Date now = new Date();
                trayIcon.setToolTip(I18N.getFormattedString("systemtray.tooltip.noconnection",
                                                            DateTimeFormatters.getTimeOnlyFormat().format(now), DateTimeFormatters.getDateOnlyFormat().format(now)));
            }
        }
    }


    /**
     * This returns null until addPauseResumeMenu has run.
     */
    public MenuItem getPauseSyncItem() {
        return this.pauseSyncItem;
    }

    /**
     * This returns null when the tray was never set up.
     */
    public MenuItem getSyncStatusItem() {
        return this.syncStatusItem;
    }
}
