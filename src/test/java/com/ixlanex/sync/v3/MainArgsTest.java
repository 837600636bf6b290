package com.ixlanex.sync.v3;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Main with arguments Args refuses: it ends (without reading stdin) after printing why.
 */
public class MainArgsTest {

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
        out = run();
        assertTrue(out, out.startsWith(first));
        out = run("memory", "/tmp", "folder", "m", "s");
        assertTrue(out, out.startsWith("java.lang.IllegalArgumentException: Expected 'file' or 'repos'"));
    }
}
