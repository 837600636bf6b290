/*
 * Runs a resource through a fixed chain of filters and stops at the first rejection, logging the
 * outcome and its reason at trace level. The chain checks the ignored paths, then conflicting
 * paths, then hidden paths (only for resources going to the server), and finally the file size.
 */
package com.ixlanex.sync.manager;

import com.ixlanex.sync.events.PathFilter;
import com.ixlanex.sync.events.SizeFilter;
import com.ixlanex.sync.model.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceFilterImpl implements ResourceFilter
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceFilterImpl.class);
    private final String rootPath;
    private final PathFilter hidden;
    private final PathFilter ignored;
    private final PathFilter conflict;
    private final SizeFilter size;
    public ResourceFilterImpl(String rootPath, PathFilter hidden, PathFilter ignored, PathFilter conflict, SizeFilter size)
    {
        this.rootPath = rootPath;
        this.hidden = hidden;
        this.ignored = ignored;
        this.conflict = conflict;
        this.size = size;
    }
    @Override
    public boolean accept(Resource resource)
    {
        String relativePath = resource.getPath();
        // The root and the relative path are joined with no separator, so root "/data" and path
        // "/a.txt" give "/data/a.txt". An empty path leaves the root alone.
        String absolutePath = rootPath;
        if(relativePath != null && relativePath.length() > 0)
            absolutePath += relativePath;
        long fileSize = resource.getSize();
        
        //Parameters
        if(relativePath == null)
            return result(false, resource, "path null");
        
        //Ignored
        if(!ignored.accept(absolutePath)) return result(false, resource, "ignored");

        //Conflict
        if(!conflict.accept(absolutePath)) return result(false, resource, "conflict");

        //Hidden
        if(resource.isToServer() && !hidden.accept(absolutePath))
            return result(false, resource, "hidden");
        
        //Size filter
        if(!size.accept(fileSize)) return result(false, resource, "size");
        return result(true, resource, "");
    }
    
    /**
     * Returns the given result unchanged and logs it with the resource's toString, so every exit
     * from accept is traced.
     */
    private boolean result(boolean result, Resource resource, String message)
    {
        LOGGER.trace((result ? "accept" : "reject") + " " + message + " : " + resource);
        return result;
    }
}
