/*
 * Builds and recognises conflict paths: toConflictPath inserts the conflict token, plus an
 * optional sequence number, between a name and its extension, and isConflictPath looks for that
 * token anywhere in a path.
 */
package com.ixlanex.sync.manager.v2algorithm;

import com.ixlanex.sync.filestore.PathUtils;

public class ConflictUtils
{
    public static final String CONFLICT_TOKEN = ".CONFLICT";
    
    public static String toConflictPath(String src, int seqNo, boolean isFolder)
    {
        if (src == null)
            throw new IllegalArgumentException("path can not be null");

        String parent = PathUtils.toParent(src);
        String srcName = PathUtils.toName(src);

        // Folders are never split, and files split at the first period, so with parent docs, name
        // report.v1.txt and seqNo 2 the result is docs/report.CONFLICT_2.v1.txt; a seqNo of 0 or
        // less adds no suffix.
        int period = isFolder ? -1 : srcName.indexOf(".");
        String extension = (period < 0 ? null : srcName.substring(period + 1));
        String name = period < 0 ? srcName : srcName.substring(0, period);

        StringBuilder out = new StringBuilder();
        if (parent != null)
            out.append(parent).append("/");
        out.append(name);
        out.append(CONFLICT_TOKEN);
        if (seqNo > 0)
            out.append("_").append(seqNo);
        if (extension != null)
            out.append(".").append(extension);

        return out.toString().replaceAll("\\\\", "/");
    }
    
    public static boolean isConflictPath(String path)
    {
        return path.indexOf(CONFLICT_TOKEN) != -1;
    }
}
