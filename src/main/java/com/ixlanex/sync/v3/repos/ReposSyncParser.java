/*
 * Turns the "changes" array of a ready sync response into Change objects for one subscription
 * root. For each entry, the configured home-folder prefix is cut from its paths and its node type
 * is mapped to folder or file. Its change type comes from the entry type combined with whether the
 * old and new paths lie under the root. Moves and renames that cross the root boundary become
 * create, remove or subscription-level changes, and toRelative rebuilds full paths when the
 * subscription itself moves. Change ids come from a static counter that keeps growing across
 * calls.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Attributes;
import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.ChangeSource;
import com.ixlanex.sync.v3.ChangeType;
import com.ixlanex.sync.v3.Element;
import com.ixlanex.sync.v3.ElementType;
import com.ixlanex.sync.v3.Utils;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposSyncParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposSyncParser.class);

    /**
     * Process-wide counter; ids start at 1 and keep increasing across responses without being
     * reset.
     */
    private static long nextChangeId = 1L;

    public static List<Change> parseChanges(JSONObject object, String rootPath, ReposAccount account) {
        LOGGER.trace("parseChanges rootPath=" + rootPath + " " + object.toJSONString());
        List<Change> changes = new LinkedList<Change>();
        JSONArray array = (JSONArray)object.get("changes");
        for (Object obj: array) {
            JSONObject e = (JSONObject)obj;
            //
            // Parse change:
            //
            String type    = (String)e.get("type");
            String guid    = (String)e.get("nodeId");
            String pathAbs = (String)e.get("path");
            String toPathAbs = (String)e.get("toPath");
            // For a label "Home" the prefix is "/Home", so "/Home/Sites/a" becomes "/Sites/a"; the
            // cut is by length only and the text is not compared.
            String companyHomePrefix = "/" + account.getLabelCompanyHome();
            String path = pathAbs.substring(companyHomePrefix.length());
            String toPath = toPathAbs == null ? null : toPathAbs.substring(companyHomePrefix.length());
            String nodeType  = (String)e.get("nodeType");
            // The first parent id, or null when the array is empty; toParentGuid becomes null the
            // same way.
            String parentGuid = first((JSONArray)e.get("parentNodeIds"));
            String toParentGuid = first((JSONArray)e.get("toParentNodeIds"));
            // These numbers arrive as BigInteger, so the casts and longValue yield plain longs.
            long   masterModified = ((BigInteger)e.get("nodeTimestamp")).longValue();
            long   size           = ((BigInteger)e.get("size")).longValue();
            //
            // Additional fields inferred or supplied later:
            //
            ElementType eType;
            ChangeType  changeType;
            String from = null;
            String to   = null;
            //
            // Validate & Collate:
            //
            if (type == null) {
                throw new IllegalStateException("null type");
            }
            if (guid == null) {
                throw new IllegalStateException("null guid");
            }
            // Folders map to folder and both content types map to file; any other node type aborts
            // the whole parse.
            switch (nodeType) {
                case "cm:folder":
                     eType = ElementType.folder;
                     break;
                case "cm:content":
                case "cm:document":
                     eType = ElementType.file;
                     break;
                default:
                    throw new IllegalStateException("unexpected nodeType " + nodeType);
            }
            // With root "/Sites/a", "/Sites/a/x" is inside (length 10 > 9, char 8 is '/'),
            // "/Sites/abc" is outside (char 8 is 'b'), and "/Sites/a/" is outside because the root
            // itself needs at least one more character.
            boolean pathInside      = path.startsWith(rootPath) && path.length() > (rootPath.length() + 1)
                                    && (rootPath.endsWith("/") || path.charAt(rootPath.length()) == '/');
            // Same test on the destination; a null toPath counts as outside.
            boolean toPathInside    = toPath != null && toPath.startsWith(rootPath) && toPath.length() > (rootPath.length() + 1)
                                    && (rootPath.endsWith("/") || toPath.charAt(rootPath.length()) == '/');
            boolean pathOutside     = !pathInside; // i.e. outside or partially outside
            boolean toPathOutside   = !toPathInside;
            LOGGER.trace("parseChanges rootPath : " + rootPath);
            LOGGER.trace("parseChanges path     : " + path + " [" + pathInside + "]");
            LOGGER.trace("parseChanges toPath   : " + toPath + " [" + toPathInside + "]");
            switch (type) {
                case "CREATE_REPOS":
                     changeType = ChangeType.create;
                     break;
                case "UPDATE_REPOS":
                     changeType = ChangeType.update;
                     break;
                case "DELETE_REPOS":
                     // A delete outside the root, such as of the root folder itself, ends the
                     // subscription instead of removing one element.
                     if (pathOutside) {
                         changeType = ChangeType.removeSubscription;
                     } else {
                         changeType = ChangeType.remove;
                     }
                     break;
                case "RENAME_REPOS":
                     if (pathOutside) {
                         changeType = ChangeType.moveSubscription;
                         // The subscription itself moved, so from and to carry the full old and
                         // new paths of the root.
                         String[] relative = toRelative(path, toPath, rootPath, account);
                         from = relative[0];
                         to   = relative[1];
                     } else {
                         changeType = ChangeType.rename;
                         // Inside the root, the old and new paths lose their trailing slash and go
                         // through Utils.toName to give from and to.
                         from = Utils.toName(stripTrailingSlash(path));
                         to   = Utils.toName(stripTrailingSlash(toPath));
                     }
                     break;
                case "MOVE_REPOS":
                     // When both ends are inside, the element stays and only its parent ids
                     // change. Leaving the root removes it, entering builds it as a new tree, and
                     // both ends outside moves the subscription.
                     if (pathInside && toPathInside) {
                         changeType = ChangeType.reparent;
                         from = parentGuid;
                         to   = toParentGuid;
                     } else {
                         if (pathInside && toPathOutside) {
                             changeType = ChangeType.remove;
                         } else if (pathOutside && toPathInside) {
                             changeType =  ChangeType.createTree;
                             // The element path is built from the destination, since the source
                             // lies outside the root.
                             path = toPath;
                         } else { // pathOutside && toPathOutside
                             changeType = ChangeType.moveSubscription;
                             String[] relative = toRelative(path, toPath, rootPath, account);
                             from = relative[0];
                             to   = relative[1];
                         }
                     }
                     break;
                default:
                    throw new IllegalStateException("unexpected changeType " + type);
            }

            //
            // Build change:
            //
            long     changeId = nextChangeId++;

            // Every change built here is tagged as coming from the master "repos" tree.
            String   treeName = "repos";
            boolean	 treeIsMaster = true;

            // -1 marks the element id as unknown.
            long     elementId = -1L;

            // The attributes carry the element type, master flag, size and server timestamp read
            // above.
            Attributes attributes = new Attributes(eType, treeIsMaster, size, masterModified);

            //
            // Subscription-level changes get a placeholder element path.
            //
            String elementPath = ((changeType == ChangeType.moveSubscription
                                || changeType == ChangeType.removeSubscription
                                || path == null)
                                ? "dummyPath"
                                : stripTrailingSlash(path.substring(rootPath.length())));

            // Built with id -1 and the node guid; elementPath is relative to the root, so
            // "/Sites/a/x/" under "/Sites/a" gives "/x".
            Element element = new Element(treeName, treeIsMaster, elementId, -1L, guid, elementPath, attributes, masterModified, false);


            // parentGuid is the source parent in every case, including createTree where path was
            // switched to the destination.
            Change change = new Change(	changeId, treeName, treeIsMaster, element, changeType, from, to, ChangeSource.user, parentGuid, false);
            LOGGER.trace("parseChanges " + change);
            changes.add(change);
        }
        return changes;
    }

    /**
     * Null for an empty array, otherwise the first entry cast to String.
     */
    private static String first(JSONArray array) {
        return array.isEmpty() ? null : (String)array.get(0);
    }

    /**
     * Handles two cases. If from starts with root, out[0] is from without its trailing slash, and
     * the remainder below root is appended to to. If root starts with from, the part of root below
     * from is appended to both. For from "/Sites/", root "/Sites/a" and to "/Docs/" the result is
     * "/Sites/a" and "/Docs/a". Renaming the root itself, from "/Sites/a/" to "/Sites/b/", gives
     * "/Sites/a" and "/Sites/b". A null to yields a null second entry.
     */
    public static String[] toRelative(String from, String to, String root, ReposAccount account) {

        String[] out;

        if (from.startsWith(root)) {
            String suffix = stripTrailingSlash(from.substring(root.length()));
            LOGGER.trace("toRelative suffix=" + suffix);
            out = new String[]  {
                        stripTrailingSlash(from),
                        to == null ? null : stripTrailingSlash(to)  + suffix
                    };
        } else if (root.startsWith(from)) {
            String suffix = "/" + root.substring(from.length());
            LOGGER.trace("toRelative suffix=" + suffix);
            out = new String[]  {
                          stripTrailingSlash(from) + suffix,
                          to == null ? null : stripTrailingSlash(to)  + suffix
                  };
        } else {
            // Paths that share no prefix relation with the root cannot be mapped, so the parse
            // fails here.
            throw new IllegalArgumentException("from=" + from + " root=" + root);
        }
        LOGGER.trace("toRelative "
                + from + " -> " + to
                + " "
                + root + " : "
                + out[0] + " -> " + out[1]);
        return out;
    }

    /**
     * Removes one trailing slash only, so "/a//" becomes "/a/".
     */
    public static String stripTrailingSlash(String in) {
        return in.endsWith("/") ? in.substring(0 , in.length() -1) : in;
    }

}
