/*
 * Builds multi-line debug text for a single operation or for a list of them. Both overloads write
 * through append, which adds a header and then one indented line per field. The single form passes
 * index -1 to leave out the bracketed number. The list form numbers entries from 1, and a null or
 * empty list produces "No Operations".
 */
package com.ixlanex.sync.v2;

import com.ixlanex.sync.manager.v2algorithm.Operation;

import java.util.List;

/**
 * Helpers for operations
 */

public abstract class OperationsUtils
{
    /******************************************************************************************************************/
    /** Converts to a debug string */
    public static String toDebugString(Operation op)
    {
        StringBuilder out = new StringBuilder();
        append(out, op, -1);
        return out.toString();
    }
    
    /******************************************************************************************************************/
    /** Converts to a debug string */
    public static String toDebugString(List<Operation> operations)
    {
        StringBuilder out = new StringBuilder();
  
        if ((operations == null) || operations.isEmpty())
        {
            out.append("No Operations");
        }
        else
        {
            out.append("Operations:");
            int index = 1;
            for (Operation op : operations)
            {
                // The index is post-incremented, so the first entry prints as Operation[1].
                append(out, op, index++);
            }
        }

        return out.toString();
    }

    private static String map(String in)
    {
        // A null string prints as "-" rather than as the text null.
        return (in == null) ? "-" : in;
    }

    private static String map(Long in)
    {
        // Timestamps below 1 are treated as unset. For example, null or 0 prints "-", while 1500
        // prints "1500".
        return (in == null) || (in < 1) ? "-" : String.valueOf(in);
    }

    private static void append(StringBuilder out, Operation op, int index)
    {
        if (out == null)
        {
            throw new IllegalStateException("null builder");
        }

        if (op == null)
        {
            throw new IllegalStateException("null operation");
        }

        // A negative index means no position is known, so the header has no brackets.
        if (index < 0)
        {
            out.append("\n\nOperation");
        }
        else
        {
            out.append("\n\nOperation[").append(index).append("]");
        }
        // The collapsed marker is appended on the same line as the opId, so a skipped operation
        // stands out in the log.
        out.append("\n    opId/collapsed   ").append(op.getOpId()).append(op.isCollapsed() ? " --- COLLAPSED ---" : "");
        out.append("\n    changeId         ").append(op.getChangeId());
        out.append("\n    type             ").append(op.getType());
        out.append("\n    source/target    ").append(op.getSource()).append(" -> ").append(op.getTarget());
        out.append("\n    guid             ").append(map(op.getGuid()));
        out.append("\n    parentGuid       ").append(map(op.getParentGUID()));
        out.append("\n    toParentGuid     ").append(map(op.getToParentGUID()));
        out.append("\n    path             ").append(map(op.getPath()));
        out.append("\n    toPath           ").append(map(op.getToPath()));
        // The name, changeId, type and sides are appended without map, so a null there prints as
        // null rather than "-".
        out.append("\n    name             ").append(op.getName());
        out.append("\n    serverModified   ").append(map(op.getServerTimeStamp()));
        out.append("\n");
    }
}
