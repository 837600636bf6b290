/*
 * Calls a sync server's REST endpoints for one subscription, using an HTTP client built from that
 * subscription's account. Two config calls read the client ignore patterns and the node type and
 * aspect filters. A sync session runs in a fixed order. First, start posts an empty body and
 * returns a sync id. Next, get is polled with that id; it returns null until the server reports
 * ready, then yields the parsed changes. Finally, end deletes the session. Any response missing an
 * expected key raises a response-content exception that names the key.
 */
package com.ixlanex.sync.v3.repos;

import com.ixlanex.sync.v3.Change;
import com.ixlanex.sync.v3.PathFilter;
import com.ixlanex.sync.v3.PathFilterImpl;
import com.ixlanex.sync.v3.SyncException;
import com.ixlanex.sync.v3.SyncHttpResponseContentException;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReposSyncAPI {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReposSyncAPI.class);

    /**
     * These are the values of the "status" key in a get response; get treats any other value like
     * an error.
     */
    private static final String SYNC_OK          = "ready";
    private static final String SYNC_ERROR       = "error";
    private static final String SYNC_NOT_READY   = "notReady";

    /**
     * Formatted with the subscriber id and subscription id, plus the sync id for the next two; get
     * and end share one URL and differ only in HTTP method.
     */
    private static final String START_PATH        = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions/%s/sync";
    private static final String GET_PATH          = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions/%s/sync/%s";
    private static final String END_PATH          = "/api/-default-/private/alfresco/versions/1/subscribers/%s/subscriptions/%s/sync/%s";
    private static final String CLIENT_CONFIG_PATH = "/api/-default-/private/alfresco/versions/1/config/syncClient" +
                                                                                        "/Alfresco-Desktop-Sync-Client-Java";
    private static final String SYNC_CONFIG_PATH   = "/api/-default-/private/alfresco/versions/1/config/syncService";

    /**
     * Zero-length array handed to toArray so that the result is typed String[].
     */
    private static final String[] STRING_ARRAY = new String[0];

    /**
     * Built once per instance from the account and the subscription id.
     */
    private final ReposHttpAPI api;

    private final ReposAccount account;
    private final String       syncUrl;
    private final String       subscriberId;
    private final String       subscriptionId;
    private final String       rootPath;

    /**
     * Reads the account, server URL, ids and root path from the subscription once; every later
     * call uses these final fields.
     */
    public ReposSyncAPI(ReposSubscription subscription) {

        this.account        = subscription.getSubscriber().getAccount();
        this.syncUrl        = subscription.getSubscriber().getSyncUrl();
        this.subscriberId   = subscription.getSubscriber().getSubscriberId();
        this.subscriptionId = subscription.getSubscriptionId();
        this.rootPath       = subscription.getPath();

        this.api = ReposHttpFactory.create(account, subscriptionId);

    }

    public PathFilter getPathFilter() throws SyncException, IOException {
        String url = syncUrl + CLIENT_CONFIG_PATH;
        JSONObject object = api.get("getPathFilter", url);
        if (object == null    ) { throw new SyncHttpResponseContentException("no json root"); }
        JSONArray array = (JSONArray)object.get("ignorePatterns");
        if (array == null     ) { throw new SyncHttpResponseContentException("no ignorePatterns"); }
        List<String> list = new LinkedList<String>();
        // Only patterns tagged ",IGNORE" are kept, without the tag
        for (String str: array.toArray(STRING_ARRAY)) {
            // Using lastIndexOf with index > 0 drops any entry that starts with the tag and keeps
            // the text before the last tag, so "*.tmp,IGNORE" becomes "*.tmp".
            int index = str.lastIndexOf(",IGNORE");
            if (index > 0) {
                list.add(str.substring(0, index));
            }
        }
        return new PathFilterImpl(list);
    }

    /**
     * Walks object.filters.filteredNodeTypes and filteredNodeAspects, failing at the first missing
     * level; both lists come from Arrays.asList and so are fixed-size.
     */
    public ReposFilters getReposFilters() throws SyncException, IOException {
        String url = syncUrl + SYNC_CONFIG_PATH;
        JSONObject object = api.get("getReposFilters", url);
        if (object  == null) { throw new SyncHttpResponseContentException("no json root");      }
        JSONObject filters = (JSONObject)object.get("filters");
        if (filters == null) { throw new SyncHttpResponseContentException("no json filters");   }
        JSONArray typesArray = (JSONArray)filters.get("filteredNodeTypes");
        if (typesArray == null) { throw new SyncHttpResponseContentException("no json filters.filteredNodeTypes");   }
        JSONArray aspectsArray = (JSONArray)filters.get("filteredNodeAspects");
        if (aspectsArray == null) { throw new SyncHttpResponseContentException("no json filters.filteredNodeAspects");   }
        List<String> typesList   = Arrays.asList(typesArray.toArray(STRING_ARRAY));
        List<String> aspectsList = Arrays.asList(aspectsArray.toArray(STRING_ARRAY));
        return new ReposFilters(typesList, aspectsList);
    }

    public String start() throws SyncException, IOException {
        String url     = syncUrl + String.format(START_PATH, subscriberId, subscriptionId);
        // The request body is an empty JSON object, "{}".
        String content = new JSONObject().toJSONString();
        JSONObject object = api.post("syncStart", url, content);
        if (object == null) { throw new SyncHttpResponseContentException("no json root"); }
        String syncId = (String)object.get("syncId");
        if (syncId == null) { throw new SyncHttpResponseContentException("no json syncId"); }
        LOGGER.trace("start ok " + syncId);
        return syncId;
    }

    /**
     * Returns null while the session is not ready, so the caller polls again with the same id; a
     * ready response is parsed against this subscription's root path and account.
     */
    public List<Change> get(String syncId) throws SyncException, IOException {
        String url = syncUrl + String.format(GET_PATH, subscriberId, subscriptionId, syncId);
        JSONObject object = api.get("syncGet", url);
        if (object == null              ) { throw new SyncHttpResponseContentException("no json root"); }
        String status = (String)object.get("status");
        if (status == null              ) { throw new SyncHttpResponseContentException("no json status"); }
        switch (status) {
            case SYNC_ERROR:
                 String message = (String)object.get("message");
                 // A missing message shows up as the text "null" in the exception.
                 throw new SyncHttpResponseContentException("sync get error : " + message);
            case SYNC_OK:
                 List<Change> changes = ReposSyncParser.parseChanges(object, this.rootPath, this.account);
                 LOGGER.trace("get ok " + changes.size() + " changes");
                 return changes;
            case SYNC_NOT_READY:
                 LOGGER.trace("get not ready");
                 return null;
            // Unknown statuses fail the same way as an explicit error.
            default:
                 message = (String)object.get("message");
                 throw new SyncHttpResponseContentException("sync get error : " + message);
        }
    }

    /**
     * Sends DELETE on the session URL; the response body is not examined.
     */
    public void end(String syncId) throws SyncException, IOException {
        String url = syncUrl + String.format(END_PATH, subscriberId, subscriptionId, syncId);
        api.delete("syncEnd", url);
        LOGGER.trace("end ok");
    }

}
