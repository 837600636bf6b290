/*
 * Checks the DB layer through DBAppStore, with a sync built by config in each test. The first test
 * reads the table dump that DB.dump writes to DB's logger, capturing it with a logback
 * ListAppender. The second builds a small element tree with changes and then removes the whole
 * sync. It compares row counts of four tables before and after, so rows left by other tests don't
 * matter. Each test removes the sync it added, which brings the shared database back to its
 * earlier counts.
 */
package com.ixlanex.sync.v3.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.TreeDataStore;
import com.ixlanex.sync.v3.app.AppSyncConfig;
import com.ixlanex.sync.v3.app.AppTreeConfig;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * The Derby store: DBDump's dump of the stored tables, and removing a stored sync.
 */
public class DBTest {

    /**
     * The third argument of both tree configs is the guid "g0" that the dump shows. For example,
     * config("dump") gives a master named "dump-m" and a slave named "dump-s", which the dump
     * prints as name=file:dump-m, path=dump-m.
     */
    private static AppSyncConfig config(String name) {
        return new AppSyncConfig(new AppTreeConfig(true, name + "-m", "g0"), new AppTreeConfig(false, name + "-s", "g0"));
    }

    /** What DBDump prints: DB.dump's debug message (DBDump itself ends the JVM). */
    private static String dump() {
        // The cast to the logback Logger is needed because the SLF4J interface can neither attach
        // appenders nor set levels.
        Logger logger = (Logger) LoggerFactory.getLogger(DB.class);
        // The previous level, possibly null for an inherited one, is kept so that the finally
        // block can put back the logger as it was for other tests.
        Level level = logger.getLevel();
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        // DEBUG is needed because dump reports through a debug message; at a higher level the
        // appender would catch nothing.
        logger.setLevel(Level.DEBUG);
        try {
            DB.dump();
        } finally {
            logger.setLevel(level);
            logger.detachAppender(appender);
        }
        // Only the first message starting with "dump\n" counts; with none, the empty string makes
        // the assertions fail with a message rather than throw.
        return appender.list.stream().map(ILoggingEvent::getFormattedMessage).filter(m -> m.startsWith("dump\n")).findFirst().orElse("");
    }

    @Test
    public void dumpPrintsTheStoredTables() {
        DBAppStore store = new DBAppStore();
        AppSyncConfig config = config("dump");
        // The sync is added before the try so that the finally block only ever removes a sync that
        // exists.
        store.addSync(config);
        try {
            store.createTreeStore(config.getMaster()); // stores the root folder element
            String dump = dump();
            // (?s) lets .* cross line breaks, and the pattern demands the table headers in this
            // order: DBApp, DBAccount, DBSync, DBTree, DBElement, DBChange, DBError, DBLog.
            assertTrue(dump, dump.matches("(?s)dump\nDBApp\n.*\nDBAccount\n.*DBSync\n.*\nDBTree\n.*\nDBElement\n.*\nDBChange\n.*DBError\n.*DBLog.*"));
            assertTrue(dump, dump.contains("master=true, name=file:dump-m, path=dump-m"));
            assertTrue(dump, dump.contains("master=false, name=file:dump-s, path=dump-s"));
            assertTrue(dump, dump.contains("guid=g0, id="));
        } finally {
            store.removeSync(config);
        }
        // Once the sync is removed, its master path has left the stored tables.
        assertFalse(dump().contains("dump-m"));
    }

    @Test
    public void removingAStoredSyncTakesItsTreesElementsAndChanges() {
        // The counts are taken before anything is added, as the baseline for the final comparison.
        List<Long> before = counts();
        DBAppStore store = new DBAppStore();
        AppSyncConfig config = config("remove");
        store.addSync(config);
        TreeDataStore tree = store.createTreeStore(config.getMaster());
        Element root = tree.getElementByPath("/");
        // The tree becomes / holding d and g.txt, with d/e/f.txt below d; each element names its
        // parent by id.
        Element d = tree.addElement(null, root.getId(), "/d", new Attributes(ElementType.folder, true, 0, 1), false);
        Element e = tree.addElement(null, d.getId(), "/d/e", new Attributes(ElementType.folder, true, 0, 1), false);
        Element f = tree.addElement(null, e.getId(), "/d/e/f.txt", new Attributes(ElementType.file, true, 3, 1), false);
        Element g = tree.addElement(null, root.getId(), "/g.txt", new Attributes(ElementType.file, true, 3, 1), false);
        // Two changes hang under d (on f and e) and one on g under the root, so removing d should
        // leave exactly one.
        tree.addChange(f, ChangeType.create, null, null, ChangeSource.user, e.getGuid());
        tree.addChange(e, ChangeType.create, null, null, ChangeSource.user, d.getGuid());
        tree.addChange(g, ChangeType.update, null, null, ChangeSource.user, root.getGuid());

        // a folder goes with everything below it and their changes; the rest stays
        tree.removeElement(d);
        // The TreeSet sorts the paths, so the string doesn't depend on the order in which the
        // store returns them.
        assertEquals("[/, /g.txt]", new TreeSet<>(tree.getPaths()).toString());
        assertEquals(1, tree.getChanges().size());

        store.removeSync(config);
        // Equal counts of syncs, trees, elements and changes show that removeSync also took the
        // root, g.txt and the remaining change.
        assertEquals(before, counts());
        assertFalse(store.getSyncs().contains(config));
    }

    private static List<Long> counts() {
        // All four counts come from one transaction in the order DBSync, DBTree, DBElement,
        // DBChange; the cast selects the DBCallable form of transaction.
        return DB.transaction("counts", (DBCallable<List<Long>>) em -> Arrays.asList(
                (Long) em.createQuery("SELECT COUNT(x) FROM DBSync x").getSingleResult(),
                (Long) em.createQuery("SELECT COUNT(x) FROM DBTree x").getSingleResult(),
                (Long) em.createQuery("SELECT COUNT(x) FROM DBElement x").getSingleResult(),
                (Long) em.createQuery("SELECT COUNT(x) FROM DBChange x").getSingleResult()));
    }
}
