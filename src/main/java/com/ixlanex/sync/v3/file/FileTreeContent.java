/*
 * Applies sync operations to a directory on disk and keeps the tree data store in step with them.
 * Relative paths are resolved against root by toAbsolutePath, which rejects any path that escapes
 * it, and existing items are located by guid through the store, falling back to the given path.
 * Mutating methods change the disk first and then update the store, reading attributes back from
 * disk where an element remains. Create, update, rename, reparent and move also record the
 * master's modified time on a non-master tree. Before a delete or move, the affected file or tree
 * is checked for open handles that are not read-only, and local files that would otherwise be lost
 * are moved into a timestamped lost+found folder.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.AttributesMap;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.TreeContent;
import com.ixlanex.sync.v3.TreeData;
import com.ixlanex.sync.v3.Utils;
import com.ixlanex.sync.v3.events.Events;
import com.ixlanex.sync.v3.file.mac.FileAccessMode;
import com.ixlanex.sync.v3.file.mac.FileInfo;
import com.ixlanex.sync.v3.file.mac.MacNativeFiles;
import com.ixlanex.sync.v3.syncer.SyncerSyncLogEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTreeContent implements TreeContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileTreeContent.class);

    private static final String DATE_PATTERN = "yyyy-MM-dd-HH-mm-ss";

    /**
     * Global switch shared by every instance; when false, both in-use checks return at once
     * without asking the OS.
     */
    public static boolean CHECK_FILE_IN_USE_ENABLED = true;

    private final TreeData data;
    /**
     * Absolute directory this tree writes into, and the base that toAbsolutePath keeps every
     * resolved path inside.
     */
    private final String root;
    private final String lostAndFound;
    /**
     * Relative location of root under the shared parent; it is repeated inside lost+found
     * destinations and drives the empty-parent cleanup in archiveAllContent.
     */
    private final String subPath;
    private final Events events;

    public FileTreeContent(TreeData data, String root, String lostAndFound, String subPath, Events events) {
        this.data = data;
        this.root = root;
        this.lostAndFound = lostAndFound;
        this.subPath = subPath;
        this.events = events;
        try {
            // The root is created eagerly so later relative operations never fail on a missing
            // base directory; an I/O failure here aborts construction as an unchecked exception.
            Files.createDirectories(Paths.get(root));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the file name of path but places it under the stored path of the parent found by guid,
     * e.g. path "/old/a.txt" with a parent stored at "/docs" gives "/docs/a.txt"; a null or
     * unknown parentGuid leaves path unchanged.
     */
    private String toNewPath(String path, String parentGuid) {
        // if parentGuid is not present in the local store then keep the existing parent
        String newPath = path;
        Element parentElement = parentGuid != null ? data.getByGuid(parentGuid, false) : null;
        if (parentElement != null) {
            newPath = Utils.join(parentElement.getPath(), Utils.toName(path));
        }
        LOGGER.debug("toNewPath path=" + path + " parentGuid=" + parentGuid + " => " + newPath);
        return newPath;
    }

    /**
     * The stored path wins over the caller's, so an item already renamed locally is still found by
     * its guid; with no element for guid the given path is used.
     */
    public String getExistingPath(String path, String guid) {
        Element e = data.getByGuid(guid, false);
        return e == null ? path : e.getPath();
    }

    /**
     * Unlike getExistingPath, this needs the element itself (for its type and path), so a miss on
     * both guid and path is an error rather than a fallback.
     */
    private Element getExistingElement(String path, String guid) {
        Element e = data.getByGuid(guid, false);
        if (e != null) { return e; };    // found by guid
        // try by path
        e = data.getByPath(path, false);
        if (e != null) { return e; };    // found by path
        // all failed
        throw new IllegalArgumentException("guid='" + guid + "' path='" + path + "' not found");
    }

    /**
     * Must run after the item exists on disk, since its attributes are read back from the file
     * system instead of being supplied by the caller.
     */
    private Element postCreate(String path, String guid, long masterModified) throws IOException {
        Attributes attributes = getAttributes(path);
        Element element = data.create(path, null, attributes);
        // only a non-master tree links the new element to the master's guid
        if (!data.isMaster()) {
            data.link(element.getId(), guid, masterModified);
        }
        return element;
    }

    private Attributes getAttributes(String path) throws IOException {
        Path absPath = toAbsolutePath(path);
        // Throws NoSuchFileException if the path is gone, so callers only use this after a
        // successful write or move; use getContentActualAttributes when absence is expected.
        long modified = Files.getLastModifiedTime(absPath).toMillis();
        long size = Files.size(absPath);
        boolean exists = Files.exists(absPath);
        ElementType eType = Files.isDirectory(absPath) ? ElementType.folder :
                            Files.isRegularFile(absPath) ? ElementType.file : ElementType.unknown;
        return new Attributes(eType, exists, size, modified);
    }

    /**
     * Store paths always use '/', so on Windows "/a/b" becomes "\a\b", while on '/'-separator
     * systems the path is returned as is.
     */
    private String toNativeSeparators(String path) {
        // convert to native separators
        if (!File.separator.equals("/")) {
            try {
                path = path.replace('/', File.separatorChar);
            } catch (Exception e) {
                LOGGER.error("toAbsolutePath " + path, e);
                throw new RuntimeException(e);
            }
        }
        return path;
    }

    private Path toAbsolutePath(String path) {
        // convert to native separators
        Path absPath = Paths.get(root, toNativeSeparators(path));
        Path base = Paths.get(root).toAbsolutePath().normalize();
        // Comparison is on normalized absolute forms, so "/../x" resolves to root's sibling "x"
        // and is rejected, while "/a/../b" stays under root and is accepted.
        if (!absPath.toAbsolutePath().normalize().startsWith(base)) {
            throw new IllegalArgumentException("path '" + path + "' is outside of root '" + root + "'");
        }
        return absPath;
    }

    private void moveOutOfSyncChildrenToLostAndFound(String relPath, String absPath) {
        // The trailing slash keeps a sibling such as "/ab" from matching when relPath is "/a";
        // relPath itself is not matched, only its descendants.
        String prefix = relPath + "/";

        // remove out-of-sync children changes from the journal and out-of-sync elements from the data store,
        // moving the non-removed ones to the lost&found subtree
        for (Change change : data.getChanges()) {
            String changePath = change.getToPath();
            if (changePath.startsWith(prefix)) {
                // A pending remove under the folder needs nothing saved, so only its journal entry
                // is dropped.
                if (change.isRemove()) {
                    data.removeChange(change);
                } else {
                    // Any other pending change marks a local file not yet synced; it is moved out
                    // before its journal entry and store element are removed, so the later
                    // directory delete cannot destroy it.
                    moveToLostAndFound(changePath);
                    data.removeChange(change);
                    data.remove(changePath);
                }
            }
        }

        // scan absPath children for out-of-sync conflict files
        Path path = Paths.get(absPath);
        AttributesMap map = new AttributesMap();
        // The visitor fills map with entries for everything under absPath; its keys are joined
        // onto relPath below, so they are treated as paths relative to the folder.
        FileWalkerVisitor visitor = new FileWalkerVisitor(path, map);
        try {
            Files.walkFileTree(path, visitor);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // move out-of-sync conflict files to the lost&found subtree
        for (String filePath : map.keySet()) {
            String conflictPath = Paths.get(relPath, filePath).toString();
            // Conflict copies are untracked by the store (see conflictContent), so they are found
            // by name on disk rather than through the journal.
            if (filePath.indexOf(".CONFLICT")>-1) {
                moveToLostAndFound(conflictPath);
            }
        }

    }

    private void moveToLostAndFound(String relative) {
        LOGGER.debug("moveToLostAndFound " + relative);
        Path absFrom = toAbsolutePath(relative);
        // Each call stamps its own second-resolution folder, e.g. "2024-05-01-13-45-09", so one
        // folder delete can spread over two stamps if it crosses a second boundary.
        String date = new SimpleDateFormat(DATE_PATTERN).format(new Date());
        // Destination is lostAndFound/<stamp>/<subPath>/<relative>, keeping trees that share one
        // lost+found apart and preserving the item's relative location.
        Path absTo = Paths.get(lostAndFound, date, subPath, toNativeSeparators(relative));
        try {
            Path parent = absTo.getParent();
            Files.createDirectories(parent);
            // ATOMIC_MOVE fails with an IOException instead of copying when source and destination
            // cannot be moved in one step, such as across file stores.
            Files.move(absFrom, absTo, StandardCopyOption.ATOMIC_MOVE);
            LOGGER.debug("moveToLostAndFound move " + absFrom + " -> " + absTo);
            events.emit(new SyncerSyncLogEvent(data.getSource(), "move", absFrom.toString(), absTo.toString()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Files are checked on their own path; any other type is checked as a whole tree, so an open
     * file deep in a folder blocks the folder's move or delete.
     */
    private void checkFileNotInUse(Path absPath, ElementType type) {
        if (type.isFile()) {
            checkFilePathNotInUse(absPath);
        } else {
            checkFileTreeNotInUse(absPath);
        }
    }

    private void checkFilePathNotInUse(Path absPath) {
        if (!CHECK_FILE_IN_USE_ENABLED) {
            return;
        }
        // The in-use check is only done on macOS; on other systems the operation goes ahead
        // without it.
        if (!SystemUtils.IS_OS_MAC) {
            return;
        }
        try {
            List<FileInfo> list = MacNativeFiles.getFileInfo(absPath.toString());
            checkFileInfoList(list);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void checkFileTreeNotInUse(Path absPath) {
        if (!CHECK_FILE_IN_USE_ENABLED) {
            return;
        }
        if (!SystemUtils.IS_OS_MAC) {
            return;
        }
        try {
            Map<String, List<FileInfo>> map = MacNativeFiles.getTreeInfo(absPath.toString());
            for (List<FileInfo> list : map.values()) {
                checkFileInfoList(list);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void checkFileInfoList(List<FileInfo> list) {
        for (FileInfo info : list) {
            // Any handle whose mode is not read-only, held by any process, aborts the calling
            // operation before the disk is touched.
            if (info.getMode() != FileAccessMode.read) {
                LOGGER.debug("checkFileInfoList failed " + info);
                throw new FileInUseException(info + " / " + info.getProcess());
            }
        }
    }

    @Override
    public Element createContentFolder(String path, String guid, long masterModified, String parentGuid) {
        // The folder is created under the parent named by parentGuid when the store knows it, so
        // the returned element may have a different path than the one passed in.
        path = toNewPath(path, parentGuid);
        Path absPath = toAbsolutePath(path);
        try {
            Files.createDirectories(absPath);
            Element element = postCreate(path, guid, masterModified);
            LOGGER.debug("createContentFolder path='" + path + "' guid='" + guid + "' parentGuid='" + parentGuid + "' => " + element);
            return element;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element createContentFile(String path, String guid, long masterModified, String parentGuid, InputStream input) {
        path = toNewPath(path, parentGuid);
        Path absPath = toAbsolutePath(path);
        try {
            LOGGER.debug("createContentFile path='" + path + "' guid='" + guid + "' begin");
            // Without REPLACE_EXISTING this throws FileAlreadyExistsException when the target
            // exists, so create never overwrites a file.
            Files.copy(input, absPath);
            Element element = postCreate(path, guid, masterModified);
            LOGGER.debug("createContentFile path='" + path + "' guid='" + guid + "' ok => " + element);
            return element;
        } catch (IOException e) {
            LOGGER.debug("createContentFile path='" + path + "' guid='" + guid + "' error => " + e);
            try {
                // A pre-existing file is left alone because it was not written by this call; for
                // other failures the partly written file is removed so no half copy stays.
                if (!(e instanceof FileAlreadyExistsException)) {
                    Files.deleteIfExists(absPath);
                }
            } catch (Exception ignore) {
            }
            throw new RuntimeException(e);
        } finally {
            // The stream is closed on every path, so ownership of input passes to this method.
            IOUtils.closeQuietly(input);
        }
    }

    @Override
    public Element updateContentFile(String path, String guid, long masterModified, InputStream input) {
        path = getExistingPath(path, guid);
        Path absPath = toAbsolutePath(path);
        // Checked before the copy so that a file open for writing elsewhere is not overwritten.
        checkFilePathNotInUse(absPath);
        try {
            LOGGER.debug("updateContentFile path='" + path + "' guid='" + guid + "' begin");
            // REPLACE_EXISTING overwrites in place; unlike create, nothing is deleted on failure.
            Files.copy(input, absPath, StandardCopyOption.REPLACE_EXISTING);
            Attributes attributes = getAttributes(path);
            Element element = data.update(path, attributes);
            // only a non-master tree records the master's modified time
            if (!data.isMaster()) {
                data.setMasterModified(element.getId(), masterModified);
            }
            LOGGER.debug("updateContentFile path='" + path + "' guid='" + guid + "' ok => " + element);
            return element;
        } catch (IOException e) {
            LOGGER.debug("updateContentFile path='" + path + "' guid='" + guid + "' error => " + e);
            try {
                // After a failed copy the file may be partly written, so the store is still
                // brought in line with what is now on disk before the original error is rethrown;
                // if even that read fails it is only logged.
                Attributes attributes = getAttributes(path);
                Element element = data.update(path, attributes);
                if (!data.isMaster()) {
                    data.setMasterModified(element.getId(), masterModified);
                }
                LOGGER.debug("updateContentFile path='" + path + "' guid='" + guid + "' error => " + element);
            } catch (IOException e2) {
                LOGGER.debug("updateContentFile path='" + path + "' guid='" + guid + "' error *2* => " + e2);
            }
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    @Override
    public InputStream readContentFile(String path, String guid) {
        try {
            LOGGER.debug("readContentFile path='" + path + "' guid='" + guid + "' begin");
            path = getExistingPath(path, guid);
            Path absPath = toAbsolutePath(path);
            // Ownership of the returned stream passes to the caller, who must close it; a missing
            // file surfaces as a wrapped FileNotFoundException.
            InputStream input = new FileInputStream(absPath.toFile());
            LOGGER.debug("readContentFile path='" + path + "' guid='" + guid + "' ok");
            return input;
        } catch (IOException e) {
            LOGGER.debug("readContentFile path='" + path + "' guid='" + guid + "' error => " + e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public Attributes getContentActualAttributes(String path, String guid) {
        LOGGER.debug("getContentActualAttributes path='" + path + "' guid='" + guid + "' begin");
        path = getExistingPath(path, guid);
        Path absPath = toAbsolutePath(path);
        // java.io.File is used so that a missing item yields exists=false, type unknown and -1 for
        // size and modified instead of an exception.
        File file = new File(absPath.toString());
        boolean exists = file.exists();
        ElementType type = exists ? (file.isDirectory() ? ElementType.folder : ElementType.file) : ElementType.unknown;
        long modified = exists ? file.lastModified() : -1;
        long size = exists ? file.length() : -1;
        Attributes attributes = new Attributes(type, exists, size, modified);
        LOGGER.debug("getContentActualAttributes path='" + path + "' guid='" + guid + "' ok " + attributes);
        return attributes;
    }

    @Override
    public long getContentActualModified(String path, String guid) {
        try {
            LOGGER.debug("getContentActualModified path='" + path + "' guid='" + guid + "' begin");
            path = getExistingPath(path, guid);
            Path absPath = toAbsolutePath(path);
            long modified = Files.getLastModifiedTime(absPath).toMillis();
            LOGGER.debug("getContentActualModified path='" + path + "' guid='" + guid + "' ok " + modified);
            return modified;
        } catch (IOException e) {
            LOGGER.debug("getContentActualModified path='" + path + "' guid='" + guid + "' error => " + e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getContentActualPath(String path, String guid) {
        return getExistingPath(path, guid);
    }

    @Override
    public String getContentPath(String path, String guid) {
        // No guid lookup happens here; the given path is resolved directly under root.
        return toAbsolutePath(path).toString();
    }

    @Override
    public Element removeContent(String path, String guid) {
        try {
            Element targetElement = getExistingElement(path, guid);
            path = targetElement.getPath();
            Path absPath = toAbsolutePath(path);
            // The type comes from the stored attributes, not from disk, so it picks both the
            // in-use check and the delete branch below.
            ElementType eType = targetElement.getAttributes().getType();
            // ensure no open file in the to-be-removed tree
            checkFileNotInUse(absPath, eType);
            switch (eType) {
                case folder: {
                    // move out-of-sync children to the lost&found sub-tree so that the user's local files
                    // are not deleted together with the folder
                    moveOutOfSyncChildrenToLostAndFound(path, absPath.toString());
                    FileUtils.deleteDirectory(absPath.toFile());
                    break;
                }
                case file: {
                    Files.delete(absPath);
                    break;
                }
                // Elements of unknown type are refused before anything on disk or in the store
                // changes.
                default: throw new IllegalStateException("unhandled eType: " + eType);
            }
            // The store entry is removed only after the disk delete succeeded, so a failed delete
            // leaves the element tracked.
            Element element = data.remove(path);
            LOGGER.debug("removeContent path='" + path + "' guid='" + guid + "' => " + element);
            return element;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element renameContent(String path, String guid, long masterModified, String toName) {
        Element targetElement = getExistingElement(path, guid);
        ElementType type = targetElement.getAttributes().getType();
        String from = targetElement.getPath();
        // The new path keeps the parent and swaps the name, e.g. "/docs/a.txt" with toName "b.txt"
        // gives "/docs/b.txt".
        String to = Utils.join(Utils.toParent(from), toName);
        // The leading slash keeps the result in the same rooted form as other store paths, in case
        // the join yields a relative string.
        if (!to.startsWith("/")) {
            to = "/" + to;
        }
        Path absFrom = toAbsolutePath(from);
        Path absTo = toAbsolutePath(to);
        checkFileNotInUse(absFrom, type);
        try {
            Files.move(absFrom, absTo, StandardCopyOption.ATOMIC_MOVE);
            // Attributes are read from the new location only after the move, and the store move
            // uses the resolved from path rather than the caller's path.
            Attributes attributes = getAttributes(to);
            Element element = data.move(from, to, attributes);
            // only a non-master tree records the master's modified time
            if (!data.isMaster()) {
                data.setMasterModified(element.getId(), masterModified);
            }
            LOGGER.debug("renameContent path='" + path + "' guid='" + guid + "' => " + element);
            return element;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element reparentContent(String path, String guid, long masterModified, String toParentGuid) {
        Element targetElement = getExistingElement(path, guid);
        ElementType type = targetElement.getAttributes().getType();
        String from = targetElement.getPath();
        Element toParent = data.getByGuid(toParentGuid);
        // The item keeps its name and moves under the stored path of the new parent, e.g.
        // "/a/x.txt" to parent "/b" gives "/b/x.txt".
        String to = Utils.join(toParent.getPath(), Utils.toName(from));
        if (!to.startsWith("/")) {
            to = "/" + to;
        }
        Path absFrom = toAbsolutePath(from);
        Path absTo = toAbsolutePath(to);
        checkFileNotInUse(absFrom, type);
        try {
            Files.move(absFrom, absTo, StandardCopyOption.ATOMIC_MOVE);
            Attributes attributes = getAttributes(to);
            Element element = data.move(from, to, attributes);
            // only a non-master tree records the master's modified time
            if (!data.isMaster()) {
                data.setMasterModified(element.getId(), masterModified);
            }
            LOGGER.debug("reparentContent path='" + path + "' guid='" + guid + "' => " + element);
            return element;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element moveContent(String path, String guid, long masterModified, String toPath) {
        Element targetElement = getExistingElement(path, guid);
        ElementType type = targetElement.getAttributes().getType();
        String fromPath = targetElement.getPath();
        Path absFrom = toAbsolutePath(fromPath);
        // Unlike rename and reparent, toPath is used exactly as given, with no slash
        // normalization.
        Path absTo = toAbsolutePath(toPath);
        checkFileNotInUse(absFrom, type);
        try {
            Files.move(absFrom, absTo, StandardCopyOption.ATOMIC_MOVE);
            Attributes attributes = getAttributes(toPath);
            Element element = data.move(fromPath, toPath, attributes);
            // only a non-master tree records the master's modified time
            if (!data.isMaster()) {
                data.setMasterModified(element.getId(), masterModified);
            }
            LOGGER.debug("moveContent path='" + path + "' guid='" + guid + "' => " + element);
            return element;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Element conflictContent(String path, String guid) {
        Element targetElement = getExistingElement(path, guid);
        ElementType type = targetElement.getAttributes().getType();
        String from = targetElement.getPath();
        Path absFrom = toAbsolutePath(from);
        checkFileNotInUse(absFrom, type);
        String extension = Utils.toExtension(Utils.toName(from));
        boolean hasExtension = extension.length() > 0;
        // With from "/docs/report.txt" and extension "txt", prefix is "/docs/report" and suffix
        // ".txt"; with no extension the whole path is the prefix and the suffix is empty.
        String prefix = hasExtension ? from.substring(0, from.length() - extension.length() - 1) : from;
        String suffix = hasExtension ? "." + extension : "";
        int i = 0;
        while (true) {
            // Candidates run "/docs/report.CONFLICT.txt", then "/docs/report.CONFLICT_2.txt", "_3"
            // and so on; no "_1" name is tried.
            String to = ++i == 1 ? prefix + ".CONFLICT" + suffix : prefix + ".CONFLICT_" + i + suffix;
            Path absTo = toAbsolutePath(to);
            try {
                // A taken name is skipped rather than overwritten, so earlier conflict copies
                // survive.
                if (Files.exists(absTo)) {
                    continue; // conflicting file exists, try next one
                }
                Files.move(absFrom, absTo, StandardCopyOption.ATOMIC_MOVE);
                Attributes attributes = getAttributes(to);
                Element element = data.move(from, to, attributes);
                data.remove(to); // the conflict copy is no longer tracked in the data store
                LOGGER.debug("conflictContent path='" + path + "' guid='" + guid + "' => " + element);
                return element;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void archiveAllContent() {
        LOGGER.debug("archiveAllContent");
        // "/" resolves to root itself, so the whole tree is moved into lost+found, leaving root
        // absent.
        moveToLostAndFound("/");
        Path path = Paths.get(root).getParent();
        // The loop walks up from root's parent once per extra subPath segment, e.g. subPath "a/b"
        // (with a '/' separator) checks only rootPath/a, so it never climbs above rootPath.
        String[] parts = subPath.split(Pattern.quote(File.separator));
        for (int i = 1; i < parts.length; i++) {
            File f = path.toFile();
            LOGGER.debug("archiveAllContent check whether to remove path=" + path);
            if (!f.isDirectory()) {
                // should not happen
                throw new IllegalStateException();
            }
            // Cleanup stops at the first parent that still holds anything, so directories shared
            // with other trees are kept.
            if (f.list().length > 0) {
                break; // found first non-empty parent, exit the loop
            } else {
                f.delete();
                LOGGER.debug("deleted directory " + f);
                path = path.getParent(); // go to upper parent
            }
        }
    }
}
