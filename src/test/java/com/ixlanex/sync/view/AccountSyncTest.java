/*
 * Drives the desktop client end to end. The program starts once for the class, and the preferences
 * tray item opens its main window. Every test starts a fresh StubServer seeded from seed.json and
 * an admin CMIS session, then steps through the account, setup and progress panels by setting
 * fields and firing buttons inside fx. It waits with waitFor for local files, server objects or
 * panel texts. After each test, every account is removed, the setup panel reloads its accounts and
 * the server stops. The ViewController singleton is shared by all tests, so each one must leave it
 * in a state the next can start from.
 */
package com.ixlanex.sync.view;

import static com.ixlanex.sync.v3.Folders.read;
import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.view.GuiFixture.click;
import static com.ixlanex.sync.view.GuiFixture.fx;
import static com.ixlanex.sync.view.GuiFixture.trayItem;
import static com.ixlanex.sync.view.GuiFixture.waitForWindow;
import static com.ixlanex.sync.v3.repos.ServerFiles.content;
import static com.ixlanex.sync.v3.repos.ServerFiles.createDocument;
import static com.ixlanex.sync.v3.repos.ServerFiles.createFolder;
import static com.ixlanex.sync.v3.repos.ServerFiles.rename;
import static com.ixlanex.sync.v3.repos.ServerFiles.serverContent;
import static com.ixlanex.sync.v3.repos.ServerFiles.serverObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixlanex.sync.AlfrescoSyncClient;
import com.ixlanex.sync.Global;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Proxy;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.v3.backend.BackEndWrapper;
import com.ixlanex.sync.v3.repos.ReposAccount;
import com.ixlanex.sync.v3.repos.ReposUtils;
import com.ixlanex.sync.view.controller.ViewController;
import com.ixlanex.sync.view.i18n.I18N;
import com.ixlanex.sync.view.panel.OptionPaneFX;
import com.ixlanex.sync.view.util.PauseControllerUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.server.StubServer;

/**
 * The desktop program's own jobs, from its start, against the stand-in server: a user's steps
 * through its panels (fields set, buttons fired on the FX thread, tray items clicked), while an
 * administrator changes the server through CMIS. Each test starts a server and adds alice's account.
 */
public class AccountSyncTest {

    /**
     * The one view shared by all tests; its panes are searched by fx:id with lookup.
     */
    private static final ViewController VIEW = ViewController.getInstance();
    /**
     * The path prefix of subscriber resources; http appends a subscriber id, and optionally a
     * subscription, to check the server's side directly.
     */
    private static final String API = "/api/-default-/private/alfresco/versions/1/subscribers/";
    /**
     * The number of documents createBulk puts in a folder, which count is compared against.
     */
    private static final int BULK = 100;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new server per test, so each test starts from the seeded content and the default
     * passwords.
     */
    private StubServer server;
    private Session admin;

    @BeforeClass
    public static void startProgram() throws Exception {
        GuiFixture.startApp();
        // Clicking the preferences tray item is what opens the main window that the panes live in.
        click(trayItem("systemtray.menu.preferences"));
        waitFor(() -> fx(() -> VIEW.getMainStage().isShowing()), "main window");
    }

    /** Leaves the program as a new user finds it: no account, on the account panel. */
    @AfterClass
    public static void backToAccountPanel() throws Exception {
        // Firing Add account on the setup panel switches to the account panel.
        fire(VIEW.getSetupPane(), "#addAccountButton");
        waitFor(() -> fx(() -> VIEW.getAccountsPane().isVisible()), "account panel");
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        admin = ReposUtils.createSession(new ReposAccount(server.getBaseUrl(), "admin", "admin"), null);
        admin.getDefaultContext().setCacheEnabled(false);
    }

    @After
    public void removeAccountsAndStopServer() throws Exception {
        // The list is copied because each removal changes the back end's own list while it is
        // being walked.
        for (Account account : new ArrayList<>(Global.getBackEnd().getAccounts())) {
            Global.getBackEnd().removeAccountAndSaveAllToUserPreferences(account);
        }
        fx(() -> {
            // Without this refresh, the setup panel would still show a removed account's rows to
            // the next test.
            VIEW.getSetupController().refreshAccounts();
            return null;
        });
        server.stop();
    }

    @Test
    public void addAccountChecksLoginAndSetupListsFolders() throws Exception {
        openAccountPanel();
        // A wrong password must show the connection error and save no account.
        login("alice", "wrong", "#noProxyRadioButton");
        waitFor(() -> I18N.getString("error.cannotConnectRemote.html").equals(fx(() -> text(VIEW.getAccountsPane(), "#statusText"))),
                "validation message");
        assertTrue(Global.getBackEnd().getAccounts().isEmpty());

        // a manual proxy port that is no number: the panel says so and takes the next login
        fx(() -> {
            ((RadioButton) VIEW.getAccountsPane().lookup("#manualProxyRadioButton")).setSelected(true);
            ((TextInputControl) VIEW.getAccountsPane().lookup("#proxyPort")).setText("80a");
            ((Button) VIEW.getAccountsPane().lookup("#loginButton")).fire();
            // The port "80a" isn't a number, so the panel must show its proxy message and enable
            // Login again for the next try.
            return null;
        });
        waitFor(() -> I18N.getString("setup.proxy.msg.novalid").equals(fx(() -> text(VIEW.getAccountsPane(), "#statusText")))
                && !fx(() -> VIEW.getAccountsPane().lookup("#loginButton").isDisabled()), "proxy port message");

        // The correct login goes through the manual proxy, which login points at the server's own
        // port.
        login("alice", "alice-pw", "#manualProxyRadioButton");
        waitFor(() -> fx(() -> VIEW.getSetupPane().isVisible()), "setup panel");
        List<Account> accounts = Global.getBackEnd().getAccounts();
        assertEquals(1, accounts.size());
        Account account = accounts.get(0);
        assertEquals(Proxy.ProxyType.MANUAL, account.getProxyType());
        // The stored proxy port equals the server's port, as login typed it.
        assertEquals(server.getPort(), account.getProxy().getPort());
        // A 200 on the subscriber resource shows the login also created the subscriber on the
        // server.
        assertEquals(200, http("GET", API + account.getSubscriberId(), "alice-pw"));
        assertEquals("Company Home", account.getAccountLabels().getCompanyHome());
        assertEquals(account.toStringUI(), fx(() -> ((RadioButton) VIEW.getSetupPane().lookup("#accountRadioButton")).getText()));

        // Rows read "parent | child"; all six must appear in this order: favourites, Shared with
        // its child, and the user's home.
        List<String> expected = Arrays.asList("Engineering", "Engineering | Specs", "Marketing Team", "Shared", "Shared | Projects",
                "User Homes | alice");
        waitFor(() -> expected.equals(folders()), "favourites, Shared and home");
        // Before Browse, the local folder label shows the back end's default sync root.
        assertEquals(Global.getBackEnd().getClientFolders().getDefaultSyncRoot().toString(),
                fx(() -> ((Label) VIEW.getSetupPane().lookup("#localFolderPathTextField")).getText()));
        assertEquals(I18N.getString("setup.selectButton.label"), fx(() -> ((Button) VIEW.getSetupPane().lookup("#browseButton")).getText()));

        // Browse opens the folder chooser (modal: the FX thread waits in it); the user types a folder
        Path chosen = tmp.newFolder("chosen").toPath();
        // The folder chooser is modal, so the folder is typed into it through xdotool rather than
        // set on the FX thread.
        chooseInFolderChooser((Button) VIEW.getSetupPane().lookup("#browseButton"), chosen);
        waitFor(() -> chosen.toString().equals(fx(() -> ((Label) VIEW.getSetupPane().lookup("#localFolderPathTextField")).getText())),
                "chosen folder");
        // After the server-side rename, refresh(6) waits for six new rows, which must include the
        // new name.
        rename(admin.getObjectByPath("/Shared/Projects"), "Plans");
        refresh(6);
        assertTrue(folders().toString(), folders().contains("Shared | Plans"));

        // an edit of the proxy alone, user and password kept, is saved
        fire(VIEW.getSetupPane(), "#editButton");
        waitFor(() -> fx(() -> VIEW.getAccountsPane().isVisible()), "account panel");
        // Only the proxy changes here; the wait passes once the single account has NO_PROXY.
        login("alice", "alice-pw", "#noProxyRadioButton");
        waitFor(() -> Global.getBackEnd().getAccounts().size() == 1
                && Global.getBackEnd().getAccounts().get(0).getProxyType() == Proxy.ProxyType.NO_PROXY, "account without proxy");
    }

    @Test
    public void saveSyncsBothWaysAndUntickUnsubscribes() throws Exception {
        Folder projects = (Folder) admin.getObjectByPath("/Shared/Projects");
        // The server content exists before the account, so the first sync after Save has to bring
        // it down.
        createDocument(projects, "readme.txt", "hello");
        createDocument(projects, "old.txt", "o");
        createDocument(createFolder(projects, "docs"), "a.txt", "aaa");
        addAccount();
        Path local = tmp.newFolder("local").toPath();
        tick(local, "Shared | Projects", "User Homes | alice");
        // Listeners go on before Save, so no progress text shown during the sync is missed.
        List<String> seen = watchProgressTexts();
        fire(VIEW.getSetupPane(), "#saveButton");
        waitFor(() -> fx(() -> VIEW.getSyncProgressPane().isVisible()), "progress panel");
        // The mirror lies under the local folder at the server path of the ticked folder.
        Path mirror = local.resolve("Shared/Projects");
        waitFor(() -> "hello".equals(read(mirror.resolve("readme.txt"))) && "aaa".equals(read(mirror.resolve("docs/a.txt"))),
                "server files in the local folder");
        waitFor(() -> seen.contains("mini#syncStatusText=" + I18N.getString("setup.message.sync.finished")), "sync finished");
        // These texts only show up while the sync runs, so the recorded history, not the current
        // text, is checked.
        assertTrue(seen.toString(), seen.contains("#syncInProgress=" + I18N.getString("setup.message.sync.progress")));
        assertTrue(seen.toString(), seen.contains("#statusText=4/4 operations"));
        assertTrue(seen.toString(), seen.contains("mini#percentage=100%"));

        // local creates, edits, moves, renames and deletes reach the server
        Files.write(mirror.resolve("new.txt"), "n1".getBytes(StandardCharsets.UTF_8));
        Files.createDirectory(mirror.resolve("made"));
        waitFor(() -> "n1".equals(serverContent(admin, "/Shared/Projects/new.txt")) && serverObject(admin, "/Shared/Projects/made") != null,
                "local creates on the server");
        Files.write(mirror.resolve("new.txt"), "n2".getBytes(StandardCharsets.UTF_8));
        // readme.txt moves into made, a.txt is renamed within docs, and old.txt is deleted; the
        // next wait checks each on the server.
        Files.move(mirror.resolve("readme.txt"), mirror.resolve("made/readme.txt"));
        Files.move(mirror.resolve("docs/a.txt"), mirror.resolve("docs/b.txt"));
        Files.delete(mirror.resolve("old.txt"));
        waitFor(() -> "n2".equals(serverContent(admin, "/Shared/Projects/new.txt"))
                && "hello".equals(serverContent(admin, "/Shared/Projects/made/readme.txt"))
                && "aaa".equals(serverContent(admin, "/Shared/Projects/docs/b.txt")) && serverObject(admin, "/Shared/Projects/old.txt") == null
                && serverObject(admin, "/Shared/Projects/readme.txt") == null && serverObject(admin, "/Shared/Projects/docs/a.txt") == null,
                "local edit, move, rename and delete on the server");

        // server creates, edits and deletes reach the local folder after a poll
        createDocument(projects, "remote.txt", "r1");
        ((Document) admin.getObjectByPath("/Shared/Projects/new.txt")).setContentStream(content("new.txt", "s3"), true);
        // With the content change and create above, this delete must reach the local folder
        // through the next poll.
        admin.getObjectByPath("/Shared/Projects/made/readme.txt").delete();
        waitFor(() -> "r1".equals(read(mirror.resolve("remote.txt"))) && "s3".equals(read(mirror.resolve("new.txt")))
                && !Files.exists(mirror.resolve("made/readme.txt")), "server changes after a poll");

        // unticked and saved: unsubscribed, the other folder goes on
        Account account = Global.getBackEnd().getAccounts().get(0);
        // The subscription id is read before unticking, because afterwards the account no longer
        // lists it.
        String subscription = subscriptionId(account, "Projects");
        fx(() -> {
            row("Shared | Projects").setSelected(false);
            return null;
        });
        fire(VIEW.getSetupPane(), "#saveButton");
        // Both the in-memory account and the stored preferences must drop to one folder.
        waitFor(() -> account.getFolders().size() == 1 && Global.getBackEnd().getAccountsFromPreferences().get(0).getFolders().size() == 1,
                "one folder left");
        assertNull(subscriptionId(account, "Projects"));
        // A DELETE on that subscription returning 404 shows the server had already removed it.
        assertEquals(404, http("DELETE", API + account.getSubscriberId() + "/subscriptions/" + subscription, "alice-pw"));
        assertEquals(200, http("GET", API + account.getSubscriberId(), "alice-pw"));
        createDocument((Folder) admin.getObjectByPath("/User Homes/alice"), "home.txt", "h");
        createDocument(projects, "late.txt", "l");
        waitFor(() -> "h".equals(read(local.resolve("User Homes/alice/home.txt"))), "the ticked folder syncs");
        // Absence can't be waited for, so a fixed pause gives late.txt time to wrongly arrive.
        Thread.sleep(3000);
        assertFalse(Files.exists(mirror.resolve("late.txt")));
    }

    @Test
    public void pauseHoldsSyncingAndCancelStopsIt() throws Exception {
        Folder projects = (Folder) admin.getObjectByPath("/Shared/Projects");
        // A hundred documents keep the first sync running long enough to pause it midway.
        createBulk(projects, "bulk");
        addAccount();
        Path local = tmp.newFolder("local").toPath();
        Path mirror = local.resolve("Shared/Projects/bulk");
        tick(local, "Shared | Projects");
        // The same pause button is used across states, so it is looked up once.
        Button pause = (Button) VIEW.getSyncProgressPane().lookup("#pauseSyncButton");
        fire(VIEW.getSetupPane(), "#saveButton");
        // Pause enabled and at least one file arrived means the sync is under way but not done.
        waitFor(() -> !fx(pause::isDisabled) && count(mirror) > 0, "sync under way");
        // the mini dialog, from Sync status in the tray menu
        click(trayItem("systemtray.menu.syncstatus"));
        waitFor(() -> fx(() -> SyncStatusMiniDialogFX.getInstance().isShowing()), "mini dialog");
        // paused from the progress panel while files come in: held past polls and retries
        fire(VIEW.getSyncProgressPane(), "#pauseSyncButton");
        // While paused, the file count must hold for three seconds and the panel must say paused,
        // with Pause still enabled as the resume button.
        long held = count(mirror);
        Thread.sleep(3000);
        assertEquals(held, count(mirror));
        assertEquals(I18N.getString("setup.message.sync.paused"), fx(() -> text(VIEW.getSyncProgressPane(), "#syncInProgress")));
        assertFalse(fx(pause::isDisabled));
        // resumed from the mini dialog
        fire(VIEW.getSyncProgressMiniPane(), "#pauseSyncButton");
        // Firing the mini dialog's pause button resumes the sync, which then brings all BULK
        // files.
        waitFor(() -> count(mirror) == BULK, "sync resumed");

        // cancelled: back to setup, nothing more comes until Save
        createBulk(projects, "bulk2");
        Path mirror2 = local.resolve("Shared/Projects/bulk2");
        waitFor(() -> !fx(pause::isDisabled) && count(mirror2) > 0, "second sync under way");
        // The count at Cancel is the baseline that must not grow.
        fire(VIEW.getSyncProgressPane(), "#cancelSyncButton");
        long stopped = count(mirror2);
        waitFor(() -> fx(() -> VIEW.getSetupPane().isVisible()), "setup panel after cancel");
        assertEquals(I18N.getString("setup.message.sync.canceled"), fx(() -> text(VIEW.getSetupPane(), "#statusText")));
        Thread.sleep(3000);
        assertEquals(stopped, count(mirror2));
        // Fewer than BULK files proves the cancel came before the sync finished.
        assertTrue(stopped < BULK);
        // Save on the setup panel restarts the sync, which then completes the folder.
        fire(VIEW.getSetupPane(), "#saveButton");
        waitFor(() -> count(mirror2) == BULK, "sync after Save");

        // paused while idle: a server change waits for Sync now in the tray menu, which resumes
        fire(VIEW.getSyncProgressMiniPane(), "#pauseSyncButton");
        // The server change comes while paused and idle, so it must stay away until Sync now.
        createDocument(projects, "now.txt", "n");
        Thread.sleep(3000);
        assertFalse(Files.exists(local.resolve("Shared/Projects/now.txt")));
        click(trayItem("systemtray.menu.syncnow"));
        waitFor(() -> Files.exists(local.resolve("Shared/Projects/now.txt")), "sync after Sync now");
        // Sync now also clears the paused state.
        assertFalse(PauseControllerUtil.getInstance().getPausedStatus());
    }

    @Test
    public void editPasswordThenRemoveAccount() throws Exception {
        Path local = syncProjects();
        Path mirror = local.resolve("Shared/Projects");
        Account account = Global.getBackEnd().getAccounts().get(0);

        // the password changed on the server; the user types the new one into the account
        server.setPassword("alice", "new-pw");
        // The password change on the server makes the sync fail back to the setup panel, which
        // gives access to Edit.
        waitFor(() -> fx(() -> VIEW.getSetupPane().isVisible()), "setup panel");
        fire(VIEW.getSetupPane(), "#editButton");
        waitFor(() -> fx(() -> VIEW.getAccountsPane().isVisible()), "account panel");
        assertEquals("alice", fx(() -> ((TextInputControl) VIEW.getAccountsPane().lookup("#email")).getText()));
        // A password the server refuses must show the error and leave the account's stored
        // password unchanged.
        setPasswordAndFire("not-it");
        waitFor(() -> I18N.getString("error.cannotConnectRemote.html").equals(fx(() -> text(VIEW.getAccountsPane(), "#statusText"))),
                "message for a password the server refuses");
        assertEquals("alice-pw", account.getPassword());
        setPasswordAndFire("new-pw");
        waitFor(() -> fx(() -> VIEW.getSetupPane().isVisible()), "setup panel");
        assertEquals("new-pw", account.getPassword());
        // The new password is saved both in the account and in the stored preferences.
        assertEquals("new-pw", Global.getBackEnd().getAccountsFromPreferences().get(0).getPassword());
        refresh(6);
        createDocument((Folder) admin.getObjectByPath("/Shared/Projects"), "after.txt", "a");
        waitFor(() -> "a".equals(read(mirror.resolve("after.txt"))), "syncing with the new password");

        // removed after the confirmation: account, subscriber and syncs go
        fire(VIEW.getSetupPane(), "#removeButton");
        // The confirmation window is found by type, since it has no title to match.
        OptionPaneFX confirm = waitForWindow(OptionPaneFX.class, null);
        fx(() -> {
            // The yes button is found by its localized text among all .button nodes.
            for (Node button : confirm.getScene().getRoot().lookupAll(".button")) {
                if (I18N.getString("setup.delete.yes").equals(((Button) button).getText())) {
                    ((Button) button).fire();
                }
            }
            return null;
        });
        waitFor(() -> !fx(confirm::isShowing), "confirmation closed");
        assertTrue(Global.getBackEnd().getAccounts().isEmpty());
        assertTrue(Global.getBackEnd().getAccountsFromPreferences().isEmpty());
        // The subscriber resource is gone: 404 even with the current password.
        assertEquals(404, http("GET", API + account.getSubscriberId(), "new-pw"));
        // With no account, the account radio button is gone and Add account is shown.
        assertTrue(fx(() -> VIEW.getSetupPane().lookup("#accountRadioButton") == null
                && VIEW.getSetupPane().lookup("#addAccountButton").isVisible()));
        createDocument((Folder) admin.getObjectByPath("/Shared/Projects"), "gone.txt", "g");
        Thread.sleep(3000);
        assertFalse(Files.exists(mirror.resolve("gone.txt")));
    }

    @Test
    public void restartBringsAccountAndSyncsBack() throws Exception {
        Path local = syncProjects();
        Path mirror = local.resolve("Shared/Projects");

        // a restart: the back end shuts down and a new one starts over the same configuration folder,
        // as AlfrescoSyncClient.start does; the setup panel reloads its accounts
        Global.getBackEnd().shutdown();
        // A new back end is wrapped and installed in Global before startup, as a fresh start would
        // do.
        Global.backEnd = BackEndWrapper.wrapNewImplV3();
        assertTrue(Global.getBackEnd().validateAllUserPrefs());
        Global.getBackEnd().startup();
        // the setup panel as start loads it over the stored account, twenty times, as the order of its
        // queued steps varies from start to start: its buttons are enabled once its favourites are listed
        for (int start = 0; start < 20; start++) {
            // Each pass loads a fresh setup panel from its FXML and returns the loader's
            // namespace, whose entries are found by fx:id.
            Map<String, Object> setup = fx(() -> {
                FXMLLoader loader = new FXMLLoader(AlfrescoSyncClient.class.getResource("view/fxml/Setup-with-changes.fxml"));
                loader.setResources(I18N.getDefaultBundle());
                loader.load();
                return loader.getNamespace();
            });
            // Six favourite rows, with Browse, Refresh and Save all enabled, mean the panel
            // finished loading.
            waitFor(() -> fx(() -> ((Pane) setup.get("favFolderBox")).getChildren().size() == 6
                    && Stream.of("browseButton", "refreshButton", "saveButton").noneMatch(id -> ((Node) setup.get(id)).isDisabled())),
                    "setup panel listing the favourites, its buttons enabled");
        }
        fx(() -> {
            VIEW.getSetupController().refreshAccounts();
            return null;
        });

        List<Account> accounts = Global.getBackEnd().getAccounts();
        assertEquals(1, accounts.size());
        // The restored account keeps the automatic proxy that addAccount chose and the local
        // folder ticked before.
        assertEquals(Proxy.ProxyType.AUTO, accounts.get(0).getProxyType());
        assertEquals(local.toString(), accounts.get(0).getLocalFolderText());
        waitFor(() -> fx(() -> VIEW.getSetupPane().lookup("#accountRadioButton") != null && row("Shared | Projects") != null
                && row("Shared | Projects").isSelected()), "account and its ticked folder listed");
        createDocument((Folder) admin.getObjectByPath("/Shared/Projects"), "later.txt", "l");
        waitFor(() -> "l".equals(read(mirror.resolve("later.txt"))), "server change after the restart");
        Files.write(mirror.resolve("local.txt"), "x".getBytes(StandardCharsets.UTF_8));
        waitFor(() -> "x".equals(serverContent(admin, "/Shared/Projects/local.txt")), "local change after the restart");
    }

    // ---- the user's steps

    private void openAccountPanel() throws Exception {
        // Add account is fired only from the setup panel, so it is skipped when the account panel
        // is already showing.
        if (!fx(() -> VIEW.getAccountsPane().isVisible())) {
            fire(VIEW.getSetupPane(), "#addAccountButton");
            waitFor(() -> fx(() -> VIEW.getAccountsPane().isVisible()), "account panel");
        }
    }

    /** Fills the account panel and fires Login; proxy is the id of a proxy radio button. */
    private void login(String user, String password, String proxy) throws Exception {
        Parent pane = VIEW.getAccountsPane();
        fx(() -> {
            ((TextInputControl) pane.lookup("#server")).setText(server.getBaseUrl());
            ((TextInputControl) pane.lookup("#email")).setText(user);
            ((TextInputControl) pane.lookup("#password")).setText(password);
            ((RadioButton) pane.lookup(proxy)).setSelected(true);
            // The manual proxy address and port point at the server itself.
            if ("#manualProxyRadioButton".equals(proxy)) {
                // the stand-in also answers requests in proxy form, so it serves as the proxy
                ((TextInputControl) pane.lookup("#proxyAddress")).setText("127.0.0.1");
                ((TextInputControl) pane.lookup("#proxyPort")).setText(String.valueOf(server.getPort()));
            }
            ((Button) pane.lookup("#loginButton")).fire();
            return null;
        });
    }

    /** Adds alice's account (automatic proxy) and waits for the setup panel to list her folders. */
    private void addAccount() throws Exception {
        openAccountPanel();
        login("alice", "alice-pw", "#autoProxyRadioButton");
        // Six folder rows mean the user's favourites, Shared and home have loaded.
        waitFor(() -> fx(() -> VIEW.getSetupPane().isVisible()) && folders().size() == 6, "setup panel with folders");
    }

    /** Adds alice's account, ticks Shared | Projects into a new local folder and saves; returns that folder once synced. */
    private Path syncProjects() throws Exception {
        addAccount();
        Path local = tmp.newFolder("local").toPath();
        tick(local, "Shared | Projects");
        fire(VIEW.getSetupPane(), "#saveButton");
        // The Shared/Projects directory appearing under the local folder marks the first sync.
        waitFor(() -> Files.isDirectory(local.resolve("Shared/Projects")), "synced");
        return local;
    }

    /** A folder of BULK small documents, enough to pause or cancel a sync while it runs. */
    private void createBulk(Folder parent, String name) {
        Folder folder = createFolder(parent, name);
        for (int i = 0; i < BULK; i++) {
            createDocument(folder, "f" + i + ".txt", "content " + i);
        }
    }

    /** Fires Refresh and waits until the folder rows are loaded anew. */
    private static void refresh(int rows) throws Exception {
        // The rows before Refresh are kept, so rows still on screen from before can't satisfy the
        // wait.
        List<Node> before = fx(() -> new ArrayList<>(((Pane) VIEW.getSetupPane().lookup("#favFolderBox")).getChildren()));
        fire(VIEW.getSetupPane(), "#refreshButton");
        waitFor(() -> fx(() -> {
            List<Node> now = ((Pane) VIEW.getSetupPane().lookup("#favFolderBox")).getChildren();
            // Each row must be a new node with a folder text, and there must be exactly the given
            // number of rows.
            return now.size() == rows && now.stream().allMatch(row -> row.lookup("#folderText") != null && !before.contains(row));
        }), "folders loaded anew");
    }

    /**
     * Fires Browse and types the folder into the native folder chooser that opens (the FX thread
     * waits in it): the chooser is the window that was not there before; xdotool gives it focus, as
     * no window manager does. A chooser left open is closed with Escape.
     */
    private static void chooseInFolderChooser(Button browse, Path folder) throws Exception {
        // The visible windows before Browse, so that the chooser is the one new window.
        List<String> before = xdotool("search", "--onlyvisible", "--classname", ".");
        // runLater instead of fx, because the modal chooser holds the FX thread and fx would wait
        // on it.
        Platform.runLater(browse::fire);
        List<String> chooser = new ArrayList<>();
        waitFor(() -> {
            chooser.addAll(xdotool("search", "--onlyvisible", "--classname", "."));
            // Removing the earlier windows leaves only new ones; polling stops once one is found.
            chooser.removeAll(before);
            return !chooser.isEmpty();
        }, "folder chooser");
        String window = chooser.get(0);
        try {
            // Focuses the chooser, sends ctrl+l, waits half a second, then types the path with a
            // trailing slash at 20 ms per key.
            xdotool("windowfocus", "--sync", window, "key", "ctrl+l", "sleep", "0.5", "type", "--delay", "20", folder + "/");
            xdotool("sleep", "0.5", "key", "Return");
            // The chooser's window leaving the visible list means the folder was accepted.
            waitFor(() -> !xdotool("search", "--onlyvisible", "--classname", ".").contains(window), "folder chosen");
        } finally {
            // If the chooser is still open, Escape closes it, so the FX thread isn't left held by
            // it.
            if (xdotool("search", "--onlyvisible", "--classname", ".").contains(window)) {
                xdotool("windowfocus", "--sync", window, "key", "Escape");
            }
        }
    }

    private static List<String> xdotool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "xdotool");
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is split on whitespace into window ids; it is read in full before waitFor, so
        // a full pipe can't stall the process.
        List<String> out = Arrays.asList(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\s+"));
        p.waitFor();
        // A mutable copy, because the list from Arrays.asList can't grow or shrink.
        return new ArrayList<>(out);
    }

    private void setPasswordAndFire(String password) throws Exception {
        fx(() -> {
            ((TextInputControl) VIEW.getAccountsPane().lookup("#password")).setText(password);
            ((Button) VIEW.getAccountsPane().lookup("#loginButton")).fire();
            return null;
        });
    }

    /** Ticks the folder rows and puts the local folder in, as the folder chooser behind Browse does. */
    private static void tick(Path local, String... folders) throws Exception {
        fx(() -> {
            for (String folder : folders) {
                // Every named row must already be listed, as row returns null otherwise.
                row(folder).setSelected(true);
            }
            ((Label) VIEW.getSetupPane().lookup("#localFolderPathTextField")).setText(local.toString());
            return null;
        });
    }

    private static void fire(Parent pane, String id) throws Exception {
        fx(() -> {
            ((Button) pane.lookup(id)).fire();
            return null;
        });
    }

    // ---- what the user sees

    /** The texts of the folder rows in the setup panel. */
    private static List<String> folders() throws Exception {
        return fx(() -> {
            List<String> names = new ArrayList<>();
            for (Node row : ((Pane) VIEW.getSetupPane().lookup("#favFolderBox")).getChildren()) {
                Node text = row.lookup("#folderText");
                // Rows without a Text under folderText are skipped.
                if (text instanceof Text) {
                    names.add(((Text) text).getText());
                }
            }
            return names;
        });
    }

    /** The check box of the folder row with this text, or null; on the FX thread. */
    private static CheckBox row(String folder) {
        // Called from inside fx, as it reads the scene graph.
        for (Node row : ((Pane) VIEW.getSetupPane().lookup("#favFolderBox")).getChildren()) {
            Node text = row.lookup("#folderText");
            if (text instanceof Text && folder.equals(((Text) text).getText())) {
                return (CheckBox) row.lookup("#folderCheckBox");
            }
        }
        return null;
    }

    private static String text(Parent pane, String id) {
        return ((Text) pane.lookup(id)).getText();
    }

    /** Records every text the progress panel and the mini dialog show from now on. */
    private static List<String> watchProgressTexts() throws Exception {
        // Copy-on-write, because the listeners add on the FX thread while the test reads the list
        // from its own thread.
        List<String> seen = new CopyOnWriteArrayList<>();
        fx(() -> {
            for (String id : new String[] {"#syncInProgress", "#statusText"}) {
                ((Text) VIEW.getSyncProgressPane().lookup(id)).textProperty().addListener((o, before, now) -> seen.add(id + "=" + now));
            }
            for (String id : new String[] {"#syncStatusText", "#percentage"}) {
                ((Text) VIEW.getSyncProgressMiniPane().lookup(id)).textProperty()
                        .addListener((o, before, now) -> seen.add("mini" + id + "=" + now));
            }
            return null;
        });
        return seen;
    }

    private static String subscriptionId(Account account, String name) {
        for (Subscription s : account.getAllFolders()) {
            // The match is on the end of the row text, so "Projects" finds "Shared | Projects";
            // the first match wins.
            if (s.toStringUI().endsWith(name)) {
                return s.getSubscriptionId();
            }
        }
        return null;
    }

    private static long count(Path folder) throws IOException {
        // A folder not yet created counts 0, so waits started before the first file don't throw.
        if (!Files.isDirectory(folder)) {
            return 0;
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.count();
        }
    }

    // ---- the server side

    /** Status of a sync-service call by alice. */
    private int http(String method, String path, String password) throws IOException {
        // Sent straight to the server with basic authentication as the test user, outside the
        // client.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(("alice:" + password).getBytes(StandardCharsets.UTF_8)));
        // getResponseCode gives 404 as a code rather than throwing, which the removal checks rely
        // on.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }
}
