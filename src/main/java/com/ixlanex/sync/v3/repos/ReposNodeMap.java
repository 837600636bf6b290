/*
 * A hash map of nodes keyed by path, with a dump method that writes every entry to the debug log
 * as one message.
 */
package com.ixlanex.sync.v3.repos;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposNodeMap extends HashMap<String, ReposNode>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReposNodeMap.class);          

    public void dump()
    {
        StringBuilder out = new StringBuilder();
        out.append("dump");
        // Entries come out in hash order, not path order, and the message is built even when debug
        // logging is off.
        for (Map.Entry<String, ReposNode> entry : this.entrySet())
        {
            String path = entry.getKey();
            ReposNode node = entry.getValue();
            out.append("\n    ").append(path).append(" : ").append(node.toString());
        }
        LOGGER.debug(out.toString());
    }
}
