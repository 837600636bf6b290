/*
 * Describes one side of a sync: either a repository tree backed by a subscription, or a file tree
 * at a path with an explicit root guid and master flag. Each constructor sets the type tag and
 * leaves the other kind's fields null, so callers check getType before reading subscription or
 * filePath. Equality and hashing cover every field except the derived name, so configs can be
 * matched in lists.
 */
package com.ixlanex.sync.v3.app;

import com.ixlanex.sync.v3.TreeType;
import com.ixlanex.sync.v3.repos.ReposSubscription;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppTreeConfig {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(AppTreeConfig.class);

    private final TreeType type;
    private final ReposSubscription subscription;
    private final String filePath;
    private final String rootGuid;
    private final boolean isMaster;
    private final String name;

    /**
     * A repository tree is always master. Its root guid and display name come from the
     * subscription, which must not be null.
     */
    public AppTreeConfig(ReposSubscription subscription) {
        this.type = TreeType.repos;
        this.subscription = subscription;
        this.filePath = null;
        this.rootGuid = subscription.getRootGuid();
        this.isMaster = true;
        this.name = "repos:" + subscription.getPath();
        LOGGER.trace("<init> " + this);
    }

    /**
     * The caller picks master or slave and supplies the root guid. In Args a slave file tree takes
     * the repository subscription's root guid, or shares the file master's guid.
     */
    public AppTreeConfig(boolean isMaster, String filePath, String rootGuid) {
        this.type = TreeType.file;
        this.subscription = null;
        this.filePath = filePath;
        this.rootGuid = rootGuid;
        this.isMaster = isMaster;
        this.name = "file:" + filePath;
        LOGGER.trace("<init> " + this);
    }

    public TreeType getType() {
        return type;
    }

    public ReposSubscription getSubscription() {
        return subscription;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getRootGuid() {
        return rootGuid;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        String m = this.isMaster ? "master" : "slave";
        // Any TreeType other than repos or file ends in IllegalStateException, so a new tree type
        // needs a case here too.
        switch (this.type) {
            case repos:
                return "AppTreeConfig[" + m + ",repos," + this.subscription + "]";
            case file:
                return "AppTreeConfig[" + m + ",file," + this.filePath + "]";
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + Objects.hashCode(this.type);
        hash = 17 * hash + Objects.hashCode(this.subscription);
        hash = 17 * hash + Objects.hashCode(this.filePath);
        hash = 17 * hash + Objects.hashCode(this.rootGuid);
        // name is derived from the path or the subscription, and both of those are already
        // compared, so name is left out.
        hash = 17 * hash + (this.isMaster ? 1 : 0);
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
        final AppTreeConfig other = (AppTreeConfig) obj;
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.subscription, other.subscription)) {
            return false;
        }
        if (!Objects.equals(this.filePath, other.filePath)) {
            return false;
        }
        if (!Objects.equals(this.rootGuid, other.rootGuid)) {
            return false;
        }
        if (this.isMaster != other.isMaster) {
            return false;
        }
        return true;
    }
}
