/*
 * Mutable result of a store operation: modified time, guid and parent guid. All fields start null,
 * so each getter returns null until its setter runs. Setters return this for chaining, and
 * setModified boxes its long into the Long field.
 */
package com.ixlanex.sync.filestore;

public class UpdatedProperties {

    private Long modified;
    private String guid;
    private String parentGuid;

    public Long getModified() {
        return modified;
    }

    public String getGuid() {
        return guid;
    }

    public String getParentGuid() {
        return parentGuid;
    }

    public UpdatedProperties setModified(long modified) {
        this.modified = modified;
        return this;
    }

    public UpdatedProperties setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public UpdatedProperties setParentGuid(String parentGuid) {
        this.parentGuid = parentGuid;
        return this;
    }

    @Override
    public String toString() {
        return "UpdatedProperties[guid=" + guid + ",pGuid=" + parentGuid + ",mod=" + modified + "]";
    }
}
