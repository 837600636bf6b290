package com.ixlanex.sync.v3;

import static com.ixlanex.sync.v3.Folders.read;
import static com.ixlanex.sync.v3.Folders.waitFor;
import static com.ixlanex.sync.v3.Folders.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixlanex.sync.manager.UserPreferences;
import com.ixlanex.sync.v3.app.App;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.Args;
import com.ixlanex.sync.v3.db.DBAppStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Command line "database ROOT file m s", then a later "database ROOT": the sync and its tree state
 * live in Derby under the configuration folder, and the second run picks up what changed while
 * nothing ran, concurrent changes included.
 */
public class DatabaseSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storedSyncResumesWithOfflineChanges() throws Exception {
        DBAppStore stored = new DBAppStore();
        String rootBefore = stored.getGlobalRootPath();
        removeSyncs(stored); // left by an earlier run
        try {
            run(stored);
        } finally {
            // the GUI's back end reads the same store
            removeSyncs(stored);
            stored.setGlobalRootPath(rootBefore);
        }
    }

    private static void removeSyncs(DBAppStore stored) {
        for (AppSyncConfig config : stored.getSyncs()) {
            stored.removeSync(config);
        }
    }

    private void run(DBAppStore stored) throws Exception {
        Path root = tmp.getRoot().toPath().toRealPath();
        Path m = root.resolve("m");
        Path s = root.resolve("s");
        for (String name : new String[] {"a", "u", "r", "k", "del"}) {
            write(m.resolve(name + ".txt"), name);
        }

        App app = Args.createApp("database", root.toString(), "file", "m", "s");
        assertEquals("[]", app.start().toString());
        try {
            waitFor(() -> "a".equals(read(s.resolve("a.txt"))) && "del".equals(read(s.resolve("del.txt")))
                    && "k".equals(read(s.resolve("k.txt"))) && "r".equals(read(s.resolve("r.txt")))
                    && "u".equals(read(s.resolve("u.txt"))), "first sync");
        } finally {
            app.stop();
        }
        assertEquals(1, stored.getSyncs().size());
        assertTrue(new File(UserPreferences.getConfigurationFolder(), "syncdb").isDirectory());

        // while nothing runs
        write(m.resolve("a.txt"), "two");
        write(s.resolve("n.md"), "new"); // other extension and size than k.txt: no rename guess
        write(m.resolve("u.txt"), "master u");
        write(s.resolve("u.txt"), "slave u!!");
        Files.delete(m.resolve("r.txt"));
        write(s.resolve("r.txt"), "slave r");
        Files.delete(s.resolve("k.txt"));
        write(m.resolve("k.txt"), "master k");
        Files.delete(m.resolve("del.txt"));

        app = Args.createApp("database", root.toString());
        assertEquals("[]", app.start().toString());
        try {
            waitFor(() -> "two".equals(read(s.resolve("a.txt"))) && "new".equals(read(m.resolve("n.md")))
                    && "master u".equals(read(s.resolve("u.txt"))) && "slave u!!".equals(read(s.resolve("u.CONFLICT.txt")))
                    && !Files.exists(s.resolve("r.txt")) && "slave r".equals(read(s.resolve("r.CONFLICT.txt")))
                    && "master k".equals(read(s.resolve("k.txt"))) && !Files.exists(s.resolve("del.txt")), "offline changes");

            // n.md reached the master in this run: it must not share a guid with a.txt
            Files.move(s.resolve("n.md"), s.resolve("n2.md"));
            waitFor(() -> "new".equals(read(m.resolve("n2.md"))) && !Files.exists(m.resolve("n.md")), "rename after resume");
            assertEquals("two", read(m.resolve("a.txt")));
        } finally {
            app.stop();
        }

        // while nothing runs: a file moved into a new folder, beside another new folder
        Files.createDirectory(m.resolve("docs"));
        Files.move(m.resolve("a.txt"), Files.createDirectory(m.resolve("new")).resolve("a.txt"));
        app = Args.createApp("database", root.toString());
        assertEquals("[]", app.start().toString());
        try {
            waitFor(() -> "two".equals(read(s.resolve("new/a.txt"))) && !Files.exists(s.resolve("a.txt"))
                    && Files.isDirectory(s.resolve("docs")), "move into a new folder");
        } finally {
            app.stop();
        }
    }
}
