/*
 * Reduces a list of remove, create, move and update diffs in place to a shorter, ordered list.
 * collapse pairs removes with creates that look like the same item into moves, appends those,
 * flags moves and removes implied by an ancestor's move or remove as well as folder updates,
 * deletes every flagged diff, then sorts. The matching steps only set Diff.matched; the list
 * itself changes when the new moves are appended, in removeMatches and in the final sort. The
 * comparator reads the list to find moves whose target lies inside a created folder.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiffCollapser {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiffCollapser.class);

    /**
     * The caller's list, changed in place by collapse.
     */
    private final List<Diff> diffs;
    /**
     * Moves and updates found by the pairing passes, held apart while diffs is being iterated; it
     * is never cleared, so a second collapse call would append them again.
     */
    private final List<Diff> moves = new LinkedList<>();

    protected enum Property {
        type,
        parent,
        name,
        extension,
        size
    }

    /**
     * Rank of each change type for sorting, indexed by ordinal; a type not assigned below keeps 0
     * and would sort ahead of moves.
     */
    public static final int TYPE_ORDER[] = new int[ChangeType.values().length];

    // sort order by change type: moves, then creates, removes and updates
    static {
        TYPE_ORDER[ChangeType.move.ordinal()] = 1;
        TYPE_ORDER[ChangeType.create.ordinal()] = 2;
        TYPE_ORDER[ChangeType.remove.ordinal()] = 3;
        TYPE_ORDER[ChangeType.update.ordinal()] = 4;
    }

    /**
     * Orders moves first, then creates together with moves into created folders, then removes,
     * then updates; within a rank, path order puts parents before children for creates and
     * children before parents for removes and updates.
     */
    private final Comparator comparator = new Comparator() {

        @Override
        public int compare(Object o1, Object o2) {
            Diff a = (Diff) o1;
            Diff b = (Diff) o2;
            int result;
            int orderA = typeOrder(a);
            int orderB = typeOrder(b);
            if (orderA != orderB) {
                result = orderA - orderB;
                LOGGER.trace("compare type => " + result + "\n  " + o1 + "\n  " + o2);
            }
            else if (a.type != b.type || intoCreatedFolder(a)) {
                // A move whose target lies under a created folder must follow that create: it
                // sorts with the creates, by its target, after its folder's path.
                result = (a.type == ChangeType.move ? a.to : a.path).compareTo(b.type == ChangeType.move ? b.to : b.path);
                LOGGER.trace("compare into created folder => " + result + "\n  " + o1 + "\n  " + o2);
            }
            else
                switch (a.type) {
                case create:
                    // Ascending path puts a created folder before anything created inside it, e.g.
                    // "/n" before "/n/x".
                    result = a.path.compareTo(b.path);
                    LOGGER.trace("compare create => " + result + "\n  " + o1 + "\n  " + o2);
                    break;
                case move:
                    // b's target lies under a's target, so a sorts first and its move lands before
                    // b moves below it.
                    if (b.to.startsWith(a.to + "/")) {
                        result = a.to.compareTo(b.to);
                        LOGGER.trace("compare move.to(1) => " + result + "\n  " + o1 + "\n  " + o2);
                    }
                    else
                    if (b.from.startsWith(a.from + "/")) {
                        // Reached only when b.to is not under a.to; the negated comparison puts b
                        // first, moving it out from under a's source before a itself moves.
                        result = -a.from.compareTo(b.from);
                        LOGGER.trace("compare move.from(1) => " + result + "\n  " + o1 + "\n  " + o2);
                    }
                    else
                    if (a.to.startsWith(b.to + "/")) {
                        // The two cases above with a and b swapped, so the result agrees with
                        // compare(b, a).
                        result = a.to.compareTo(b.to);
                        LOGGER.trace("compare move.to(2) => " + result + "\n  " + o1 + "\n  " + o2);
                    }
                    else
                    if (a.from.startsWith(b.from + "/")) {
                        result = -a.from.compareTo(b.from);
                        LOGGER.trace("compare move.from(2) => " + result + "\n  " + o1 + "\n  " + o2);
                    }
                    else
                    {
                        // Unrelated moves go by descending source path.
                        result = -a.from.compareTo(b.from);
                        LOGGER.trace("compare move.default => " + result + "\n  " + o1 + "\n  " + o2);
                    }
                    break;

                default:
                    // Removes and updates go by descending path, so "/a/x" is handled before "/a".
                    result = -a.path.compareTo(b.path);
                    LOGGER.trace("compare default => " + result + "\n  " + o1 + "\n  " + o2);
                    break;

            }
            return result;
        }

        private int typeOrder(Diff d) {
            // A move into a created folder takes the create rank so it can be ordered after that
            // create.
            return TYPE_ORDER[(intoCreatedFolder(d) ? ChangeType.create : d.type).ordinal()];
        }

        private boolean intoCreatedFolder(Diff d) {
            // Scans the whole list for a create whose path is a folder prefix of the move's
            // target, e.g. a move to "/n/x" against a create of "/n"; the "/" keeps "/nx" from
            // matching.
            return d.type == ChangeType.move && diffs.stream().anyMatch(c -> moveIntoCreatedFolder(d, c));
        }

        private boolean moveIntoCreatedFolder(Diff a, Diff b) {
            if (a.type == ChangeType.move && b.type == ChangeType.create && a.to.startsWith(b.path + "/")) {
                return true;
            }
            return false;
        }

    };

    public DiffCollapser(List<Diff> diffs) {
        this.diffs = diffs;
    }

    /**
     * The four-property passes run before the three-property ones, so each remove meets its
     * closest candidate first. The new moves are appended before matchTreeMoves so they too can be
     * folded under an ancestor's move, and removeMatches runs before the sort so the comparator
     * sees only surviving diffs.
     */
    public void collapse() {
        LOGGER.trace("collapse " + diffs.size());

        // Pass 1 finds renames in place: a remove of "/a/r.doc" and a create of "/a/s.doc" with
        // equal type and size become a move. Pass 2 finds moves between folders under the same
        // name.
        matchRemoveCreateSame(Property.type, Property.parent, Property.extension, Property.size);
        matchRemoveCreateSame(Property.type, Property.name, Property.extension, Property.size);
        matchRemoveCreateSame(Property.type, Property.parent, Property.name, Property.size);
        // From here each set has three properties; passes without size let a pair differ in
        // content and also queue an update.
        matchRemoveCreateSame(Property.type, Property.parent, Property.size);
        matchRemoveCreateSame(Property.type, Property.extension, Property.size);
        matchRemoveCreateSame(Property.type, Property.parent, Property.extension);
        matchRemoveCreateSame(Property.type, Property.name, Property.extension);
        matchRemoveCreateSame(Property.type, Property.name, Property.size);

        diffs.addAll(moves);

        matchTreeMoves();
        matchTreeRemoves();
        ignoreFolderUpdates();
        removeMatches();

        diffs.sort(comparator);
    }

    /**
     * Each unmatched remove pairs with the first unmatched create that agrees on every listed
     * property; both are flagged and a move from the remove's path to the create's path is queued,
     * keeping the remove's guid and attributes.
     */
    private void matchRemoveCreateSame(Property... props) {
        for (Diff aDiff : diffs) {
            if (aDiff.matched || !aDiff.type.isRemove()) {
                continue;
            }
            l1: for (Diff bDiff : diffs) {
                if (bDiff.matched || !bDiff.type.isCreate()) {
                    continue;
                }
                boolean matchedSize = false;
                for (Property p : props) {
                    Object aValue, bValue;
                    switch (p) {
                        case type:
                            aValue = aDiff.attributes.getType();
                            bValue = bDiff.attributes.getType();
                            break;
                        case parent:
                            aValue = Utils.toParent(aDiff.path);
                            bValue = Utils.toParent(bDiff.path);
                            break;
                        case name:
                            aValue = Utils.stripExtension(Utils.toName(aDiff.path));
                            bValue = Utils.stripExtension(Utils.toName(bDiff.path));
                            break;
                        case extension:
                            aValue = Utils.toExtension(Utils.toName(aDiff.path));
                            bValue = Utils.toExtension(Utils.toName(bDiff.path));
                            break;
                        case size:
                            aValue = aDiff.attributes.getSize();
                            bValue = bDiff.attributes.getSize();
                            matchedSize = true;
                            break;
                        default:
                            throw new IllegalStateException("unexpected property " + p);
                    }
                    // Null-safe equality: two nulls match, a single null does not.
                    if ((aValue == null && bValue != null) || (aValue != null && !aValue.equals(bValue))) {
                        // did not match one property
                        continue l1;
                    }
                }
                LOGGER.trace("matchRemoveCreateSame " + Arrays.toString(props));
                LOGGER.trace("  " + aDiff.path + " : " + aDiff.attributes.getSize());
                LOGGER.trace("  " + bDiff.path + " : " + bDiff.attributes.getSize());
                aDiff.matched = true;
                bDiff.matched = true;
                moves.add(new Diff(ChangeType.move, aDiff.guid, aDiff.path, aDiff.path, bDiff.path, aDiff.attributes));
                // Without size in the set the content may differ, so an update carrying the
                // create's attributes follows the move at the new path.
                if (!matchedSize) {
                    moves.add(new Diff(ChangeType.update, aDiff.guid, bDiff.path, bDiff.path, null, bDiff.attributes));
                }
                // a remove pairs with at most one create
                break;
            }
        }
    }

    /**
     * Flags any move whose source and target both lie under another unflagged move's source and
     * target, e.g. "/a/c" to "/b/c" under "/a" to "/b", since moving the ancestor already carries
     * it.
     */
    private void matchTreeMoves() {
        for (Diff aDiff : diffs) {
            if (aDiff.matched || !aDiff.type.isMove()) {
                continue;
            }
            for (Diff bDiff : diffs) {
                if (bDiff.matched || !bDiff.type.isMove()) {
                    continue;
                }
                if (bDiff.from.startsWith(aDiff.from + "/") && bDiff.to.startsWith(aDiff.to + "/")) {
                    LOGGER.trace("matchTreeRemoves");
                    LOGGER.trace("  " + aDiff.path);
                    LOGGER.trace("  " + bDiff.path);
                    bDiff.matched = true;
                }
            }
        }
    }

    /**
     * Flags removes below another unflagged remove, e.g. "/a/x" under "/a"; the "/" suffix keeps
     * "/ab" from counting as under "/a".
     */
    private void matchTreeRemoves() {
        for (Diff aDiff : diffs) {
            if (aDiff.matched || !aDiff.type.isRemove()) {
                continue;
            }
            for (Diff bDiff : diffs) {
                if (bDiff.matched || !bDiff.type.isRemove()) {
                    continue;
                }
                if (bDiff.path.startsWith(aDiff.path + "/")) {
                    LOGGER.trace("matchTreeRemoves");
                    LOGGER.trace("  " + aDiff.path);
                    LOGGER.trace("  " + bDiff.path);
                    bDiff.matched = true;
                }
            }
        }
    }

    /**
     * Folder updates are flagged here and so dropped by removeMatches.
     */
    private void ignoreFolderUpdates() {
        for (Diff d : diffs) {
            if (!d.matched && d.type.isUpdate() && d.attributes.isFolder()) {
                d.matched = true;
            }
        }
    }

    private void removeMatches() {
        // Iterates a copy so removing from diffs does not disturb the loop; remove(Object) deletes
        // the first element equal to d by Diff.equals.
        List<Diff> copy = new LinkedList<Diff>(diffs);
        for (Diff d : copy) {
            if (d.matched) {
                diffs.remove(d);
            }
        }
    }

}
