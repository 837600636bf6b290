/*
 * Immutable description of one tree element: its type, whether it exists, its size and its
 * modified time. Each new* method builds a fresh instance with one field replaced, and equality
 * compares all four fields.
 */
package com.ixlanex.sync.v3;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Attributes
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Attributes.class);
    
    private final ElementType type;
    private final boolean     exists;
    private final long        size;
    private final long        modified;

    public Attributes(ElementType typeParam, boolean existsParam, long sizeParam, long modifiedParam)
    {
        this.type     = typeParam;
        this.exists   = existsParam;
        this.size     = sizeParam;
        this.modified = modifiedParam;
        // Logs at trace level on every construction, including each copy made by newSize,
        // newElementType and newModified.
        LOGGER.trace("<init> " + this);
    }

    public ElementType getType()
    {
        return type;
    }

    public boolean isFile()
    {
        return type == ElementType.file;
    }

    public boolean isFolder()
    {
        return type == ElementType.folder;
    }

    public boolean exists()
    {
        return exists;
    }

    public long getSize()
    {
        return size;
    }

    public long getModified()
    {
        return modified;
    }

    /**
     * These copy-with helpers never alter the receiver, so callers must keep the returned object;
     * for example, a.newSize(10) leaves a's size as it was.
     */
    public Attributes newSize(long sizeParam)
    {
        return new Attributes(type, exists, sizeParam, modified);
    }

    public Attributes newElementType(ElementType typeParam)
    {
        return new Attributes(typeParam, exists, size, modified);
    }

    public Attributes newModified(long modifiedParam)
    {
        return new Attributes(type, exists, size, modifiedParam);
    }

    @Override
    public String toString()
    {
        return "Attributes[type=" + type + ",exists=" + exists + ",size=" + size + ",modified=" + modified + "]";
    }

    @Override
    public int hashCode()
    {
        // Each long is folded to an int by xoring its high and low halves, and a null type adds 0
        // via Objects.hashCode. A null type with exists false and size and modified both 0
        // therefore hashes to 5*97=485, then 47045, 4563365 and finally 442646405.
        int hash = 5;
        hash = 97 * hash + Objects.hashCode(this.type);
        hash = 97 * hash + (this.exists ? 1 : 0);
        hash = 97 * hash + (int) (this.size ^ (this.size >>> 32));
        hash = 97 * hash + (int) (this.modified ^ (this.modified >>> 32));
        return hash;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // Attributes, even with the same fields.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final Attributes other = (Attributes) obj;
        if (this.type != other.type)
        {
            return false;
        }
        if (this.exists != other.exists)
        {
            return false;
        }
        if (this.size != other.size)
        {
            return false;
        }
        if (this.modified != other.modified)
        {
            return false;
        }
        return true;
    }
}
