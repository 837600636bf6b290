/*
 * Persistence contract that TreeDataImpl relies on. Elements are addressable by id, guid and path,
 * children are reached through a visitor, and pending changes can be searched by element and type.
 * TreeDataImpl passes expectToExist false where a missing element is an allowed outcome, then
 * checks for null.
 */
package com.ixlanex.sync.v3;

import java.util.List;
import java.util.Set;

public interface TreeDataStore
{
    String getName();

    boolean isMaster();

    boolean isSlave();

    Element addElement(String guid, long parentId, String path, Attributes attributes, boolean ignore);

    void removeElement(Element element);

    void updateElement(Element prev, Element next);

    void forChildPaths(Element parent, ElementVisitor visitor);

    Element getElementById(long id);

    Element getElementById(long id, boolean expectToExist);

    Element getElementByGuid(String guid);

    Element getElementByGuid(String guid, boolean expectToExist);

    Element getElementByPath(String path);

    Element getElementByPath(String path, boolean expectToExist);

    Set<String> getPaths();

    Change addChange(Element element, ChangeType changeType, String from, String to, ChangeSource changeSource, String parentGuid);

    void updateChange(Change oldChange, Change newChange);

    void removeChange(Change change);

    List<Change> removeChanges(Element element);

    Change findChange(Element element, ChangeType changeType);

    List<Change> getChanges();

    void dump();
}
