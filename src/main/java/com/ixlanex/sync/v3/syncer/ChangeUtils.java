/*
 * Builds a create Change for an element already in the master tree, with change id -1, source sync
 * and its parent's guid. Both lookups are used without a check, so the guid and the element's
 * parent must be present in the tree.
 */
package com.ixlanex.sync.v3.syncer;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.Tree;

public class ChangeUtils {

    public static Change syntheticMasterCreate(Tree masterTree, String guid) {
        Element createElement = masterTree.getByGuid(guid);
        Element createParentElement = masterTree.getById(createElement.getParentId());
        long changeId = -1;
        return new Change(changeId,
                masterTree.getName(),
                true,
                createElement,
                ChangeType.create,
                null,
                null,
                ChangeSource.sync,
                createParentElement.getGuid(),
                false);
    }
}
