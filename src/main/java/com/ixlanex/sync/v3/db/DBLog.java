package com.ixlanex.sync.v3.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * One log entry of a sync. DBSync.logs is the inverse side; DBRemove removes logs explicitly.
 */
@Entity
@Table(name = "LOG")
public class DBLog implements Serializable {

    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name="LOG_ID")
    private long id;

    @ManyToOne
    @JoinColumn(name="LOG_SYNC_ID")
    private DBSync sync;

    public long getId() {
        return id;
    }

    public DBSync getSync() {
        return sync;
    }

    /* -{ Relations: keep both sides of the association in sync }- */
    public void setSync(DBSync sync) {
        if (this.sync != null) { this.sync.getLogs().remove(this); }
        this.sync = sync;
        if (this.sync != null) { this.sync.getLogs().add(this); }
    }
    /* -} --------------------------------------------------------------- */

    @Override
    public String toString() {
        return "DBLog[id=" + id + ", sync=" + (sync == null ? "null" : sync.getId()) + "]";
    }
}
