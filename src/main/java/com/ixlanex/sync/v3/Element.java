/*
 * Holds one tree element as an immutable value: its tree, whether that tree is the master, numeric
 * id and parent id, guid, path, attributes, master-modified time and an ignore flag. Every field
 * is final, so changes are made through the new-prefixed methods. Each of these builds a fresh
 * copy with one or two fields replaced and the rest carried over. Two instances are equal only
 * when all nine fields match, and hashCode mixes the same nine fields so the two stay consistent
 * in hash-based collections.
 */
package com.ixlanex.sync.v3;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Element.
 */
public class Element {

    private static final Logger LOGGER = LoggerFactory.getLogger(Element.class);

    private final String treeName;
    private final boolean isTreeMaster;
    private final long id;
    private final long parentId;
    private final String guid;
    private final String path;
    private final Attributes attributes;
    private final long masterModified;
    private final boolean ignore;

    public Element(
            String treeName,
            boolean isTreeMaster,
            long id,
            long parentId,
            String guid,
            String path,
            Attributes attributes,
            long masterModified,
            boolean ignore) {
        this.treeName = treeName;
        this.isTreeMaster = isTreeMaster;
        this.id = id;
        this.parentId = parentId;
        this.guid = guid;
        this.path = path;
        this.attributes = attributes;
        this.masterModified = masterModified;
        this.ignore = ignore;
        // Each construction is logged at trace level, including every copy made by a new-prefixed
        // method.
        LOGGER.trace("<init> " + this);
    }

    /**
     * Leaves out treeName, isTreeMaster and ignore, so elements that differ only in those print
     * alike.
     */
    public String toString() {
        return "Element[id=" + id + ",parentId=" + parentId + ",guid=" + guid + ",path=" + path + ",attrs=" + attributes + ",mmod=" + masterModified + "]";
    }

    public String getTreeName() {
        return treeName;
    }
    
    public boolean isTreeMaster() {
        return isTreeMaster;
    }

    public long getId() {
        return id;
    }

    public long getParentId() {
        return parentId;
    }

    public String getGuid() {
        return guid;
    }

    public String getPath() {
        return path;
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public long getMasterModified() {
        return masterModified;
    }

    public boolean getIgnore() {
        return ignore;
    }

    /**
     * The parameter shadows the field, so the argument becomes the new parent id while every other
     * field is copied from this element.
     */
    public Element newParentId(long parentId) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    public Element newGuidAndMasterModified(String guid, long masterModified) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    public Element newMasterModified(long masterModified) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    public Element newPath(String path) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    public Element newAttributes(Attributes attributes) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    public Element newPathAndAttributes(String path, Attributes attributes) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    public Element newGuid(String guid) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes, masterModified, ignore);
    }

    /**
     * Delegates to Attributes.newSize for the new attributes value; path, guid and the other
     * fields are passed through as they are.
     */
    public Element newSize(long size) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes.newSize(size), masterModified, ignore);
    }

    /**
     * As with newSize, the change goes through the Attributes object rather than a field of this
     * class.
     */
    public Element newElementType(ElementType elementType) {
        return new Element(treeName, isTreeMaster, id, parentId, guid, path, attributes.newElementType(elementType), masterModified, ignore);
    }

    @Override
    public int hashCode() {
        // Starts at 3 and folds each field in with multiplier 97, over the same fields and in the
        // same order that equals compares.
        int hash = 3;
        hash = 97 * hash + Objects.hashCode(this.treeName);
        hash = 97 * hash + (this.isTreeMaster ? 1 : 0);
        // A long is folded to an int by XOR of its upper and lower 32 bits; for example, id 5
        // gives 5, since the upper half is zero.
        hash = 97 * hash + (int) (this.id ^ (this.id >>> 32));
        hash = 97 * hash + (int) (this.parentId ^ (this.parentId >>> 32));
        hash = 97 * hash + Objects.hashCode(this.guid);
        hash = 97 * hash + Objects.hashCode(this.path);
        hash = 97 * hash + Objects.hashCode(this.attributes);
        hash = 97 * hash + (int) (this.masterModified ^ (this.masterModified >>> 32));
        hash = 97 * hash + (this.ignore ? 1 : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so an instance of a subclass never equals an
        // Element.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Element other = (Element) obj;
        if (!Objects.equals(this.treeName, other.treeName)) {
            return false;
        }
        if (this.isTreeMaster != other.isTreeMaster) {
            return false;
        }
        if (this.id != other.id) {
            return false;
        }
        if (this.parentId != other.parentId) {
            return false;
        }
        if (!Objects.equals(this.guid, other.guid)) {
            return false;
        }
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.attributes, other.attributes)) {
            return false;
        }
        if (this.masterModified != other.masterModified) {
            return false;
        }
        if (this.ignore != other.ignore) {
            return false;
        }
        return true;
    }
}
