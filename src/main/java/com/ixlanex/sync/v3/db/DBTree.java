/*
 * Persistent tree of a sync, linked to one DBSync and one DBAccount and owning the elements and
 * changes stored for it, with columns for its name, role, type, path and subscription. setSync and
 * setAccount keep both sides of those links in step by moving the tree between the owners' trees
 * sets, which DBRemove relies on when it detaches a tree. The tree type is stored as the enum's
 * name and turned back into a TreeType on read. Since the class keeps Object's equals and
 * hashCode, membership in those sets goes by object identity.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.v3.TreeType;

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
@Table(name="TREE")
public class DBTree implements Serializable {
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="TREE_ID")
    private long id;
    
    @ManyToOne
    @JoinColumn(name="TREE_SYNC_ID")
    private DBSync sync;
    
    @ManyToOne
    @JoinColumn(name="TREE_ACCOUNT_ID")
    private DBAccount account;

    @Column(name="TREE_NAME")
    private String name;

    @Column(name="TREE_TITLE")
    private String title;

    /**
     * Elements and changes receive every entity operation cascaded from the tree, and
     * orphanRemoval deletes one that is dropped from these sets.
     */
    @OneToMany(mappedBy="tree", cascade=CascadeType.ALL, orphanRemoval=true)
    private Set<DBElement> elements = new HashSet<>();

    @OneToMany(mappedBy="tree", cascade=CascadeType.ALL, orphanRemoval=true)
    private Set<DBChange> changes = new HashSet<>();

    @Column(name="TREE_MASTER")
    private boolean master;

    /**
     * Holds the name() of the TreeType given to setType.
     */
    @Column(name="TREE_TYPE")
    private String type;

    @Column(name="TREE_PATH")
    private String path;

    @Column(name="TREE_SUBSCRIPTION_ID")
    private String subscriptionId;
    
    @Column(name="TREE_ROOT_GUID")
    private String rootGuid;
    
    @Column(name="TREE_PATH_TYPE")
    private String pathType;

    @Column(name="TREE_PATH_CREATOR")
    private String pathCreator;
    
    @Column(name="TREE_SUBSCRIPTION_SUB_PATH")
    private String subscriptionSubPath;
    
    @Column(name="TREE_SUBSCRIPTION_NAME")
    private String subscriptionName;
    
    public DBTree() {
    }
    
    public long getId() {
        return id;
    }

    public DBSync getSync() {
        return sync;
    }
    
    public DBAccount getAccount() {
        return account;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public Set<DBElement> getElements() {
        return elements;
    }

    public Set<DBChange> getChanges() {
        return changes;
    }

    public boolean getMaster() {
        return master;
    }

    /**
     * TreeType.valueOf throws IllegalArgumentException for a name that is not a constant, and
     * NullPointerException when the column is null, as on a tree whose type was never set.
     */
    public TreeType getType() {
        return TreeType.valueOf( type);
    }

    public String getPath() {
        return path;
    }

    public String getPathType() {
        return pathType;
    }
    
    public String getPathCreator() {
        return pathCreator;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }
    
    public String getSubscriptionSubPath() {
        return subscriptionSubPath;
    }

    public String getRootGuid() {
        return rootGuid;
    }
    
    // mutators
    
    public void setId( long id) {
        this.id = id;
    }

    public void setName( String name) {
        this.name = name;
    }

    public void setTitle( String title) {
        this.title = title;
    }

    public void setMaster( boolean master) {
        this.master = master;
    }

    public void setType( TreeType type) {
        this.type = type.name();
    }

    public void setPath( String path) {
        this.path = path;
    }

    public void setPathType( String pathType) {
        this.pathType = pathType;
    }
    
    public void setPathCreator( String pathCreator) {
        this.pathCreator = pathCreator;
    }
    
    public void setSubscriptionId( String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setSubscriptionName( String name) {
        this.subscriptionName = name;
    }
    
    public void setSubscriptionSubPath( String subPath) {
        this.subscriptionSubPath = subPath;
    }

    public void setRootGuid( String rootGuid) {
        this.rootGuid = rootGuid;
    }

    /**
     * Takes this tree out of the old sync's trees before switching, then adds it to the new one,
     * so passing null only detaches it; passing the current sync removes and re-adds it.
     */
    public void setSync( DBSync sync) {
        if( this.sync != null)
            this.sync.getTrees().remove( this);
        this.sync = sync;
        if( this.sync != null)
            this.sync.getTrees().add( this);
    }

    /**
     * Same two-sided update as setSync, against the account's trees set; DBRemove reads that set
     * right after setAccount(null) to decide whether the account can be deleted.
     */
    public void setAccount( DBAccount account) {
        if( this.account != null)
            this.account.getTrees().remove( this);
        this.account = account;
        if( this.account != null)
            this.account.getTrees().add( this);
    }
    
    /**
     * Only the ids of sync and account are printed, not their own toString output.
     */
    @Override
    public String toString() {
        return "DBTree[id=" + id
            + ", name=" + name
            + ", master=" + master
            + ", type=" + type
            + ", path=" + path
            + ", sync=" + (sync == null ? "null" : sync.getId())
            + ", account=" + (account == null ? "null" : account.getId())
            + "]";
    }
}
