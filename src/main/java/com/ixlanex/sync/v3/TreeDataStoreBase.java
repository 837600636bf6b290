/*
 * Partial TreeDataStore: the one-argument getters delegate with expectToExist true, and
 * forChildPaths visits getChildElements in that collection's order.
 */
package com.ixlanex.sync.v3;

import java.util.Collection;

public abstract class TreeDataStoreBase implements TreeDataStore
{
    /**
     * Subclasses supply child lookup; the visitor sees exactly these elements.
     */
    public abstract Collection<Element> getChildElements(Element parent);

    @Override
    public Element getElementById(long id)
    {
        return getElementById(id, true);
    }

    @Override
    public Element getElementByGuid(String guid)
    {
        return getElementByGuid(guid, true);
    }

    @Override
    public Element getElementByPath(String path)
    {
        return getElementByPath(path, true);
    }

    @Override
    public void forChildPaths(Element parent, ElementVisitor visitor)
    {
        for (Element child : getChildElements(parent))
        {
            visitor.visit(child);
        }
    }
}
