/*
 * Pairs a master tree config with a slave tree config as one sync definition, fixed after
 * construction, with value equality over both sides so lists of configs can be compared with
 * contains.
 */
package com.ixlanex.sync.v3.app;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppSyncConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppSyncConfig.class);

    private final AppTreeConfig master;
    private final AppTreeConfig slave;

    public AppSyncConfig(AppTreeConfig master, AppTreeConfig slave) {
        this.master = master;
        this.slave = slave;
        // The trace message calls toString on both tree configs during construction; a null side
        // prints as null.
        LOGGER.trace("<init> " + this);
    }

    public AppTreeConfig getMaster() {
        return master;
    }

    public AppTreeConfig getSlave() {
        return slave;
    }

    @Override
    public String toString() {
        return "AppSyncConfig[" + this.master + "," + this.slave + "]";
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Objects.hashCode maps a null side to 0. Equal configs hash alike because equals compares
        // the same two fields.
        hash = 53 * hash + Objects.hashCode(this.master);
        hash = 53 * hash + Objects.hashCode(this.slave);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AppSyncConfig other = (AppSyncConfig) obj;
        if (!Objects.equals(this.master, other.master)) {
            return false;
        }
        if (!Objects.equals(this.slave, other.slave)) {
            return false;
        }
        return true;
    }   
}
