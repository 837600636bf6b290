/*
 * Renders sync Change objects as multi-line debug text for logs. Both toDebugString overloads feed
 * the same append routine into a StringBuilder. A list gets a Changes: header with each change
 * following in order, while a null or empty list gives just No Changes. Optional fields pass
 * through map helpers that print a dash when the value is absent.
 */
package com.ixlanex.sync.syncservice.api;

import java.util.List;

import org.alfresco.service.synchronization.api.Change;

public abstract class ChangesUtils {
    public static String toDebugString(Change change) {
        StringBuilder out = new StringBuilder();
        append(out, change);
        return out.toString();
    }
    
    public static String toDebugString(List<Change> changes) {
        StringBuilder out = new StringBuilder();
        if (changes == null  ||  changes.isEmpty()) {
            out.append("No Changes");
        } else {
            out.append("Changes:");
            for (Change change : changes) {
                append(out, change);
            }
        }
        return out.toString();
    }    
    
    private static String map(Long in) {
        // Sizes below 1 count as absent: null or 0 prints -, while 5 prints 5.
        return (in == null || in < 1) ? "-" : String.valueOf(in);
    }
    
    private static String map(String in) {
        return (in == null) ? "-" : in;
    }
    
    /**
     * Shows at most two entries: [a] gives a, and [a, b, c] gives a, b, ...
     */
    private static String map(List<String> in) {
        if (in == null || in.isEmpty()) {
            return "-";
        }
        
        StringBuilder out = new StringBuilder();
        int size = in.size();
        out.append(in.get(0));
        if (size > 1) {
            out.append(", ").append(in.get(1));
        }
        if (size > 2) {
            out.append(", ...");
        }
        
        return out.toString();
    }
    
    private static void append(StringBuilder out, Change change) {
        // Flags stack in the order error, conflict, skip, so a change flagged as both error and
        // skip reads " --- ERROR --- --- SKIP ---".
        String flags = "";
        if (change.isError())    flags = flags + " --- ERROR ---";
        if (change.isConflict()) flags = flags + " --- CONFLICT ---";
        if (change.isSkip())     flags = flags + " --- SKIP ---";

        // Fields not routed through map are appended exactly as returned, with no dash
        // substitution.
        out.append("\n\nChange")
           .append("\n    type/flags    ").append(change.getType()).append(flags)
           .append("\n    id            ").append(change.getId())
           .append("\n    nodeId        ").append(change.getNodeId())
           .append("\n    path          ").append(change.getPath())
           .append("\n    toPath        ").append(map(change.getToPath()))
           .append("\n    name          ").append(change.getName())
           .append("\n    toName        ").append(map(change.getToName()))
           .append("\n    username      ").append(change.getUsername())
           .append("\n    size          ").append(map(change.getSize()))
           .append("\n    parents       ").append(map(change.getParentNodeIds()))
           .append("\n    toParents     ").append(map(change.getToParentNodeIds()))
           .append("\n    nodeTimestamp ").append(change.getNodeTimestamp())
           .append("\n");
    }
}
