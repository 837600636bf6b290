package com.ixlanex.sync.v3.file;

import com.ixlanex.sync.v3.AttributesMap;
import com.ixlanex.sync.v3.PathSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a map of file attributes for direct and indirect files and folders of the given paths.
 * 
 */
public class FileWalker
    {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileWalker.class);
    
    
    /**
     * @param root          Root path
     * @param paths         Paths to traverse, must be relative to root
     * @param map           Map to populate
     */
    public AttributesMap walk(String name, String root, PathSet paths, AttributesMap map)
        {
        LOGGER.trace("walk " + name + " " + paths.size() + " paths");
        
        for (String path: paths)
            {
            // These names would denote the root itself, so they get no placeholder entry.
            if (path.equals("") || path.equals(".") || path.equals("..") || path.equals(File.separator))
                {
                    continue;
                }
            
            // Each requested path is seeded with null first, so a path missing on disk still shows
            // up in the result with null attributes.
            map.put(path, null);
            }
        
        // One visitor serves every path, so all walks fill the same map.
        FileWalkerVisitor visitor = new FileWalkerVisitor(Paths.get(root), map);
        
        for (String path : paths)
            {
            Path absolutePath = Paths.get(root, path);
            
            LOGGER.debug("walk " + name + " " + absolutePath);
            
            try
                {
                Files.walkFileTree(absolutePath, visitor);
                }
            catch (IOException io)
                {
                // I/O errors escaping a walk are rethrown unchecked, and the remaining paths are
                // not walked.
                throw new RuntimeException(io);
                }
            }
        
        return visitor.getMap();
        }
    }
