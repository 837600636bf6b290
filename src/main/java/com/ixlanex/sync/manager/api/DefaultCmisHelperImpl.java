/*
 * Looks up CMIS folders and sites through an OpenCMIS session and turns query rows or fetched
 * Folder objects into FolderData and SiteData, each with a writeable flag taken from allowable
 * actions. init must run before anything else: it stores the session, obtaining one from
 * CmisSessionUtil when none is given, and builds the three operation contexts used by the fetch
 * and query paths. Bulk id lookups go through runAndProcessIdQuery, which splits ids into
 * IN-clause batches and hands each row to a callback. A site is returned only when a
 * documentLibrary child folder is found, and such sites are cached by name in a concurrent map
 * that getSiteByName checks first.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.util.CmisSessionUtil;
import com.ixlanex.sync.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.QueryResult;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultCmisHelperImpl implements CmisHelper {
    private static final Logger logger = LoggerFactory.getLogger(DefaultCmisHelperImpl.class);

    /**
     * Upper bound on ids per IN clause: 60 ids run as three queries of 25, 25 and 10.
     */
    private static final int MAX_QUERY_NODE_REFS = 25;

    private Session cmisSession;
    private boolean initialised = false;
    private OperationContext basicDataOperationContext;
    private OperationContext minimalOperationContext;
    private OperationContext queryOperationContext;

    /**
     * Site cache keyed by site name, filled by buildSiteData and loadSitesByIds only after a
     * document library is found; no code here removes entries.
     */
    private Map<String, SiteData> siteNameToData = new ConcurrentHashMap<String, SiteData>(89);
    /**
     * Stays null until a st:sites folder is found, so a failed lookup is retried on the next call.
     */
    private Pair<String, String> sitesFolderIdAndName;

    private static final String FOLDER_DATA_QUERY_FORMAT = "SELECT f.cmis:objectId, f.cmis:parentId, f.cmis:name, f.cmis:path, f.cmis:createdBy FROM cmis:folder AS f WHERE f.cmis:objectId IN ({0})";
    private static final String SITE_DATA_QUERY_FORMAT = "SELECT f.cmis:objectId, f.cmis:parentId, f.cmis:name, f.cmis:path, t.cm:title, f.cmis:createdBy FROM cmis:folder AS f JOIN cm:titled AS t ON f.cmis:objectId = t.cmis:objectId WHERE f.cmis:objectId IN ({0})";
    /**
     * MessageFormat turns each doubled single quote into one literal quote, so {0} (site name) and
     * {1} (sites folder id) end up inside quoted CMIS literals.
     */
    private static final String SITE_DATA_BY_NAME_QUERY_FORMAT = "SELECT f.cmis:objectId, f.cmis:parentId, f.cmis:name, f.cmis:path, t.cm:title, f.cmis:createdBy FROM cmis:folder AS f JOIN cm:titled AS t ON f.cmis:objectId = t.cmis:objectId WHERE f.cmis:name = ''{0}'' AND f.cmis:parentId = ''{1}''";
    private static final String DOCLIB_BY_SITE_QUERY_FORMAT = "SELECT f.cmis:objectId, f.cmis:parentId FROM cmis:folder AS f WHERE f.cmis:name = ''documentLibrary'' AND f.cmis:parentId IN ({0})";
    /**
     * The path is placed inside a quoted PATH expression within CONTAINS, so it is escaped by
     * escapeQueryValue before formatting.
     */
    private static final String FOLDER_BY_PATH_QUERY_FORMAT = "SELECT f.cmis:objectId, f.cmis:parentId, f.cmis:name, f.cmis:path, f.cmis:createdBy FROM cmis:folder AS f WHERE CONTAINS(''PATH:\"/{0}\"'')";

    public void init(Account account) {
        init(account, null);
    }

    public void init(Account account, Session cmisSession) {
        if(cmisSession == null) {
            cmisSession = CmisSessionUtil.getInstance().getSession(account);
        }
        this.cmisSession = cmisSession;
        Set<String> folderPropertyFilter;

        folderPropertyFilter = new HashSet<String>();
        folderPropertyFilter.add("cmis:objectId");
        folderPropertyFilter.add("cmis:parentId");
        folderPropertyFilter.add("cmis:name");
        folderPropertyFilter.add("cmis:path");
        folderPropertyFilter.add("cmis:createdBy");
        folderPropertyFilter.add("cm:title");
        // Loading secondary type properties is what makes cm:title readable through
        // getPropertyValue in buildSiteData(Folder), and allowable actions are needed by
        // isWriteAllowed.
        basicDataOperationContext = cmisSession.createOperationContext();
        basicDataOperationContext.setFilter(folderPropertyFilter);
        basicDataOperationContext.setLoadSecondaryTypeProperties(true);
        basicDataOperationContext.setIncludeAllowableActions(true);

        Set<String> minimalPropertyFilter = new HashSet<String>();
        minimalPropertyFilter.add("cmis:objectId");
        minimalPropertyFilter.add("cmis:parentId");
        minimalPropertyFilter.add("cmis:name");
        // Used only for listing a site's children in findDocLibId, where name and id suffice, plus
        // allowable actions for the writeable flag.
        minimalOperationContext = cmisSession.createOperationContext();
        minimalOperationContext.setFilter(minimalPropertyFilter);
        minimalOperationContext.setIncludeAllowableActions(true);

        // No property filter, because each query names its own columns; allowable actions are
        // still needed for isWriteAllowed(QueryResult).
        queryOperationContext = cmisSession.createOperationContext();
        queryOperationContext.setIncludeAllowableActions(true);

        initialised = true;
    }

    /**
     * The assert only takes effect when assertions are enabled; otherwise an uninitialised helper
     * fails on the null session.
     */
    public ItemIterable<QueryResult> runQuery(String query) {
        assert initialised;

        if(logger.isDebugEnabled()) {
            logger.debug("Running CMIS query: " + query);
        }
        return cmisSession.query(query, false, queryOperationContext);
    }

    /**
     * Returns only the first row, or null when the query yields none, which the build methods pass
     * through as null.
     */
    public QueryResult getFirstQueryResult(String query) {
        assert initialised;
        ItemIterable<QueryResult> results = runQuery(query);
        QueryResult firstResult = null;
        Iterator<QueryResult> iterator = results.iterator();
        if(iterator.hasNext()) {
            firstResult = iterator.next();
        }
        return firstResult;
    }

    /**
     * Returns null when no folder matches the path.
     */
    public FolderData getFolderByPath(String path) {
        return buildFolderData(getFirstQueryResult(MessageFormat.format(FOLDER_BY_PATH_QUERY_FORMAT, escapeQueryValue(path))));
    }
    public FolderData loadFolderById(String nodeRef) {
        assert initialised;
        // The cast throws ClassCastException if the id names a non-folder object.
        Folder cmisFolder = (Folder) cmisSession.getObject(nodeRef, basicDataOperationContext);
        FolderData result = buildFolderData(cmisFolder);
        if(logger.isDebugEnabled()) {
            logger.debug("Loaded FolderData object: " + result);
        }
        return result;
    }

    /**
     * Ids with no matching folder simply produce no entry, so the list can be shorter than the
     * input and follows query order per batch.
     */
    public List<FolderData> loadFoldersByIds(Collection<String> nodeRefs) {
        final List<FolderData> results = new ArrayList<FolderData>(nodeRefs == null ? 0 : nodeRefs.size());

        runAndProcessIdQuery(FOLDER_DATA_QUERY_FORMAT, nodeRefs, new QueryResultProcessor() {
            public void processResult(QueryResult result) {
                results.add(buildFolderData(result));
            }
        });
        if(logger.isDebugEnabled()) {
            logger.debug("Loaded list of FolderData objects: " + results);
        }
        return results;
    }

    /**
     * Returns null when the folder has no documentLibrary child, because buildSiteData(Folder)
     * discards such sites.
     */
    public SiteData loadSiteById(String nodeRef) {
        Folder cmisFolder = (Folder) cmisSession.getObject(nodeRef, basicDataOperationContext);
        SiteData result = buildSiteData(cmisFolder);
        if(logger.isDebugEnabled()) {
            logger.debug("Loaded SiteData object: " + result);
        }
        return result;
    }

    /**
     * Cache first; on a miss the site folder is queried by name under the sites root and then
     * fetched again to find its document library, and only a site with one is cached, so misses
     * are retried every call.
     */
    public SiteData getSiteByName(String siteName) {
        if(logger.isDebugEnabled()) {
            logger.debug("getSiteByName: " + siteName);
        }
        SiteData siteData = siteNameToData.get(siteName);
        if(siteData == null) {
            siteData = buildSiteData(getFirstQueryResult(MessageFormat.format(SITE_DATA_BY_NAME_QUERY_FORMAT, escapeQueryValue(siteName), getSitesFolderDetails().getValue1())), true);
        }
        if(logger.isDebugEnabled()) {
            logger.debug("getSiteByName result: " + siteData);
        }
        return siteData;
    }

    /**
     * Works in two batched passes: first the site folders themselves, then documentLibrary folders
     * whose parent is one of the found sites. With ids A, B and C where only A and B exist and
     * only A has a document library, the result is just A. The result is ordered by site id, not
     * by input order.
     */
    public List<SiteData> loadSitesByIds(Collection<String> nodeRefs) {
        final List<SiteData> results = new ArrayList<SiteData>(nodeRefs == null ? 0 : nodeRefs.size());

        if(nodeRefs == null || nodeRefs.isEmpty()) {
            // Nothing to do
            return results;
        }

        runAndProcessIdQuery(SITE_DATA_QUERY_FORMAT, nodeRefs, new QueryResultProcessor() {
            public void processResult(QueryResult result) {
                // findDocLib is false so no per-site fetch happens; document libraries are found
                // in bulk by the second query below.
                results.add(buildSiteData(result, false));
            }
        });

        if(logger.isDebugEnabled()) {
            logger.debug("Loaded list of SiteData objects: " + results);
        }

        if(!results.isEmpty()) {
            // Keying by id also collapses duplicate rows for the same site.
            final Map<String, SiteData> siteIdToData = new TreeMap<String, SiteData>();
            for(SiteData siteData : results) {
                siteIdToData.put(siteData.getId(), siteData);
            }
            // Separate copy that tracks which sites still lack a document library; the map itself
            // stays intact for lookups during the second query.
            final Set<String> siteIdsRemaining = new TreeSet<String>(siteIdToData.keySet());

            runAndProcessIdQuery(DOCLIB_BY_SITE_QUERY_FORMAT, siteIdToData.keySet(), new QueryResultProcessor() {
                public void processResult(QueryResult result) {
                    String siteId = (String) result.getPropertyValueByQueryName("f.cmis:parentId");
                    String docLibId = (String) result.getPropertyValueByQueryName("f.cmis:objectId");
                    SiteData siteData = siteIdToData.get(siteId);
                    if(siteData != null) {
                        siteData.setDoclibId(docLibId);
                        // The site's writeable flag is taken from the document library folder's
                        // permissions, replacing the one set from the site row.
                        siteData.setWriteable(isWriteAllowed(result));
                        siteIdsRemaining.remove(siteId);

                        // A site enters the name cache only once its document library is known.
                        siteNameToData.put(siteData.getName(), siteData);
                    }
                }
            });

            // Drop sites for which no document library was found
            for(String siteId : siteIdsRemaining) {
                siteIdToData.remove(siteId);
            }
            // Rebuilds the list from the map so it holds only sites that kept a document library.
            results.clear();
            results.addAll(siteIdToData.values());
        }
        return results;
    }

    /**
     * Callback that runAndProcessIdQuery invokes once per row of every batch.
     */
    private interface QueryResultProcessor {
        void processResult(QueryResult queryResult);
    }

    /**
     * Lazily finds the folder of type st:sites and keeps its object id and name for later calls.
     */
    public Pair<String, String> getSitesFolderDetails() {
        if(sitesFolderIdAndName == null) {
            // Find the site root
            QueryResult queryResult = getFirstQueryResult("SELECT cmis:objectId, cmis:name FROM st:sites");
            if(queryResult != null) {
                sitesFolderIdAndName = new Pair<String, String>((String)queryResult.getPropertyValueByQueryName("cmis:objectId"), (String) queryResult.getPropertyValueByQueryName("cmis:name"));
            }
        }
        return sitesFolderIdAndName;
    }

    /*
     * Private helper methods
     */

    // Escapes a value for use inside a quoted CMIS query string literal
    private String escapeQueryValue(String value) {
        // Null passes through unchanged, which MessageFormat then renders as the text null.
        if(value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again: O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Reads columns by their f. query aliases, so it only works with queries that select
     * f.cmis:objectId, f.cmis:parentId, f.cmis:name, f.cmis:createdBy and f.cmis:path.
     */
    private FolderData buildFolderData(QueryResult queryResult) {
        if(queryResult == null) {
            return null;
        }
        FolderData folderData = new FolderData(
                (String)queryResult.getPropertyValueByQueryName("f.cmis:objectId"),
                (String)queryResult.getPropertyValueByQueryName("f.cmis:parentId"),
                (String)queryResult.getPropertyValueByQueryName("f.cmis:name"),
                (String)queryResult.getPropertyValueByQueryName("f.cmis:createdBy"),
                (String)queryResult.getPropertyValueByQueryName("f.cmis:path"));
        // Writeable means the allowable actions include both creating documents and creating
        // folders.
        folderData.setWriteable(isWriteAllowed(queryResult));
        return folderData;
    }
    
    private FolderData buildFolderData(Folder cmisFolder) {
        
        if(cmisFolder == null) {
            return null;
        }
        FolderData folderData = new FolderData(
                cmisFolder.getId(),
                cmisFolder.getParentId(),
                cmisFolder.getName(),
                cmisFolder.getCreatedBy(),
                cmisFolder.getPath());
        folderData.setWriteable(isWriteAllowed(cmisFolder));
        return folderData;
    }

    /**
     * With findDocLib true, the site folder is fetched and its children scanned; a site without a
     * documentLibrary child yields null instead of a SiteData.
     */
    private SiteData buildSiteData(QueryResult queryResult, boolean findDocLib) {
        if(queryResult == null) {
            return null;
        }
        SiteData siteData = new SiteData(
                (String)queryResult.getPropertyValueByQueryName("f.cmis:objectId"),
                (String)queryResult.getPropertyValueByQueryName("f.cmis:name"),
                (String)queryResult.getPropertyValueByQueryName("t.cm:title"),
                (String)queryResult.getPropertyValueByQueryName("f.cmis:createdBy"));
        if(findDocLib) {
            findDocLibId(siteData);
            if(siteData.getDoclibId() == null) {
                if(logger.isDebugEnabled()) {
                    logger.debug("buildSiteData(QueryResult, boolean) failed to find doclib for site data: " + siteData);
                }
                siteData = null;
            } else {
                siteNameToData.put(siteData.getName(), siteData);
            }
        }
        return siteData;
    }
    
    /**
     * Uses the already loaded folder's children, avoiding the extra fetch done by
     * findDocLibId(SiteData).
     */
    private SiteData buildSiteData(Folder cmisFolder) {
        if(cmisFolder == null) {
            return null;
        }
        SiteData siteData = new SiteData(
                cmisFolder.getId(),
                cmisFolder.getName(),
                (String) cmisFolder.getPropertyValue("cm:title"),
                cmisFolder.getCreatedBy());
        findDocLibId(siteData, cmisFolder);
        if(siteData.getDoclibId() == null) {
            siteData = null;
        } else {
            siteNameToData.put(siteData.getName(), siteData);
        }
        return siteData;
    }

    /**
     * Fetches the site folder again by id so its children can be listed.
     */
    private void findDocLibId(SiteData siteData) {
        if(siteData == null) {
            return;
        }
        Folder cmisFolder = (Folder) cmisSession.getObject(siteData.getId(), basicDataOperationContext);
        findDocLibId(siteData, cmisFolder);
    }

    private void findDocLibId(SiteData siteData, Folder cmisFolder) {
        if(siteData == null || cmisFolder == null) {
            return;
        }
        // The first child named documentLibrary wins, and its permissions set the site's writeable
        // flag; with no such child the doclib id stays unset.
        for(CmisObject child : cmisFolder.getChildren(minimalOperationContext)) {
            if("documentLibrary".equals(child.getName())) {
                siteData.setDoclibId(child.getId());
                siteData.setWriteable(isWriteAllowed(child));
                break;
            }
        }
    }

    /**
     * Depends on the query having been run with allowable actions included, as
     * queryOperationContext does.
     */
    private boolean isWriteAllowed(QueryResult queryResult) {
        Set<Action> actions = queryResult.getAllowableActions().getAllowableActions();
        return actions.contains(Action.CAN_CREATE_DOCUMENT) && actions.contains(Action.CAN_CREATE_FOLDER);
    }

    private boolean isWriteAllowed(CmisObject cmisObject) {
        Set<Action> actions = cmisObject.getAllowableActions().getAllowableActions();
        return actions.contains(Action.CAN_CREATE_DOCUMENT) && actions.contains(Action.CAN_CREATE_FOLDER);
    }


    /**
     * Copies the ids into a LinkedList that getNextBatch drains from the front, running one query
     * per batch until none remain; null or empty input runs no query.
     */
    private void runAndProcessIdQuery(String queryFormat, Collection<String> nodeRefs, QueryResultProcessor resultProcessor) {
        if(nodeRefs == null || nodeRefs.isEmpty()) {
            // Nothing to do
            return;
        }
        LinkedList<String> remainingNodeRefs = new LinkedList<String>(nodeRefs);
        while(!remainingNodeRefs.isEmpty()) {
            List<String> thisBatch = getNextBatch(remainingNodeRefs, MAX_QUERY_NODE_REFS);
            String nodeRefQueryList = convertToQueryList(thisBatch);
            String query = MessageFormat.format(queryFormat, nodeRefQueryList);
            ItemIterable<QueryResult> queryResults = runQuery(query);
            for(QueryResult queryResult : queryResults) {
                resultProcessor.processResult(queryResult);
            }
        }
    }

    /**
     * Removes up to maxBatchSize items from the head of the list it is given, so the caller's list
     * shrinks with each call.
     */
    private <T> List<T> getNextBatch(LinkedList<T> list, int maxBatchSize) {
        List<T> resultingList = new ArrayList<T>(maxBatchSize);
        for(int i = 0; i < maxBatchSize && !list.isEmpty(); i++) {
            resultingList.add(list.removeFirst());
        }
        return resultingList;
    }

    /**
     * Quotes each value and joins with commas, so the batch a and b becomes 'a','b' for the IN
     * clause.
     */
    private String convertToQueryList(List<String> thisBatch) {
        StringBuilder bldr = new StringBuilder();
        boolean isFirst = true;
        for(String value : thisBatch) {
            if(!isFirst) {
                bldr.append(',');
            }
            isFirst = false;
            bldr.append('\'');
            bldr.append(value);
            bldr.append('\'');
        }
        return bldr.toString();
    }
}
