/*
 * Immutable snapshot of a file's modified time, size and checksum, used for both client and server
 * state in the cache. The wrappers in this package store -1 as size and null as checksum when
 * those values are not known. Equality and hashing cover all three fields.
 */
package com.ixlanex.sync.filestore;

import java.util.Objects;

public class Properties {

    public final long modified;
    public final long size;
    public final String checksum;

    public Properties(long modified, long size, String checksum) {
        this.modified = modified;
        this.size = size;
        this.checksum = checksum;
    }

    @Override
    public String toString() {
        return "Props[m=" + modified + ", s=" + size + ", c=" + checksum + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain Properties.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Properties other = (Properties) obj;
        if (this.modified != other.modified) {
            return false;
        }
        if (this.size != other.size) {
            return false;
        }
        // Objects.equals treats two null checksums as equal.
        if (!Objects.equals(this.checksum, other.checksum)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // Each long is folded to an int by XOR of its high and low 32 bits, then mixed in with
        // multiplier 83, consistent with equals.
        hash = 83 * hash + (int) (this.modified ^ (this.modified >>> 32));
        hash = 83 * hash + (int) (this.size ^ (this.size >>> 32));
        hash = 83 * hash + Objects.hashCode(this.checksum);
        return hash;
    }    
}
