package com.ixlanex.sync.model;

/**
 * A file or folder by name and path below a synced folder, as PathConvert builds it from a
 * repository path.
 */
public class Resource
{
    private final String name;
    private final String path;
    private final long modified;
    private final boolean directory;
    private final long size;

    public Resource(String name, String path, long modified, boolean directory, long size)
    {
        this.name = name;
        this.path = path;
        this.modified = modified;
        this.directory = directory;
        this.size = size;
    }

    public String getPath()
    {
        return path;
    }

    @Override
    public String toString()
    {
        return "Resource[name=" + name + ", path=" + path + ", modified=" + modified + ", directory=" + directory + ", size=" + size + "]";
    }
}
