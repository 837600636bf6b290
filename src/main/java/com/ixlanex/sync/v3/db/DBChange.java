/*
 * JPA entity for one change row in table CHANGE, linked to a DBTree and a DBElement, and owning
 * its DBError rows. ChangeType and ElementType are stored as their enum names and turned back with
 * valueOf on read. The to-side columns hold the values DBConvert uses to build the change's target
 * Element. setTree and setElement also update the collection on the other side, so the objects in
 * memory agree before anything is flushed.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.ElementType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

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
@Table(name = "CHANGE")
public class DBChange implements Serializable {
    
    /* -[ Fields ]---------------------------------------------------------------------------------------------------- */

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="CHANGE_ID")
    private long id;
    
    /**
     * Owning side of the link, kept in CHANGE_TREE_ID; it is set only through setTree and has no
     * getter.
     */
    @ManyToOne
    @JoinColumn(name="CHANGE_TREE_ID")
    private DBTree tree;

    @ManyToOne
    @JoinColumn(name="CHANGE_ELEMENT_ID")
    private DBElement element;

    /**
     * With cascade ALL and orphanRemoval, persisting or removing the change does the same to its
     * errors, and taking a DBError out of this set deletes its row.
     */
    @OneToMany(mappedBy="change", cascade=CascadeType.ALL, orphanRemoval=true)
    private Set<DBError> errors = new HashSet<>();

    /**
     * Holds ChangeType.name(); getChangeType throws when this is null or no longer names a
     * constant.
     */
    @Column(name="CHANGE_CHANGE_TYPE")
    private String changeType;

    @Column(name="CHANGE_FROM")
    private String from;
    
    @Column(name="CHANGE_TO")
    private String to;

    @Column(name="CHANGE_PARENT_GUID")
    private String parentGuid;

    @Column(name="CHANGE_GUID")
    private String guid;
    
    @Column(name="CHANGE_ELEMENT_TYPE")
    private String elementType;
    
    @Column(name="CHANGE_TO_PATH")
    private String toPath;
    
    @Column(name="CHANGE_TO_EXISTS")
    private boolean ToExists;

    @Column(name="CHANGE_TO_SIZE")
    private long toSize;

    @Column(name="CHANGE_TO_MODIFIED")
    private long toModified;

    @Column(name="CHANGE_TO_MASTER_MODIFIED")
    private long toMasterModified;

    @Column(name="CHANGE_TO_IGNORE")
    private boolean toIgnore;
    
    @Column(name="CHANGE_IS_CONFLICT")
    private boolean isConflict;
    
    /* -[ Public methods ]--------------------------------------------------------------------------------------------- */

    public long getId() {
        return id;
    }

    public DBElement getElement() {
        return element;
    }
    public Set<DBError> getErrors() {
        return errors;
    }
    /**
     * Enum.valueOf throws NullPointerException for a null column and IllegalArgumentException for
     * a name no constant has.
     */
    public ChangeType getChangeType() {
        return ChangeType.valueOf(changeType);
    }
    public String getFrom() {
        return from;
    }
    public String getTo() {
        return to;
    }
    public String getParentGuid() {
        return parentGuid;
    }
    public String getGuid() {
        return guid;
    }
    public ElementType getElementType() {
        return ElementType.valueOf(elementType);
    }
    public String getToPath() {
        return toPath;
    }
    public boolean getToExists() {
        return ToExists;
    }
    public long getToSize() {
        return toSize;
    }
    public long getToModified() {
        return toModified;
    }
    public long getToMasterModified() {
        return toMasterModified;
    }
    public boolean getToIgnore() {
        return toIgnore;
    }
    public boolean isConflict() {
        return isConflict;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * type must not be null, because name() is called on it.
     */
    public void setChangeType(ChangeType type) {
        this.changeType = type.name();
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setElementType(ElementType type) {
        this.elementType = type.name();
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public void setToExists(boolean toExists) {
        this.ToExists = toExists;
    }

    public void setToSize(long toSize) {
        this.toSize = toSize;
    }

    public void setToModified(long toModified) {
        this.toModified = toModified;
    }

    public void setToMasterModified(long toMasterModified) {
        this.toMasterModified = toMasterModified;
    }

    public void setToIgnore(boolean toIgnore) {
        this.toIgnore = toIgnore;
    }

    public void setIsConflict(boolean isConflict) {
        this.isConflict = isConflict;
    }

    /* -{ Relations: keep both sides of each association in sync }- */
    public void setTree(DBTree tree) {
        // The change leaves its old tree's collection before it joins the new one, so a move
        // leaves it in one tree only, and null just detaches it.
        if (this.tree != null) { this.tree.getChanges().remove(this); }
        this.tree = tree;
        if (this.tree != null) { this.tree.getChanges().add(this); }
    }
    /**
     * Setting the same element twice first removes the change and then adds it back, so the
     * element's List holds it once and not twice.
     */
    public void setElement(DBElement element) {
        if (this.element != null) { this.element.getChanges().remove(this); }
        this.element = element;
        if (this.element != null) { this.element.getChanges().add(this); }
    }
    /* -} ---------------------------------------------------------------- */

    @Override
    public String toString() {
        // The element appears by id only, so the string doesn't pull in the element's own fields.
        return "DBChange[id=" + id 
            + ", eId=" + (element == null ? "null" : element.getId())
            + ", eType=" + elementType
            + ", cType=" + changeType
            + ", guid=" + guid
            + ", toPath=" + toPath
        + "]";
    }
}
