/*
 * JPA entity for one element row in table ELEMENT, belonging to a DBTree and forming a hierarchy
 * through parent and children. It owns the DBChange rows that point at it. ElementType is stored
 * as its name and read back with valueOf. setTree and setParent update the collection on the other
 * side as well, so both ends of each link agree in memory.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.v3.ElementType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "ELEMENT")
public class DBElement implements Serializable {
    
    /* -[ Fields ]---------------------------------------------------------------------------------------------------- */

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="ELEMENT_ID")
    private long id;
    
    @ManyToOne
    @JoinColumn(name="ELEMENT_TREE_ID")
    private DBTree tree;
    
    /**
     * Cascade ALL without orphanRemoval, so persisting or removing an element cascades to its
     * children, but taking a child out of this list does not delete its row.
     */
    @OneToMany(mappedBy="parent", cascade=CascadeType.ALL)
    private List<DBElement> children = new LinkedList<DBElement>();
    
    @ManyToOne
    @JoinColumn(name="ELEMENT_PARENT_ID")
    private DBElement parent;
    
    /**
     * With orphanRemoval, a DBChange dropped from this list is deleted, and removing the element
     * removes all its changes.
     */
    @OneToMany(mappedBy="element", cascade=CascadeType.ALL, orphanRemoval=true)
    private List<DBChange> changes = new LinkedList<DBChange>();

    @Column(name="ELEMENT_GUID")
    private String guid;

    @Column(name="ELEMENT_PATH")
    private String path;

    @Column(name="ELEMENT_TYPE")
    private String type; // .name() of ElementType enum
    
    @Column(name="ELEMENT_EXISTS")
    private boolean exists;

    @Column(name="ELEMENT_SIZE")
    private long size;
    
    @Column(name="ELEMENT_MODIFIED")
    private long modified;

    @Column(name="ELEMENT_MASTER_MODIFIED")
    private long masterModified;

    @Column(name="ELEMENT_IGNORE")
    private boolean ignore;


    /* -[ Public methods ]--------------------------------------------------------------------------------------------- */

    public long getId() {
        return id;
    }
    
    public String getGuid() {
        return guid;
    }
    public String getPath() {
        return path;
    }

    /**
     * Throws when the stored name is null or matches no ElementType constant.
     */
    public ElementType getType() {
        return ElementType.valueOf(type);
    }

    public boolean exists() {
        return exists;
    }

    public long getSize() {
        return size;
    }

    public long getModified() {
        return modified;
    }

    public long getMasterModified() {
        return masterModified;
    }

    public boolean getIgnore() {
        return ignore;
    }

    public DBTree getTree() {
        return tree;
    }

    public DBElement getParent() {
        return parent;
    }

    public List<DBElement> getChildren() {
        return children;
    }

    public List<DBChange> getChanges() {
        return changes;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(ElementType type) {
        this.type = type.name();
    }

    public void setExists(boolean exists) {
        this.exists = exists;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setModified(long modified) {
        this.modified = modified;
    }

    public void setMasterModified(long modified) {
        this.masterModified = modified;
    }

    public void setIgnore(boolean ignore) {
        this.ignore = ignore;
    }

    /* -{ Relations: keep both sides of each association in sync }- */
    public void setTree(DBTree tree) {
        // The element leaves the old tree's collection first, so a move leaves it in one tree, and
        // null just detaches it.
        if (this.tree != null) { this.tree.getElements().remove(this); }
        this.tree = tree;
        if (this.tree != null) { this.tree.getElements().add(this); }
    }
    /**
     * children is a List, so setting the same parent again first removes the element and then
     * appends it, which moves it to the end of its siblings.
     */
    public void setParent(DBElement parent) {
        if (this.parent != null) { this.parent.children.remove(this); }
        this.parent = parent;
        if (this.parent != null) { this.parent.children.add(this); }
    }
    /* -} ------------------------------------------------------------ */

    @Override
    public String toString() {
        // Parent and tree appear by id only, so the string doesn't include those objects' own
        // toString output.
        return "DBElement[id=" + id 
            + ", pid=" + (parent == null ? "null" : parent .getId())
            + ", guid=" + guid
            + ", path=" + path
            + ", type=" + type
            + ", tree=" + (tree == null ? "null" : tree.getId())
        + "]";
    }
}
