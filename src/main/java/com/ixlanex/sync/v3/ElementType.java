/*
 * Names the three kinds of element; each is-method tests identity against one constant, which is
 * exact for enums.
 */
package com.ixlanex.sync.v3;

/**
 * File, folder or unknown.
 */
public enum ElementType {

    file,
    folder,
    unknown;

    public boolean isFile() {
        return (this == file);
    }

    public boolean isFolder() {
        return (this == folder);
    }
    
    public boolean isUnknown() {
        return (this == unknown);
    }
}
