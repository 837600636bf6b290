/*
 * Value object for one difference between two trees, read by DiffCollapser and DiffComparator: a
 * change type, guid, path and attributes, with from and to used for moves. matched is a mutable
 * flag set during collapsing. equals and hashCode cover the six final fields but not matched, so
 * flagging a diff leaves its equality and hash unchanged.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.ChangeType;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Diff {

    final static private Logger LOGGER = LoggerFactory.getLogger(Diff.class);

    public final ChangeType type;
    public final String guid;
    public final String path;
    public final String from;
    public final String to;
    public final Attributes attributes;
    public boolean matched; // marked as matched during collapse

    /**
     * Leaves from and to null; the move ordering in DiffCollapser dereferences both, so this form
     * suits diffs of other types.
     */
    public Diff(ChangeType type, String guid, String path, Attributes attributes) {
        this.type = type;
        this.guid = guid;
        this.path = path;
        this.from = null;
        this.to = null;
        this.attributes = attributes;
        LOGGER.trace("<init> " + this);
    }

    /**
     * DiffCollapser uses this form for moves, with from as the old path and to as the new one, and
     * for updates, where from repeats path and to is null.
     */
    public Diff(ChangeType type, String guid, String path, String from, String to, Attributes attributes) {
        this.type = type;
        this.guid = guid;
        this.path = path;
        this.from = from;
        this.to = to;
        this.attributes = attributes;
        LOGGER.trace("<init> " + this);
    }

    @Override
    public String toString() {
        return "Diff[" + "type=" + type + ",guid=" + guid + ",path=" + path + ",from=" + from + ",to=" + to +
                ",attributes=" + attributes + "]";
    }

    @Override
    public int hashCode() {
        // Multiplier-71 polynomial over the same fields equals compares, keeping the two
        // consistent.
        int hash = 7;
        hash = 71 * hash + Objects.hashCode(this.type);
        hash = 71 * hash + Objects.hashCode(this.guid);
        hash = 71 * hash + Objects.hashCode(this.path);
        hash = 71 * hash + Objects.hashCode(this.from);
        hash = 71 * hash + Objects.hashCode(this.to);
        hash = 71 * hash + Objects.hashCode(this.attributes);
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
        final Diff other = (Diff) obj;
        // ChangeType values are compared by identity, as enum constants.
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.guid, other.guid)) {
            return false;
        }
        if (!Objects.equals(this.path, other.path)) {
            return false;
        }
        if (!Objects.equals(this.from, other.from)) {
            return false;
        }
        if (!Objects.equals(this.to, other.to)) {
            return false;
        }
        if (!Objects.equals(this.attributes, other.attributes)) {
            return false;
        }
        return true;
    }


}
