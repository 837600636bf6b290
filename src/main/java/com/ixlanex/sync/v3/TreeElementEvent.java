/*
 * Event carrying one element and whether it was added, updated or removed. TreeDataImpl emits one
 * after each store write, with the tree's source.
 */
package com.ixlanex.sync.v3;

import com.ixlanex.sync.v3.events.Event;

public class TreeElementEvent extends Event
{
    private final Element element;
    private final Type type;

    public static enum Type
    {
        add,
        update,
        remove;
    }

    public TreeElementEvent(String source, Element element, Type type)
    {
        super(source);

        this.element = element;
        this.type = type;
    }

    public Element getElement()
    {
        return element;
    }

    public Type getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return "TreeChangeEvent[" + getSource() + "," + element + "," + type + "]";
    }
}
