/*
 * Runs Main.main in-process and captures what it prints, in order to check how it reacts to bad
 * input. One test checks that each kind of rejected argument list ends with a printed
 * IllegalArgumentException. The other test sends debug logging to memory and checks that a
 * repository password given on the command line never appears in it.
 */
package com.ixlanex.sync.v3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.ixlanex.sync.v3.app.Args;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * Main with arguments Args refuses, or a server it can't reach: it ends (without reading stdin)
 * after printing why.
 */
public class MainArgsTest {

    /**
     * System.out is swapped for a buffer and restored in finally, so a throwing main does not
     * leave later tests printing into the buffer. For this to work, main must return and must not
     * exit the JVM.
     */
    private static String run(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            Main.main(args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void wrongArgumentsEndWithTheReason() {
        String first = "java.lang.IllegalArgumentException: First arg must be 'memory' or 'database'";
        String out = run("files", "/tmp", "file", "m", "s");
        assertTrue(out, out.startsWith(first));
        // An empty argument list must be rejected with the same message as a wrong first argument.
        out = run();
        assertTrue(out, out.startsWith(first));
        out = run("memory", "/tmp", "folder", "m", "s");
        assertTrue(out, out.startsWith("java.lang.IllegalArgumentException: Expected 'file' or 'repos'"));
    }

    @Test
    public void reposPasswordStaysOutOfTheDebugLog() {
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        Logger logger = (Logger) LoggerFactory.getLogger(Args.class);
        // DEBUG is forced so that any debug line that could carry the password is actually
        // produced and captured.
        logger.setLevel(Level.DEBUG);
        logger.addAppender(log);
        try {
            // Port 1 on localhost is expected to refuse the connection, so the run ends early;
            // only the arguments' logging matters here.
            run("memory", "/tmp", "repos", "http://localhost:1/alfresco", "alice", "alice-pw", "f", "p");
        } finally {
            logger.detachAppender(log);
            // Setting the level to null makes this logger inherit its level again, which undoes
            // the DEBUG set above.
            logger.setLevel(null);
        }
        // At least one event must have been logged; otherwise the check for the password below
        // would pass vacuously.
        assertFalse(log.list.isEmpty());
        assertFalse(log.list.toString(), log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("alice-pw")));
    }
}
