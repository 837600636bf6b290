/*
 * Builds a ReposNodeMap of repository content below rootPath for a set of relative paths.
 * walk(PathSet) first records a null entry for each ordinary path, then fetches each path's object
 * and first parent through the ReposHttpAPI and descends folders in batches of getDescendants
 * trees, passing every object reached to visit. visit turns documents and folders that pass the
 * type, aspect and working-copy checks into ReposNode entries keyed by root-relative path,
 * overwriting the null placeholder. A requested path whose object yields no node keeps its null
 * entry.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.PathSet;

import java.util.Iterator;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposWalker {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposWalker.class);

    /**
     * Levels fetched per getDescendants call; objects at the last fetched level are handed back to
     * walk(Folder, CmisObject), which starts a fresh call from them, so trees deeper than this are
     * still covered.
     */
    private static final int GET_DESCENDANTS_DEPTH = 7;

    private final ReposAccount account;
    private final String rootPath;
    private final ReposNodeMap map;
    private final ReposFilters filters;

    private final ReposHttpAPI api;


    /**
     * Takes the account and subscription id from the subscription and delegates to the full
     * constructor.
     */
    public ReposWalker(ReposSubscription subscription, String rootPath, ReposNodeMap map, ReposFilters filters) {
        this(subscription.getSubscriber().getAccount(), rootPath, subscription.getSubscriptionId(), map, filters);
    }

    public ReposWalker(ReposAccount account, String rootPath, String subscriptionId, ReposNodeMap map, ReposFilters filters) {
        this.account = account;
        this.rootPath = rootPath;
        this.map = map;
        this.filters = filters;
        this.api = ReposHttpFactory.create(account, subscriptionId);
    }

    public void walk(PathSet pathSet) {
        LOGGER.trace("walk " + account + " " + pathSet.size() + " paths");
        for (String path : pathSet) {
            // The null placeholder marks each requested path as seen, so a path whose object is
            // not visited later stays in the map with no node; the "", ".", ".." and "/" entries
            // get no placeholder but are still walked in the second loop.
            if (path.equals("") || path.equals(".") || path.equals("..") || path.equals("/")) {
                // ignore
            }
            else {
                map.put(path, null);
            }
        }
        for (String path : pathSet) {
            // rootPath is prefixed as is, so with root "/r" the path "/a.txt" becomes "/r/a.txt",
            // and _visit later strips exactly rootPath.length() characters again.
            String absPath = rootPath + path;
            LOGGER.trace("walk " + absPath);
            CmisObject object = api.getObjectByPath(absPath);
            Folder parent = null;
            // Only the first returned parent is used as the node's parent; parent stays null when
            // the object is not fileable or no parent comes back.
            if (object instanceof FileableCmisObject) {
                List<Folder> parents = api.getParents((FileableCmisObject) object);
                if (parents.size() > 0) {
                    parent = parents.get(0);
                }
            }
            walk(parent, object);
        }
    }

    /**
     * Visits the object itself, then for a folder fetches GET_DESCENDANTS_DEPTH levels below it in
     * one call and walks them with one level less, since the first level of the batch uses one up.
     */
    private void walk(Folder parent, CmisObject object) {
        visit(parent, object);
        if (object instanceof Folder) {
            Folder folder = (Folder) object;
            List<Tree<FileableCmisObject>> descendants =
                    api.getDescendants(folder, GET_DESCENDANTS_DEPTH);
            walk(folder, descendants, GET_DESCENDANTS_DEPTH - 1);
        }
    }

    /**
     * depth counts how many more levels may still be read from this batch. Trace with 7:
     * first-level items run with 6, their children with 5, down to level-six items with 1;
     * level-seven items arrive with 0 and go to walk(parent, object), which visits them and
     * fetches their descendants in a new call. parent is the folder whose children are being
     * iterated in every branch.
     */
    private void walk(Folder parent, List<Tree<FileableCmisObject>> descendants, int depth) {
        for (Tree<FileableCmisObject> tree : descendants) {
            CmisObject object = tree.getItem();
            if (depth > 0) {
                visit(parent, object);
                if (object instanceof Folder) {
                    Folder folder = (Folder) object;
                    walk(folder, tree.getChildren(),depth - 1);
                }
            }
            else {
                walk(parent, object);
            }
        }
    }

    /**
     * Logs and swallows any failure for a single object so that one bad node does not stop the
     * rest of the walk; the failing object gets no entry from this call.
     */
    private void visit(Folder parent, CmisObject object) {
        try {
            _visit(parent, object);
        } catch (Exception e) {
            LOGGER.error("visit " + object + " => caught", e);
        }
    }

    private void _visit(Folder parent, CmisObject object) {
        // getAlfrescoType throws for a type id without a colon; visit catches that and the object
        // is skipped.
        String cmisTypeId = object.getType().getId();
        String typeId = getAlfrescoType(cmisTypeId);
        if (filters.getTypesFilter().isExcluded(typeId)) {
            LOGGER.trace("visit " + object + " => ignoring filtered node type");
            return;
        }
        // Aspects are checked only after the type filter, and any excluded aspect skips the node
        // even if its type passes; aspect ids without a colon reach the filter unchanged, since
        // getAlfrescoType would reject them.
        List<SecondaryType> secondaryTypes = object.getSecondaryTypes();
        if (secondaryTypes != null) {
            for (SecondaryType secondaryType : secondaryTypes) {
                String aspectId = secondaryType.getId();
                if (aspectId.indexOf(":") != -1) {
                    aspectId = getAlfrescoType(aspectId);
                }
                if (filters.getAspectsFilter().isExcluded(aspectId)) {
                    LOGGER.trace("visit " + object + " => ignoring filtered node aspect");
                    return;
                }
            }
        }
        if (isWorkingCopy(object)) {
            LOGGER.trace("visit " + object + " => ignoring working copy");
            return;
        }
        ElementType eType;
        String absPath;
        long size;
        // Only folders and documents become nodes; folders get size -1, and documents take their
        // first path, so a document filed in several folders is recorded under that one path.
        if (object instanceof Folder) {
            Folder folder = (Folder) object;
            eType = ElementType.folder;
            absPath = folder.getPath();
            size = -1;
        }
        else
        if (object instanceof Document) {
            Document document = (Document) object;
            eType = ElementType.file;
            absPath = document.getPaths().get(0);
            size = ReposUtils.getContentStreamLength(object);
        }
        else {
            LOGGER.trace("visit " + object + " => ignoring type");
            return;
        }
        // Strips the root prefix: with root "/r", "/r/d/a.txt" gives "/d/a.txt", and the root
        // folder itself gives "", which is stored as "/".
        String path = absPath.substring(rootPath.length());
        if (path.length() == 0) {
            path = "/";
        }
        String guid = ReposUtils.getGuid(object);
        // parentGuid is null when walk found no parent, as for an object reached through
        // walk(PathSet) without one.
        String parentGuid = (parent == null) ? null : ReposUtils.stripVersion(parent.getId());
        boolean exists = true;

        long modified = object.getLastModificationDate().getTimeInMillis();

        Attributes attributes = new Attributes(eType, exists, size, modified);
        ReposNode node = new ReposNode(path, guid, parentGuid, attributes);
        LOGGER.trace("visit " + object + " => " + node);

        // Replaces the placeholder written by walk(PathSet) for requested paths and adds entries
        // for descendants reached below them.
        map.put(path, node);
    }

    /**
     * Gets whether the object is a working copy.
     *
     * @return   whether the object is a working copy
     */
    private boolean isWorkingCopy(CmisObject cmisObject) {
        boolean isWorkingCopy = false;
        List<SecondaryType> secondaryTypes = cmisObject.getSecondaryTypes();
        if (secondaryTypes != null) {
            for (SecondaryType secondaryType : secondaryTypes) {
                // Matches the full CMIS secondary type id with its "P:" prefix, unlike the aspect
                // filter above, which sees ids converted by getAlfrescoType.
                if (secondaryType.getId().equals("P:cm:workingcopy")) {
                    isWorkingCopy = true;
                    break;
                }
            }
        }
        return isWorkingCopy;
    }

    /**
     * Converts a CMIS type id to an Alfresco type id.
     *
     * @param cmisTypeId   CMIS type id
     * @return Alfresco type id
     */
    private String getAlfrescoType(String cmisTypeId) {
        // Example: "D:cm:content" has colons at 1 and 4, so the text after the first,
        // "cm:content", is returned; an id with a single colon such as "cm:content" is returned
        // unchanged.
        int idx1 = cmisTypeId.indexOf(":");
        int idx2 = cmisTypeId.lastIndexOf(":");

        if (idx1 == -1) {
            throw new IllegalArgumentException("Invalid type Id " + cmisTypeId);
        }

        String alfrescoType;
        if (idx1 == idx2) {
            alfrescoType = cmisTypeId;
        } else {
            alfrescoType = cmisTypeId.substring(idx1 + 1);
        }

        return alfrescoType;
    }

}
