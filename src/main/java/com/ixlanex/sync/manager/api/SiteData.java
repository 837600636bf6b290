/*
 * Holds a site's id, name, title and creator, which are fixed at construction, plus a document
 * library id and a writeable flag that are filled in later through setters.
 */
package com.ixlanex.sync.manager.api;

/**
 * A site as read by the CMIS helper, with the id of its document library once found.
 */
public class SiteData {

    private final String id;
    private final String name;
    private final String title;
    private final String createdBy;
    /**
     * Stays null until setDoclibId is called, so callers must check it before use.
     */
    private String doclibId;
    /**
     * Stays false until setWriteable is called.
     */
    private boolean writeable;

    public SiteData(String id, String name, String title, String createdBy) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.createdBy = createdBy;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getDoclibId() {
        return doclibId;
    }

    public void setDoclibId(String doclibId) {
        this.doclibId = doclibId;
    }

    public boolean isWriteable() {
        return writeable;
    }

    public void setWriteable(boolean writeable) {
        this.writeable = writeable;
    }

    @Override
    public String toString() {
        return "SiteData[id=" + id + ", name=" + name + ", title=" + title + ", doclibId=" + doclibId + ", writeable=" + writeable + "]";
    }
}
