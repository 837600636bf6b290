package com.ixlanex.sync.view;

import static com.ixlanex.sync.v3.Folders.waitFor;

import com.ixlanex.sync.AlfrescoSyncClient;
import com.ixlanex.sync.manager.UserPreferences;
import com.ixlanex.sync.view.i18n.I18N;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

/**
 * Starts the desktop program once per JVM, the way its launcher does (AlfrescoSyncClient.start on
 * the FX thread), and reaches its tray menu. Needs a display with a tray host (test.sh). The program
 * gets a fresh home (configuration folder, database) under target, with a 2 s poll period.
 */
public class GuiFixture {

    private static boolean started;

    static synchronized void startApp() throws Exception {
        if (started) {
            return;
        }
        Path home = Files.createTempDirectory(Paths.get("target"), "gui-home").toAbsolutePath();
        System.setProperty("user.home", home.toString());
        Files.write(UserPreferences.getConfigurationFolder().toPath().resolve("config.properties"),
                "syncPeriodSeconds=2\n".getBytes(StandardCharsets.UTF_8));
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started the toolkit
        }
        fx(() -> {
            new AlfrescoSyncClient().start(new Stage());
            return null;
        });
        started = true;
        waitFor(() -> SystemTray.isSupported() && SystemTray.getSystemTray().getTrayIcons().length == 1, "tray icon");
    }

    static PopupMenu trayMenu() {
        return SystemTray.getSystemTray().getTrayIcons()[0].getPopupMenu();
    }

    /** The tray menu item labelled with the text of the bundle key, once it is there. */
    static MenuItem trayItem(String key) throws Exception {
        String label = I18N.getString(key);
        MenuItem[] found = new MenuItem[1];
        waitFor(() -> {
            PopupMenu menu = trayMenu();
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (label.equals(menu.getItem(i).getLabel())) {
                    found[0] = menu.getItem(i);
                    return true;
                }
            }
            return false;
        }, "tray item " + label);
        return found[0];
    }

    /** Runs the item's listeners on the event dispatch thread, as a click does. */
    static void click(MenuItem item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (ActionListener listener : item.getActionListeners()) {
                listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
            }
        });
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    /**
     * Waits for a showing window of the type, with the title unless it is null; the program's
     * toolkit may not be up yet.
     */
    public static <T extends Stage> T waitForWindow(Class<T> type, String title) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor(() -> {
            try {
                return fx(() -> {
                    for (Window w : Window.getWindows()) {
                        if (type.isInstance(w) && w.isShowing() && (title == null || title.equals(((Stage) w).getTitle()))) {
                            found.add(type.cast(w));
                        }
                    }
                    return !found.isEmpty();
                });
            } catch (IllegalStateException toolkitNotStarted) {
                return false;
            }
        }, type.getSimpleName() + " " + title);
        return found.get(0);
    }
}
