/*
 * Decides whether a sync resource passes filtering.
 */
package com.ixlanex.sync.manager;

import com.ixlanex.sync.model.Resource;

public interface ResourceFilter
{
    public boolean accept(Resource resource);
}
