/*
 * Tracks temporary names in a rename shuffle, where a file is moved from a name with an extension
 * to one without and later moved back. isMoveToTemp records the extensionless target in a static
 * map shared by every caller. accept then rejects any path still recorded, and isMoveFromTemp or
 * delete clears the entry.
 */
package com.ixlanex.sync.events;

import com.ixlanex.sync.filestore.PathUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Shuffle {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(Shuffle.class);
    
    private final static Map<String,Boolean> map = new HashMap<String,Boolean>();
    
    public static boolean accept(final String path) {
        // A path is accepted only while it has no entry; the stored Boolean is only ever true and
        // is never read.
        boolean result = map.get(path)==null;
        LOGGER.debug("accept " + path + " : " + result);
        return result;
    }
    
    public static void delete(final String path) {
        LOGGER.debug("delete " + path);
        map.remove(path);
    }
    
    public static boolean isMoveToTemp(final String from, final String to) {
        boolean result = false;
        // Example: a/report.doc to a/tmp1234 records a/tmp1234, while report.doc to report.bak
        // records nothing.
        if ((hasExtension(from)) && (! hasExtension(to))) {
            map.put(to, true);
            result = true;
        }
        LOGGER.debug("isMoveToTemp " + from + " -> " + to + " : " + result);
        return result;
    }
    
    public static boolean isMoveFromTemp(final String from, final String to) {
        boolean result = false;
        if ((hasExtension(to)) && (! hasExtension(from))) {
            // Removes only the entry for the temporary source path.
            map.remove(from);
            result = true;
        }
        LOGGER.debug("isMoveFromTemp " + from + " -> " + to + " : " + result);
        return result;
    }
    
    private static boolean hasExtension(String path) {
        return (extension(path)!=null);
    }
    
    private static String extension(String path) {
        if (path==null) {
            return null;
        }
        String fullName = PathUtils.toName(path);
        if (fullName==null) {
            return null;
        }
        // The first dot decides, so archive.tar.gz gives tar.gz and .profile gives profile; a name
        // ending in a dot gives an empty but non-null extension, which still counts as having one.
        int dotIndex = fullName.indexOf(".");
        return (dotIndex<0 ? null : fullName.substring(dotIndex+1));
    }
}
