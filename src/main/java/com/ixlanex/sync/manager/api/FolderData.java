/*
 * Holds a repository folder's identity, parent, name, creator and path, which are fixed at
 * construction, plus a writeable flag that can be set afterwards.
 */
package com.ixlanex.sync.manager.api;

/**
 * A repository folder as read by the CMIS helper.
 */
public class FolderData {

    private final String id;
    private final String parentId;
    private final String name;
    private final String createdBy;
    private final String path;
    /**
     * Stays false until setWriteable is called, because the constructor does not take it.
     */
    private boolean writeable;

    public FolderData(String id, String parentId, String name, String createdBy, String path) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.createdBy = createdBy;
        this.path = path;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getPath() {
        return path;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    @Override
    public String toString() {
        // createdBy is left out of this text.
        return "FolderData[id=" + id + ", parentId=" + parentId + ", name=" + name + ", path=" + path + ", writeable=" + writeable + "]";
    }
}
