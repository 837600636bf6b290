/*
 * Builds a multi-line debug dump of cache state: the pending changes first, then one line per
 * record with its path, found by inverting the path-to-id map.
 */
package com.ixlanex.sync.cache;

import com.ixlanex.sync.syncservice.api.ChangesUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class CacheDataLogger
{
    public static String getDebugString(CacheData data)
    {
        StringBuilder out = new StringBuilder();
        
        out.append(ChangesUtils.toDebugString(data.changes)).append("\n");
       
        // Inverted so each record's path can be found by its id; a record with no path prints
        // path=null.
        Map<Long, String> paths = new HashMap<Long, String>();
        for(Map.Entry<String, Long> entry : data.paths.entrySet())
        {
            paths.put(entry.getValue(), entry.getKey());
        }
        
        for(CacheRecord record : data.records.values())
        {
            out.append(record).append(" path=").append(paths.get(record.id)).append("\n");
        }
        
        return out.toString();
    }
}
