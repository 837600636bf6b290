package com.ixlanex.sync.filestore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PathUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(PathUtils.class);

    /**
     * @param path a file path using forward slashes
     * 
     * @return simple name
     */
    public static String toName(String path) {
        if (path == null) {
            return null;
        }
        int i = path.lastIndexOf("/");
        // With no slash the whole string is the name. For example, "a/b/c" gives "c", and "a/b/"
        // gives "".
        return i < 0 ? path : path.substring(i + 1);
    }

    /**
     * @param path a file path using forward slashes
     * 
     * @return parent path
     */
    public static String toParent(String path) {
        if (path == null) {
            return null;
        }
        int i = path.lastIndexOf("/");
        // "a/b/c" gives "a/b". A path with no slash, or one like "/x", gives "".
        return i < 0 ? "" : path.substring(0, i);
    }
    
    /**
     * The path string may be short or long and may contain forward or backward slashes.
     * Either direction is allowed and is converted internally to forward slashes.
     * 
     * @param path
     * 
     * @return normalised path
     */
    public static String normalisePath(String path) {     
        if (path != null) {
            // The regex "\\\\" matches a single backslash, so "a\b" becomes "a/b". Nothing else is
            // changed.
            path = path.replaceAll("\\\\", "/");
        }
        return path;
    }    
}
