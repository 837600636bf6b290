/*
 * Orders diffs with creates first, removes last and other types between; diffs of the same type go
 * by path, descending for removes so "/a/x" comes before "/a", ascending otherwise. Two different
 * types that are neither create nor remove compare equal.
 */
package com.ixlanex.sync.v3.syncer;

import java.util.Comparator;

public class DiffComparator implements Comparator<Diff> {

    @Override
    public int compare(Diff a, Diff b) {
        if (a.type == b.type) {
            if (a.type.isRemove()) {
                return b.path.compareTo(a.path);
            }
            else {
                return a.path.compareTo(b.path);
            }
        }
        else if (a.type.isCreate()) {
            return -1;
        }
        else if (b.type.isCreate()) {
            return 1;
        }
        else if (a.type.isRemove()) {
            return 1;
        }
        else if (b.type.isRemove()) {
            return -1;
        }
        else {
            return 0;
        }
    }

}
