/*
 * Collects attributes for every folder and file that Files.walkFileTree reaches, keyed by path
 * relative to a root. Each visited entry goes through put, which strips the root prefix, uses '/'
 * as the separator, drops keys that name the root itself, and stores type, existence, size and
 * modification time in the shared AttributesMap. The same visitor and map can be reused across
 * several walks, so results build up. I/O failures are kept in a field rather than thrown, and the
 * caller reads them through getException.
 */
package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.AttributesMap;
import com.ixlanex.sync.v3.ElementType;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileWalkerVisitor implements FileVisitor<Path>
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileWalkerVisitor.class);
    
    /**
     * Character count of the root's string form; every key is cut from an absolute path after this
     * many characters.
     */
    private int rootLength;
    /**
     * Holds only the latest failure; a later one replaces an earlier one.
     */
    private Exception exception;
    private final AttributesMap map;
    
    public FileWalkerVisitor(Path root, AttributesMap map)
        {
        rootLength = root.toString().length();
        this.map = map;
        }
    
    public Exception getException()
        {
        return exception;
        }
    
    public AttributesMap getMap()
        {
        return map;
        }
    
    private void put(Path path, BasicFileAttributes attributes, ElementType type)
        {
        // Declared outside the try so the error log can still show how far key was built.
        String key = null;
        
        try
            {
            // Keeps the leading separator: root /a and file /a/b/c.txt give /b/c.txt. The root
            // itself gives an empty key, which is skipped below.
            key = path.toAbsolutePath().toString().substring(rootLength);
            
            if (!File.separator.equals("/"))
                {
                key = key.replace(File.separatorChar,  '/');
                }
                
            // These keys name the root or a parent rather than an entry under it, so they are
            // never stored.
            if (key.equals("") || key.equals(".") || key.equals("..") || key.equals("/"))
                {
                LOGGER.trace("put '" + key + "' : ignored");
                }
            else
                {
                // Existence is checked again on disk here, so an entry removed during the walk is
                // stored with exists false but with the size and time from the walk.
                Attributes atts = new Attributes(type,
                                                 Files.exists(path),
                                                 attributes.size(),
                                                 attributes.lastModifiedTime().toMillis());
                map.put(key, atts);
                LOGGER.trace("put '" + key + "' : " + atts);
                }
            }
        catch (Exception e )
            {
            // Any failure while building or storing is logged and swallowed, so one bad entry does
            // not stop the walk.
            LOGGER.error("put '" + key + "' caught", e);
            }
        }
    
    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attr) throws IOException
        {
        put(dir, attr, ElementType.folder);
        return FileVisitResult.CONTINUE;
        }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attr) throws IOException
        {
        put(file, attr, ElementType.file);
        return FileVisitResult.CONTINUE;
        }

    @Override
    public FileVisitResult visitFileFailed(Path file, IOException exception) throws IOException
        {
        // Stops the whole walk at the first entry that cannot be read.
        this.exception = exception;
        return FileVisitResult.TERMINATE;
        }

    @Override
    public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException
        {
        // A directory whose listing failed still lets the walk go on; only the error is kept.
        if (exception != null)
            {
            this.exception = exception;
            }
        return FileVisitResult.CONTINUE;
        }
    }
