package com.ixlanex.sync.events;

import com.ixlanex.sync.filestore.PathUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A filter for rejecting events from files that should be ignored by the
 * synchronisation system. A path is rejected if any of its name elements
 * matches one of the exclusion patterns.
 */

public class PathFilterIgnored implements PathFilter {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(PathFilterIgnored.class);
    
    public PathFilterIgnored(List<String> ignores) {
        this.parse(ignores);
    }
    
    private final static String PATTERNS = "/com/ixlanex/sync/util/global.ignore";
    
    private final Map<String,String> exclusionPatterns = new HashMap<String,String>();

    
    public static PathFilterIgnored getDefault() {
        // The bundled list is read from the classpath, one "pattern,description" entry per line;
        // closing the scanner also closes the stream.
        InputStream fileStream = PathFilterIgnored.class.getResourceAsStream(PATTERNS);
        Scanner scanner = new Scanner(fileStream);
        List<String> ignores = new LinkedList<String>();
        try {
            while (scanner.hasNextLine()){
                String line = scanner.nextLine();
                ignores.add(line);
            }
        }
        finally {
            scanner.close();
        }
        return new PathFilterIgnored(ignores);
    }

    
    /**
     * Parse lines consisting of a comma delimited Java regular expression
     * and description, e.g. {@code .*thumbs.*\.db,Vista folder thumbnails}
     * @param lines a list of pairs  
     */
    private void parse(final List<String> lines) {
        for (String line:lines) {
            String[] parts = line.split(",");
            // Each line needs at least one comma, or parts[1] throws. Only the text up to the
            // second comma is kept as the description. A repeated pattern keeps the last
            // description.
            exclusionPatterns.put(parts[0], parts[1]);
        }
    }
    
    
    @Override
    public boolean accept(String absolutePath) {
        // Normalised before splitting on '/'; a null result is accepted.
        absolutePath = PathUtils.normalisePath(absolutePath);
        if (absolutePath==null) {
            return true;
        }
        for (String name:absolutePath.split("/")) {
            for (String pattern:exclusionPatterns.keySet()) {
                // matches() must cover the whole name element, so ".*thumbs.*\.db" rejects
                // "a/thumbs.db/x" but not a folder called "thumbs".
                if (name.matches(pattern)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("rejecting " + absolutePath + " at " + name + " because of " + pattern);
                    }
                    return false;
                }
            }
        }
        return true;
    }
}
