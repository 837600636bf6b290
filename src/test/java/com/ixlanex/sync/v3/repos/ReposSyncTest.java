/*
 * Runs the "repos" command-line sync end to end against one StubServer shared by the class. An
 * admin CMIS session, with caching off, changes and reads the server through the ServerFiles
 * helpers. Each sync test builds an App through Args.createApp with the memory store, shortens its
 * poll period and starts it. It then waits with waitFor for the expected local or server state and
 * stops the App in finally. Each test works in its own folder under /Shared, so the tests don't
 * see each other's files. The last test checks that a wrong password or a missing folder already
 * makes createApp throw.
 */
package com.ixlanex.sync.v3.repos;

import static com.ixlanex.sync.v3.Folders.read;
import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.v3.repos.ServerFiles.content;
import static com.ixlanex.sync.v3.repos.ServerFiles.createDocument;
import static com.ixlanex.sync.v3.repos.ServerFiles.createFolder;
import static com.ixlanex.sync.v3.repos.ServerFiles.rename;
import static com.ixlanex.sync.v3.repos.ServerFiles.serverContent;
import static com.ixlanex.sync.v3.repos.ServerFiles.serverObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.SyncHttpResponseCodeException;
import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.Args;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stub.server.StubServer;

/**
 * The command line's repository sync (Args "repos URL USER PASS FOLDER PATH", started as Main does)
 * against the stand-in server; another user changes the server through CMIS.
 */
public class ReposSyncTest {

    /**
     * Static, so one server seeded from seed.json serves all tests of the class.
     */
    private static StubServer server;
    private static Session admin;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"));
        admin = ReposUtils.createSession(new ReposAccount(server.getBaseUrl(), "admin", "admin"), null);
        // With caching off, each getObjectByPath asks the server again, so the polling conditions
        // see changes made since the last read.
        admin.getDefaultContext().setCacheEnabled(false);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void serverChangesReachLocalFolder() throws Exception {
        // The folder, a document and a subfolder exist before the App starts, so the first sync
        // has to bring them down.
        Folder f = createFolder((Folder) admin.getObjectByPath("/Shared"), "s2l");
        Document a = createDocument(f, "a.txt", "one");
        Folder sub = createFolder(f, "sub");
        Path root = temp.getRoot().toPath();
        Path local = root.resolve("s2l");
        App app = start(root, "alice-pw", "/Shared/s2l", "s2l");
        try {
            waitFor(() -> "one".equals(read(local.resolve("a.txt"))) && Files.isDirectory(local.resolve("sub")), "first sync");

            createDocument(sub, "b.txt", "bee");
            // The second argument true overwrites the existing content, which is a server-side
            // edit of a.txt.
            a.setContentStream(content("a.txt", "two"), true);
            waitFor(() -> "two".equals(read(local.resolve("a.txt"))) && "bee".equals(read(local.resolve("sub/b.txt"))), "server edit and new file");

            // The document is renamed, b.txt is moved up from sub into s2l, and sub is renamed.
            // Locally this must give renamed.txt, b.txt at the top and sub2, with a.txt and sub
            // gone.
            rename(a, "renamed.txt");
            ((Document) admin.getObjectByPath("/Shared/s2l/sub/b.txt")).move(sub, f);
            rename(sub, "sub2");
            waitFor(() -> "two".equals(read(local.resolve("renamed.txt"))) && "bee".equals(read(local.resolve("b.txt")))
                    && Files.isDirectory(local.resolve("sub2")) && !Files.exists(local.resolve("a.txt"))
                    && !Files.exists(local.resolve("sub")), "server renames and move");

            // deleteTree below takes sub2 with all versions and continues on failure; b.txt was
            // moved out of it before.
            admin.getObjectByPath("/Shared/s2l/renamed.txt").delete();
            ((Folder) admin.getObjectByPath("/Shared/s2l/sub2")).deleteTree(true, null, true);
            waitFor(() -> !Files.exists(local.resolve("renamed.txt")) && !Files.exists(local.resolve("sub2")), "server deletes");
            // b.txt survives because the earlier move took it out of the deleted folder.
            assertEquals("bee", read(local.resolve("b.txt")));
        } finally {
            app.stop();
        }
    }

    @Test
    public void localChangesReachServerFolder() throws Exception {
        // The server folder starts empty, so the only sign of the first sync is the local folder
        // appearing.
        createFolder((Folder) admin.getObjectByPath("/Shared"), "l2s");
        Path root = temp.getRoot().toPath();
        Path local = root.resolve("l2s");
        App app = start(root, "alice-pw", "/Shared/l2s", "l2s");
        try {
            waitFor(() -> Files.isDirectory(local), "local folder");

            Files.write(local.resolve("x.txt"), "x1".getBytes(StandardCharsets.UTF_8));
            Files.createDirectory(local.resolve("d"));
            waitFor(() -> "x1".equals(serverContent(admin, "/Shared/l2s/x.txt")) && serverObject(admin, "/Shared/l2s/d") != null, "local creates");

            Files.write(local.resolve("x.txt"), "x2".getBytes(StandardCharsets.UTF_8));
            waitFor(() -> "x2".equals(serverContent(admin, "/Shared/l2s/x.txt")), "local edit");

            // A rename, a move into d and a rename of d follow each other, so the server must end
            // with e/y.txt holding "x2" and with no d and no x.txt.
            Files.move(local.resolve("x.txt"), local.resolve("y.txt"));
            Files.move(local.resolve("y.txt"), local.resolve("d/y.txt"));
            Files.move(local.resolve("d"), local.resolve("e"));
            waitFor(() -> "x2".equals(serverContent(admin, "/Shared/l2s/e/y.txt")) && serverObject(admin, "/Shared/l2s/d") == null
                    && serverObject(admin, "/Shared/l2s/x.txt") == null, "local moves and rename");

            // The file goes first because Files.delete fails on a directory that isn't empty.
            Files.delete(local.resolve("e/y.txt"));
            Files.delete(local.resolve("e"));
            waitFor(() -> serverObject(admin, "/Shared/l2s/e") == null, "local delete");
        } finally {
            app.stop();
        }
    }

    @Test
    public void wrongPasswordOrUnknownFolderFailsStart() throws Exception {
        String root = temp.getRoot().toString();
        try {
            // The failure must come from createApp itself, before start.
            Args.createApp("memory", root, "repos", server.getBaseUrl(), "alice", "wrong", "/Shared", "x");
            fail("wrong password accepted");
        } catch (CmisUnauthorizedException expected) {
            // ReposSubAPI opens its CMIS session before any sync call, so the 401 comes from CMIS
        }
        try {
            Args.createApp("memory", root, "repos", server.getBaseUrl(), "alice", "alice-pw", "/Shared/none", "x");
            fail("unknown folder accepted");
        } catch (SyncHttpResponseCodeException expected) {
            // A folder path the server doesn't know surfaces as an HTTP 404 through
            // SyncHttpResponseCodeException.
            assertEquals(404, expected.getCode());
        }
    }

    /** As Main: Args.createApp then App.start; the poll period is shortened on the App before start. */
    private static App start(Path root, String pass, String folder, String path) throws SyncException, IOException {
        // The arguments are the store, the local root, then "repos" with URL, user, password,
        // server folder and local path.
        App app = Args.createApp("memory", root.toString(), "repos", server.getBaseUrl(), "alice", pass, folder, path);
        // 500 ms between polls lets server changes arrive within the waits.
        app.setPollPeriodMillis(500);
        // start must return an empty collection for the test to go on.
        assertEquals("[]", app.start().toString());
        return app;
    }
}
