package com.ixlanex.sync.v3.db;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name="SYNC")
public class DBSync implements Serializable {
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="SYNC_ID")
    private long id;

    /**
     * The owning side is DBTree.sync, and DBTree.setSync keeps this set up to date. There is no
     * cascade, so DBRemove removes trees and logs explicitly.
     */
    @OneToMany(mappedBy="sync")
    private Set<DBTree> trees = new HashSet<>();

    @OneToMany(mappedBy="sync")
    private Set<DBLog> logs = new HashSet<>();

    public DBSync() {
    }
    
    public long getId() {
        return id;
    }

    public Set<DBTree> getTrees() {
        return trees;
    }

    public Set<DBLog> getLogs() {
        return logs;
    }
    
    public void setId( long id) {
        this.id = id;
    }
    
    @Override
    public String toString() {
        return "DBSync[id=" + id + "]";
    }
}
