/*
 * Immutable record of one repository node: its path, its id, its parent's id and its attributes,
 * with a readable toString for logs.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Attributes;

/**
 * No equals or hashCode is defined, so two nodes with identical values compare equal only when
 * they are the same instance.
 */
public class ReposNode
{
    private final String path;
    private final String guid;
    private final String parentGuid;
    private final Attributes attributes;

    public ReposNode(String path, String guid, String parentGuid, Attributes attributes)
    {
        this.path = path;
        this.guid = guid;
        this.parentGuid = parentGuid;
        this.attributes = attributes;
    }

    public String getPath()
    {
        return path;
    }

    public String getGuid()
    {
        return guid;
    }

    public String getParentGuid()
    {
        return parentGuid;
    }

    public Attributes getAttributes()
    {
        return attributes;
    }

    @Override
    public String toString()
    {
        return "ReposNode[" + path + "," + guid + "," + parentGuid + "," + attributes + "]";
    }
}
