/*
 * Starts a full "memory" sync between two temporary folders and drives it with real file changes:
 * an edit, renames and moves of files and folders, creations and deletes. Each step is checked by
 * polling both folders until the expected state appears or the deadline passes. Because each step
 * relies on the state the previous step left behind, the steps must run in this order. A second
 * test builds the slave file tree directly and checks that it refuses to create a file over one it
 * has not seen yet.
 */
package com.ixlanex.sync.v3;

import static com.ixlanex.sync.v3.Folders.read;
import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.v3.Folders.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.Args;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.file.FileTreeImpl;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Command line "memory ROOT file m s", started and stopped as Main does: both folders kept in step
 * while it runs. Its slave tree, built as that command builds it, leaves a file it does not know yet.
 */
public class MemorySyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void foldersAreKeptInSyncBothWays() throws Exception {
        // toRealPath resolves symbolic links in the temporary folder's path, so the paths the app
        // reports match the paths checked here.
        Path root = tmp.getRoot().toPath().toRealPath();
        Path m = root.resolve("m");
        Path s = root.resolve("s");
        write(m.resolve("a.txt"), "one");
        write(m.resolve("d/sub/x.txt"), "deep");
        write(s.resolve("b.txt"), "bee");
        // differing sizes on both sides: the slave copy is kept aside, the master's wins
        write(m.resolve("c.txt"), "master");
        write(s.resolve("c.txt"), "slave copy");

        App app = Args.createApp("memory", root.toString(), "file", "m", "s");
        // start returns a list; "[]" means it reported nothing wrong.
        assertEquals("[]", app.start().toString());
        try {
            waitFor(() -> "one".equals(read(s.resolve("a.txt"))) && "deep".equals(read(s.resolve("d/sub/x.txt")))
                    && "bee".equals(read(m.resolve("b.txt"))) && "master".equals(read(s.resolve("c.txt")))
                    && "slave copy".equals(read(s.resolve("c.CONFLICT.txt"))), "first sync");

            write(m.resolve("a.txt"), "two!");
            // A rename on the slave and a folder rename on the master happen together, so the sync
            // must carry changes both ways at once.
            Files.move(s.resolve("b.txt"), s.resolve("b2.txt"));
            // The rename must reach the slave as a move of the whole subtree, leaving no old d
            // folder behind.
            Files.move(m.resolve("d"), m.resolve("d2"));
            Files.createDirectory(s.resolve("e"));
            waitFor(() -> "two!".equals(read(s.resolve("a.txt")))
                    && "bee".equals(read(m.resolve("b2.txt"))) && !Files.exists(m.resolve("b.txt"))
                    && "deep".equals(read(s.resolve("d2/sub/x.txt"))) && !Files.exists(s.resolve("d"))
                    && Files.isDirectory(m.resolve("e")), "change, renames, new folder");

            // The target folder e exists on the master only because the previous step synced it
            // there from the slave.
            Files.move(m.resolve("a.txt"), m.resolve("e/a.txt"));
            Files.delete(s.resolve("b2.txt"));
            waitFor(() -> "two!".equals(read(s.resolve("e/a.txt"))) && !Files.exists(s.resolve("a.txt"))
                    && !Files.exists(m.resolve("b2.txt")), "move, delete");

            // The folder is emptied first, because Files.delete refuses a folder that still has
            // entries.
            Files.delete(s.resolve("e/a.txt"));
            Files.delete(s.resolve("e"));
            waitFor(() -> !Files.exists(m.resolve("e")), "folder delete");
            // the conflict copy stays local to the slave
            assertFalse(Files.exists(m.resolve("c.CONFLICT.txt")));
        } finally {
            app.stop();
        }
    }

    @Test
    public void createOverAFileNotYetKnownKeepsThatFile() throws Exception {
        Path root = tmp.getRoot().toPath().toRealPath();
        write(root.resolve("s/a.txt"), "mine");
        // No sync runs here, so the tree has not recorded the a.txt that is already on disk.
        FileTreeImpl slave = FileTreeImpl.create("s", false, root.toString(), "s", "root", new Events(), null);
        try {
            // The call must throw a RuntimeException, and the catch then checks that the existing
            // content is still "mine" and not "theirs".
            slave.createContentFile("/a.txt", "g1", 0, null, new ByteArrayInputStream("theirs".getBytes()));
            fail("created over an existing file");
        } catch (RuntimeException expected) {
            assertEquals("mine", read(root.resolve("s/a.txt")));
        }
    }
}
