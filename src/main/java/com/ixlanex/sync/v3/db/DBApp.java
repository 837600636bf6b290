/*
 * Maps a row of the APP table that holds app-wide settings: the global root path, whether auto
 * sync is on, and the poll period in milliseconds. All are plain fields with getters and setters
 * and no conversion.
 */
package com.ixlanex.sync.v3.db;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "APP")

public class DBApp implements Serializable
    {
    /**
     * Generated by the provider on persist, so new rows get their id on save.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "APP_ID")
    private long id;

    @Column(name = "APP_GLOBAL_ROOT_PATH")
    private String globalRootPath;

    /**
     * A primitive long, so an unset period reads as 0 rather than null.
     */
    @Column(name = "APP_POLL_PERIOD_MILLIS")
    private long pollPeriodMillis;

    /**
     * A primitive boolean, so a new DBApp starts with auto sync off until it is set.
     */
    @Column(name = "APP_AUTO_SYNC")
    private boolean autoSync;

    public long getId()
        {
        return id;
        }

    public String getGlobalRootPath()
        {
        return globalRootPath;
        }

    public long getPollPeriodMillis()
        {
        return pollPeriodMillis;
        }

    public boolean getAutoSync()
        {
        return autoSync;
        }

    public void setId(final long id)
        {
        this.id = id;
        }

    public void setGlobalRootPath(final String localPath)
        {
        this.globalRootPath = localPath;
        }

    public void setPollPeriodMillis(final long millis)
        {
        this.pollPeriodMillis = millis;
        }

    public void setAutoSync(final boolean autoSync)
        {
        this.autoSync = autoSync;
        }

    @Override
    public String toString()
        {
        return "DBApp[id=" + id + ", path=" + globalRootPath + ", auto=" + autoSync + ", poll=" + pollPeriodMillis + "]";
        }

    }
