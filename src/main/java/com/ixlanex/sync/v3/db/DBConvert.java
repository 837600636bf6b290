/*
 * Static helpers that turn DB entities into the sync model's Element and Change values, tagging
 * each one with its tree's name and master flag. A missing element or parent is written as id -1.
 * A Change is built from the change row's own to-side columns rather than from the linked element,
 * and is always marked ChangeSource.sync.
 */
package com.ixlanex.sync.v3.db;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.Element;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DBConvert {

    public static Element convert(DBTree tree, DBElement e) {
        if (e == null) {
            return null;
        }
        DBElement parent = e.getParent();
        // -1 marks an element with no parent, for example a root element.
        long parentId = parent == null ? -1 : parent.getId();
        return new Element(
            tree.getName(), tree.getMaster(),
            e.getId(), parentId,
            e.getGuid(), e.getPath(),
            new Attributes(
                e.getType(), e.exists(),
                e.getSize(), e.getModified()
            ),
            e.getMasterModified(), e.getIgnore()
        );
    }

    public static Change convert(DBTree tree, DBChange dbChange) {
        if (dbChange == null) {
            return null;
        }
        DBElement toDbElement = dbChange.getElement();
        // A change with no element still yields an Element, with id -1 and parent -1, built only
        // from the change's columns.
        long toDbElementId = toDbElement == null ? -1 : toDbElement.getId();
        DBElement toParentDbElement = toDbElement == null ? null : toDbElement.getParent();
        long parentId = toParentDbElement == null ? -1 : toParentDbElement.getId();
        Element toElement = new Element(
            tree.getName(), tree.getMaster(),
            toDbElementId, parentId,
            dbChange.getGuid(),
            dbChange.getToPath(),
            new Attributes(
                    dbChange.getElementType(), dbChange.getToExists(),
                    dbChange.getToSize(), dbChange.getToModified()
            ),
            dbChange.getToMasterModified(), dbChange.getToIgnore()
        );
        // The source is always ChangeSource.sync, whatever produced the row.
        return new Change(
            dbChange.getId(),
            tree.getName(), tree.getMaster(),
            toElement, dbChange.getChangeType(),
            dbChange.getFrom(), dbChange.getTo(),
            ChangeSource.sync,
            dbChange.getParentGuid(),
            dbChange.isConflict()
        );
    }

    /**
     * Each item of the raw query list must be a DBChange or the cast throws ClassCastException,
     * and a null item becomes a null entry.
     */
    public static List<Change> convertChanges(DBTree tree, List changes) {
        List<Change> out = new LinkedList<Change>();
        for (Object c : changes) {
            out.add(convert(tree, (DBChange) c));
        }
        return out;
    }

    public static List<Element> convertElements(DBTree tree, List elements) {
        List<Element> out = new LinkedList<Element>();
        for (Object e : elements) {
            out.add(convert(tree, (DBElement) e));
        }
        return out;
    }

    /**
     * Equal paths collapse into one entry, so the set can be smaller than the list.
     */
    public static Set<String> convertToPaths(DBTree tree, List elements) {
        Set<String> out = new HashSet<String>();
        for (Object e : elements) {
            out.add(((DBElement) e).getPath());
        }
        return out;
    }
}
