/*
 * Drives the running desktop program through its tray menu and view singletons, checking what each
 * menu item or button leaves behind. The program is started once, and every test shares the same
 * tray and the same ViewController state. Tests click tray items on the Swing event thread or fire
 * JavaFX controls, then read results back on the FX thread through fx and poll with waitFor, since
 * the two toolkits update each other later. Tests that change the tray's sync status put it back
 * to idle in a finally block through trayIdle.
 */
package com.ixlanex.sync.view;

import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.view.GuiFixture.click;
import static com.ixlanex.sync.view.GuiFixture.fx;
import static com.ixlanex.sync.view.GuiFixture.trayItem;
import static com.ixlanex.sync.view.GuiFixture.trayMenu;
import static com.ixlanex.sync.view.GuiFixture.waitForWindow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.ixlanex.sync.Global;
import com.ixlanex.sync.manager.AppProperties;
import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.view.controller.DeleteConfirmationController;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.model.AccountType;
import com.ixlanex.sync.view.panel.ProxyPaneFX;
import com.ixlanex.sync.view.util.PanelType;
import com.ixlanex.sync.view.util.PauseControllerUtil;

import java.awt.Desktop;
import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.embed.swing.JFXPanel;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;

import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The jobs of the desktop program, driven through its tray menu and view classes.
 */
public class AlfrescoSyncClientTest {

    /**
     * One shared controller for all tests, so a panel, dialog or proxy that one test changes stays
     * changed for the next test.
     */
    private static final ViewController VIEW = ViewController.getInstance();

    @BeforeClass
    public static void startProgram() throws Exception {
        // startApp returns at once after its first call in the JVM, so this class and any other
        // GUI test class share one program and one fresh home.
        GuiFixture.startApp();
    }

    @Test
    public void startPutsUpTrayMenuAndChoosesAccountPanel() throws Exception {
        PopupMenu menu = trayMenu();
        List<String> labels = new ArrayList<>();
        // Separators carry the label "-"; skipping them leaves only real items, compared in menu
        // order against the bundle keys translated through I18N.
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (!"-".equals(menu.getItem(i).getLabel())) {
                labels.add(menu.getItem(i).getLabel());
            }
        }
        assertEquals(Arrays.asList("systemtray.menu.syncnow", "systemtray.menu.uptodate", "systemtray.menu.preferences",
                "systemtray.menu.about", "systemtray.menu.help", "systemtray.menu.quit").stream()
                .map(I18N::getString).collect(Collectors.toList()), labels);
        // no account is stored in the test home: the window opens by itself on the account panel
        assertTrue(fx(() -> VIEW.getMainStage().isShowing()));
        assertEquals(PanelType.ACCOUNT, VIEW.getPanelType());
        assertEquals(AccountType.PRIVATE, VIEW.getAccountsController().getAccountType());
        assertTrue(fx(() -> VIEW.getAccountsPane().isVisible() && !VIEW.getSetupPane().isVisible()));
    }

    @Test
    public void preferencesShowsMainWindowOnChosenPanel() throws Exception {
        // Hiding first means a showing window afterwards can only come from the preferences item,
        // not from the start-up window.
        fx(() -> {
            VIEW.getMainStage().hide();
            return null;
        });
        click(trayItem("systemtray.menu.preferences"));
        // The click runs the listeners on the event thread, but the stage is shown later on the FX
        // thread, hence the poll.
        waitFor(() -> fx(() -> VIEW.getMainStage().isShowing()), "main window");
        assertTrue(fx(() -> VIEW.getAccountsPane().isVisible() && !VIEW.getSetupPane().isVisible()
                && !VIEW.getSyncProgressPane().isVisible() && !VIEW.getAccountsTypeSelectorPane().isVisible()
                && !VIEW.getNetworkSelectorPane().isVisible()));
        assertEquals(AppProperties.getString("applicationName"), fx(() -> VIEW.getMainStage().getTitle()));
    }

    @Test
    public void aboutShowsNameVersionAndBuild() throws Exception {
        click(trayItem("systemtray.menu.about"));
        // A null title matches any showing AboutDialogFX.
        AboutDialogFX about = waitForWindow(AboutDialogFX.class, null);
        String version = AppProperties.getString("applicationVersion");
        String build = AppProperties.getString("applicationBuildNumber");
        // The scene graph is walked on the FX thread, collecting the string of every Text node.
        List<String> texts = fx(() -> texts(about.getScene().getRoot()));
        assertTrue(fx(() -> about.getTitle()).contains(AppProperties.getString("applicationName")));
        // The message lists all collected texts, so a failure shows what the dialog did hold.
        assertTrue(texts.toString(), texts.contains(I18N.getFormattedString("about.second", version, build)));
    }

    @Test
    public void syncStatusShowsMiniProgressDialog() throws Exception {
        // the back end reports a running sync this way; it enables the status item
        Global.getFrontEnd().setSystemTraySyncStatus(true);
        try {
            // trayItem polls until an item with the translated label exists, so it also waits for
            // the status change to reach the menu.
            java.awt.MenuItem status = trayItem("systemtray.menu.syncstatus");
            assertTrue(status.isEnabled());
            click(status);
            waitFor(() -> fx(() -> SyncStatusMiniDialogFX.getInstance().isShowing()), "mini progress dialog");
            assertSame(VIEW.getSyncProgressMiniPane(), fx(() -> SyncStatusMiniDialogFX.getInstance().getScene().getRoot()));
        } finally {
            // Restores the idle tray even when an assertion fails, so later tests find the usual
            // menu.
            trayIdle();
        }
    }

    @Test
    public void pauseButtonMarksTrayPausedWithoutPauseItem() throws Exception {
        // the tray has no pause item; pausing must still reach the status item
        assertNull(SystemTrayIcon.getInstance().getPauseSyncItem());
        // The button sits on the mini progress pane; firing it twice turns pausing on and then off
        // again.
        Button pause = VIEW.getSyncProgressMiniController().getPauseSyncButton();
        try {
            fx(() -> {
                pause.fire();
                return null;
            });
            assertTrue(PauseControllerUtil.getInstance().getPausedStatus());
            // The tray label changes on the AWT side after the FX action, so it is polled rather
            // than read once.
            waitFor(() -> I18N.getString("systemtray.menu.paused").equals(SystemTrayIcon.getInstance().getSyncStatusItem().getLabel()),
                    "paused label");
            fx(() -> {
                pause.fire();
                return null;
            });
            assertFalse(PauseControllerUtil.getInstance().getPausedStatus());
        } finally {
            trayIdle();
        }
    }

    @Test
    public void helpOpensHelpUrl() throws Exception {
        // An in-memory appender records only the events logged by SystemTrayIcon during the click.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(SystemTrayIcon.class);
        logger.addAppender(log);
        try {
            // click uses invokeAndWait, so the listener has finished and logged before the
            // appender is detached.
            click(trayItem("systemtray.menu.help"));
        } finally {
            logger.detachAppender(log);
        }
        List<String> messages = log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // What counts as success depends on whether the platform can browse at all.
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            assertFalse(messages.toString(), messages.stream().anyMatch(m -> m.startsWith("Could not open default browser")));
        } else {
            // a bare X server (no GVfs) offers no browser: the item says so instead of failing
            assertTrue(messages.toString(), messages.contains("Desktop BROWSE Action is not supported, cannot open URL"));
        }
    }

    @Test
    public void deleteConfirmationDialogAnswersYes() throws Exception {
        DeleteConfirmationController delete = VIEW.getDeleteConfirmationController();
        // The Swing dialog is built asynchronously; showing before it exists would have nothing to
        // show.
        waitFor(() -> delete.getDialog() != null, "delete dialog");
        Global.getFrontEnd().showConfirmDelete();
        waitFor(() -> delete.getDialog().isVisible(), "delete dialog shown");
        // No answer is recorded until a button is pressed.
        assertNull(delete.getUserSelection());
        // The dialog is Swing; its first component is a JFXPanel holding the FX scene with the
        // buttons.
        JFXPanel panel = (JFXPanel) delete.getDialog().getContentPane().getComponent(0);
        assertEquals("deleteConfirmationPane", fx(() -> panel.getScene().getRoot().getId()));
        fx(() -> {
            ((Button) panel.getScene().lookup("#yesButton")).fire();
            return null;
        });
        assertTrue(Global.getFrontEnd().getConfirmDeleteResult());
        waitFor(() -> !delete.getDialog().isVisible(), "delete dialog hidden");
    }

    @Test
    public void proxyDialogTakesManualProxy() throws Exception {
        ProxyPaneFX pane = fx(() -> {
            ProxyPaneFX p = new ProxyPaneFX(VIEW.getMainStage());
            p.showAndCenter();
            return p;
        });
        Parent root = pane.getScene().getRoot();
        TextField port = (TextField) root.lookup("#proxyPort");
        Button ok = (Button) root.lookup("#okButton");
        String status = fx(() -> {
            ((RadioButton) root.lookup("#manualProxyRadioButton")).setSelected(true);
            ((TextField) root.lookup("#proxyHost")).setText("127.0.0.1");
            // "31a" is not a number, so OK must refuse it, show the not-valid message and keep the
            // pane open.
            port.setText("31a");
            ok.fire();
            return ((Text) root.lookup("#statusText")).getText();
        });
        assertEquals(I18N.getString("setup.proxy.msg.novalid"), status);
        assertTrue(fx(pane::isShowing));
        fx(() -> {
            // A numeric port lets OK close the pane and hand the proxy to the accounts controller,
            // read back below.
            port.setText("3128");
            ok.fire();
            return null;
        });
        assertFalse(fx(pane::isShowing));
        Proxy proxy = VIEW.getAccountsController().getProxy();
        assertEquals("127.0.0.1", proxy.getHost());
        assertEquals(3128, proxy.getPort());
    }

    /** Back to the tray's idle state, as when a sync ends. */
    private static void trayIdle() throws Exception {
        // Clearing the status makes the tray put back its idle item.
        Global.getFrontEnd().setSystemTraySyncStatus(false);
        // Blocks until the up-to-date item is in the menu, so the caller returns only after the
        // tray has caught up.
        trayItem("systemtray.menu.uptodate");
    }

    /**
     * Collects Text strings depth-first in scene-graph order; a Text node is not a Parent, so
     * recursion stops there, and any other leaf adds nothing.
     */
    private static List<String> texts(Node node) {
        List<String> result = new ArrayList<>();
        if (node instanceof Text) {
            result.add(((Text) node).getText());
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                result.addAll(texts(child));
            }
        }
        return result;
    }
}
