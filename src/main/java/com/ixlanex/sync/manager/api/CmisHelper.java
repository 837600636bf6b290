/*
 * Declares the CMIS-backed lookups: init with an account, then run queries, either all results or
 * the first, and load SiteData or FolderData by ids, single id, path or name, plus a pair of
 * sites-folder details.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.util.Pair;

import java.util.Collection;
import java.util.List;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.QueryResult;

public interface CmisHelper {

    void init(Account account);

    QueryResult getFirstQueryResult(String query);

    ItemIterable<QueryResult> runQuery(String query);

    List<SiteData> loadSitesByIds(Collection<String> ids);

    SiteData loadSiteById(String id);

    List<FolderData> loadFoldersByIds(Collection<String> ids);

    FolderData loadFolderById(String id);

    FolderData getFolderByPath(String path);

    SiteData getSiteByName(String name);

    Pair<String, String> getSitesFolderDetails();
}
