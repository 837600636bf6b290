/*
 * Builds a filter over a list of changes relative to one reference change and returns the first
 * change that passes it. The constructor fixes two criteria from the reference change: its element
 * type, and a tree name that must differ. The chained builder calls then add more criteria, each
 * copied from the reference change, and find applies them all. A criterion left null is not
 * tested, so the filter only narrows as builder methods are called.
 */
package com.ixlanex.sync.v3;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changes where clause builder
 * <p>
 * Select changes which:
 * <ul><li>matches the given change type</li><li>isn't in the same tree as the given change</li></ul>
 */
public class ChangesWhere {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangesWhere.class);

    /**
     * Passed as the optional fifth argument to check to invert the comparison; check looks only at
     * whether that extra argument is present.
     */
    private static final boolean NOT = true;

    private final List<Change> changes;
    private final Change change;

    /**
     * Taken from the reference change and tested inverted, so the reference change and any other
     * change from its own tree never match.
     */
    private String notTreeName;
    private ElementType elementType;
    private ChangeType changeType;
    private String guid;
    private String path;
    private String name;
    private Long size;

    public ChangesWhere(List<Change> changes, Change change) {
        this.changes = changes;
        this.change = change;
        this.elementType = change.getElementType();
        this.notTreeName = change.getTreeName();
    }

    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("ChangesWhere[");
        out.append("tree!=").append(notTreeName);
        out.append(",fType=").append(elementType);
        if (changeType != null) {
            out.append(",cType=").append(changeType);
        }
        if (guid != null) {
            out.append(",guid=").append(guid);
        }
        if (path != null) {
            out.append(",path=").append(path);
        }
        if (name != null) {
            out.append(",name=").append(name);
        }
        if (size != null) {
            out.append(",size=").append(size);
        }
        out.append("]");
        return out.toString();
    }

    public ChangesWhere sameGuid() {
        this.guid = change.getGuid();
        return this;
    }

    public ChangesWhere samePath() {
        this.path = change.getToPath();
        return this;
    }

    public ChangesWhere sameName() {
        this.name = Utils.toName(change.getToPath());
        return this;
    }

    /**
     * The is-methods all write one field, so when several are chained only the last one counts.
     */
    public ChangesWhere isCreate() {
        this.changeType = ChangeType.create;
        return this;
    }

    public ChangesWhere isRemove() {
        this.changeType = ChangeType.remove;
        return this;
    }

    public ChangesWhere isUpdate() {
        this.changeType = ChangeType.update;
        return this;
    }

    public ChangesWhere isRename() {
        this.changeType = ChangeType.rename;
        return this;
    }

    public ChangesWhere isReparent() {
        this.changeType = ChangeType.reparent;
        return this;
    }

    /**
     * Clears the element-type criterion; if this runs before sameSize, sameSize then sets no size,
     * because sameSize acts only when the type is file.
     */
    public ChangesWhere anyType() {
        this.elementType = null;
        return this;
    }

    /**
     * Size is compared only for files; for a folder or unknown type the size criterion stays unset
     * and is not tested.
     */
    public ChangesWhere sameSize() {
        if (elementType == ElementType.file) {
            this.size = change.getToSize();
        }
        return this;
    }

    /**
     * Returns the first change in list order for which no check asks for a skip, or null when none
     * qualifies or the list is empty; the or-chain stops at the first failing criterion.
     */
    public Change find() {
        for (Change c : changes) {
            if (check(c, "!treeName", notTreeName, c.getTreeName(), NOT)
                    || check(c, "elementType", elementType, c.getElementType())
                    || check(c, "changeType", changeType, c.getChangeType())
                    || check(c, "guid", guid, c.getGuid())
                    || check(c, "path", path, c.getToPath())
                    || check(c, "name", name, Utils.toName(c.getToPath()))
                    || check(c, "size", size, c.getToSize())
                    ) {
                continue;
            }
            LOGGER.trace("find " + this + " => " + c);
            return c;
        }
        LOGGER.trace("find " + this + " => null");
        return null;
    }

    /**
     * Returns true if the change should be skipped: the expected value is set and
     * differs from the actual one (or equals it when negated).
     */
    private boolean check(Change change, String name, Object expected, Object actual, boolean... negate) {
        if (expected != null) {
            boolean result = expected.equals(actual);
            if (negate.length > 0) {
                if (result) {
                    return true;
                }
            }
            else {
                if (!result) {
                    return true;
                }
            }
        }
        return false;
    }
}
