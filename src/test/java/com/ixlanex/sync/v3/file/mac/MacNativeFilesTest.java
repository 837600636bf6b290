/*
 * Holds one file open twice in this JVM, once for reading and once for appending. It then checks
 * that MacNativeFiles.getFileInfo reports exactly those two handles, with path, type, process
 * command, user and access mode. getTreeInfo over the folder must key only the held file and skip
 * a written but closed one. After the streams close, no handle is reported.
 */
package com.ixlanex.sync.v3.file.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What MacNativeFiles reads from lsof -F about files this JVM holds open (needs lsof, as the
 * in-use check of the file tree does).
 */
public class MacNativeFilesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportsHandlesHeldOnAFileAndUnderAFolder() throws Exception {
        // toRealPath resolves links in the temporary path, so the strings compare equal to the
        // paths reported for the handles.
        Path dir = tmp.newFolder("tree").toPath().toRealPath();
        Path file = Files.write(dir.resolve("held.txt"), "x".getBytes());
        Path idle = Files.write(dir.resolve("idle.txt"), "y".getBytes());
        // One reading and one appending stream give two entries, one with mode read and one with
        // mode write.
        try (FileInputStream in = new FileInputStream(file.toFile());
                FileOutputStream out = new FileOutputStream(file.toFile(), true)) {
            List<FileInfo> infos = MacNativeFiles.getFileInfo(file.toString());
            assertEquals(infos.toString(), 2, infos.size());
            Set<FileAccessMode> modes = EnumSet.noneOf(FileAccessMode.class);
            for (FileInfo info : infos) {
                assertEquals(file.toString(), info.getPath());
                assertEquals(FileType.regularFile, info.getType());
                // The command and user show that the handles belong to this JVM run by the current
                // user.
                assertEquals("java", info.getProcess().getCommand());
                assertEquals(System.getProperty("user.name"), info.getProcess().getUser());
                modes.add(info.getMode());
            }
            assertEquals(EnumSet.of(FileAccessMode.read, FileAccessMode.write), modes);

            Map<String, List<FileInfo>> tree = MacNativeFiles.getTreeInfo(dir.toString());
            assertEquals(2, tree.get(file.toString()).size());
            // idle.txt was written and closed, so it has no open handle and must not appear as a
            // key.
            assertTrue(tree.toString(), !tree.containsKey(idle.toString()));
        }
        // The try block has closed both streams, so the same query now finds nothing.
        assertTrue(MacNativeFiles.getFileInfo(file.toString()).isEmpty());
    }
}
