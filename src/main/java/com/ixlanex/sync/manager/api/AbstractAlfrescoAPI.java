/*
 * Implements the request flow that the concrete API classes share. Each public operation asks an
 * abstract hook for a ready HttpGet or HttpPost and runs it on the shared httpClient. It then
 * reads the body as JSON, as XML matched by the regex fields, or by plain substring checks.
 * httpClient is null until init(account) builds it through the configured HttpClientConfigurer, so
 * setHttpClientConfigurer must run before init to have any effect. Favourite lists turn a JSON
 * list of target GUIDs into Subscriptions through the abstract build*FromNodeRef(s) hooks.
 * renameResource and addVersionableAspect first resolve a path to a node id with
 * getNodeIdFromPath, and they report failure by returning false instead of throwing.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.Subscription;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract class which acts as the parent to concrete implementations of AlfrescoAPI.  This class implements the functionality common to all classes implementing the AlfrescoAPI interface.
 */
public abstract class AbstractAlfrescoAPI implements AlfrescoAPI {
    /**
     * Media type for the JSON bodies of the rename and aspect POSTs, which are always sent with
     * the UTF-8 charset.
     */
    private static final String JSON_MIMETYPE = "application/json";
    /**
     * Aspect name that addVersionableAspect places in the "added" array.
     */
    private static final String VERSIONABLE_ASPECT = "cm:versionable";
    
    /**
     * Starts as the default configurer; setHttpClientConfigurer only replaces it with a non-null
     * value, and init reads it when building httpClient.
     */
    private HttpClientConfigurer httpClientConfigurer = new DefaultHttpClientConfigurerImpl();

    protected static final Logger logger = LoggerFactory.getLogger(AbstractAlfrescoAPI.class);

    /**
     * Null until init runs; every request method calls execute on it, so calling one first throws
     * NullPointerException.
     */
    protected HttpClient httpClient = null;

    /**
     * Base URLs that subclass request builders put in front of their paths; nothing in this class
     * assigns them.
     */
    protected String legacyApiServer = null;
    protected String publicApiServer = null;

    protected boolean isCloud = false;

    protected Pattern nodeRefPattern = Pattern.compile(".+://.+/(.+)");
    /**
     * For "/site1/documentLibrary/a/b", group 1 is "site1" and group 2 is "/a/b"; the greedy first
     * group settles on the last documentLibrary if the path contains several.
     */
    protected Pattern sitePathPattern = Pattern.compile("/(.+)/documentLibrary(.+)");
    /**
     * Reads the cmis:path value from a CMIS XML response; the element and its value must sit on
     * one line, because . does not match line breaks.
     */
    protected Pattern pathPattern = Pattern
            .compile("<cmis:propertyString propertyDefinitionId=\"cmis:path\".+><cmis:value>(.+)</cmis:value></cmis:propertyString>");
    /**
     * Matches only when the createdBy element carries exactly these attributes, in this order.
     */
    protected Pattern creatorPattern = Pattern
            .compile("<cmis:propertyString propertyDefinitionId=\"cmis:createdBy\" displayName=\"Created by\" queryName=\"cmis:createdBy\"><cmis:value>(.+)</cmis:value></cmis:propertyString>");
    /**
     * The doubled escapes make the regex match JSON-escaped slashes, so text like
     * /api\/node\/workspace\/SpacesStore\/<id>" yields <id>; because .+ is greedy, the capture
     * ends at the last quote on the line.
     */
    protected Pattern siteNodePattern = Pattern.compile("/api\\\\/node\\\\/workspace\\\\/SpacesStore\\\\/(.+)\"");
    /**
     * Plain substrings, not patterns; hasWritePermissions requires both of them in the
     * allowable-actions XML.
     */
    protected String createDocumentPermCheck = "<cmis:canCreateDocument>true</cmis:canCreateDocument>";
    protected String createFolderPermCheck = "<cmis:canCreateFolder>true</cmis:canCreateFolder>";
    protected Pattern nodeIdCmisPattern = Pattern
            .compile("<cmis:propertyId propertyDefinitionId=\"cmis:objectId\" displayName=\"Object Id\" queryName=\"cmis:objectId\"><cmis:value>workspace://SpacesStore/(.+)</cmis:value></cmis:propertyId>");

    protected AbstractAlfrescoAPI() {
    }

    /**
     * Field initializers run before this body, so a null argument leaves the default configurer in
     * place.
     */
    protected AbstractAlfrescoAPI(HttpClientConfigurer httpClientConfigurer) {
        setHttpClientConfigurer(httpClientConfigurer);
    }
    
    /**
     * Sets up the httpClient against the account.  The HttpClient can then be used throughout the class.
     * @param account whose details are used for authentication
     */
    protected void init(Account account) {
        // Builds a fresh client on every call and discards any earlier one.
        httpClient = httpClientConfigurer.createHttpClientInstance(account);
    }

    public void setHttpClientConfigurer(HttpClientConfigurer httpClientConfigurer) {
        // Null is ignored, so the field is never null.
        if (httpClientConfigurer != null) {
            this.httpClientConfigurer = httpClientConfigurer;
        }
    }
    
    /**
     * Generates a list of sites which the user has marked as being a Favourite, based on the user's preferences.
     */
    @Override
    synchronized public List<Subscription> getFavouriteSites(Account account) throws APIRequestException {
        // account must be non-null; its user is handed to the subclass request builder.
        String user = account.getUser();
        // Stays empty when the response has no entity or a non-200 status, so those cases return
        // an empty list instead of throwing, unlike getFavouriteFolders.
        List<Subscription> sites = new ArrayList<>();
        HttpGet httpget = getFavouriteSitesRequest(user);
        try {
            logger.debug("Calling webscript: " + httpget.getURI());
            HttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Each targetGuid becomes one Subscription through the subclass hook, in
                    // response order.
                    List<String> siteNodeRefs = getTargetNodeRefsFromJSON(httpget, entity);
                    sites = buildSiteInfoFromNodeRefs(siteNodeRefs);
                } else {
                    logger.error("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                            + httpget.getURI());
                    // Drains the body so the connection can be released.
                    EntityUtils.consume(entity);
                }
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Only the message is carried into APIRequestException; the cause is logged here but
            // not attached.
            throw new APIRequestException(e.getMessage());
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        }
        if (logger.isDebugEnabled()) logger.debug("Extracted Fav. Sites: " + sites);

        return sites;
    }
    
    /**
     * Null input gives an empty list; the output keeps input order with one entry per ref,
     * duplicates included.
     */
    protected List<Subscription> buildSiteInfoFromNodeRefs(List<String> siteNodeRefs) throws APIRequestException {
        List<Subscription> sites = new ArrayList<>(siteNodeRefs == null ? 0 : siteNodeRefs.size());
        // get details for each favourite site
        if (siteNodeRefs != null) {
            for (String siteNodeRef : siteNodeRefs) {
                sites.add(buildSiteInfoFromNodeRef(siteNodeRef));
            }
        }
        return sites;
    }
    
    /**
     * Subclass hook, called once for each favourite site GUID.
     */
    protected abstract Subscription buildSiteInfoFromNodeRef(String siteNodeRef) throws APIRequestException;

    /**
     * Generates a list of folders which the user has marked as being a Favourite, based on the user's preferences.
     */
    @Override
    synchronized public List<Subscription> getFavouriteFolders(Account account) throws APIRequestException {
        String user = account.getUser();
        HttpGet httpget = getFavouriteFoldersRequest(user);
        try {
            logger.debug("Calling webscript: " + httpget.getURI());
            HttpResponse response;
            response = httpClient.execute(httpget);

            HttpEntity entity = response.getEntity();
            List<String> folderNoderefs = new ArrayList<String>();
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    folderNoderefs = getTargetNodeRefsFromJSON(httpget, entity);
                } else {
                    EntityUtils.consume(entity);
                    logger.error("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                            + httpget.getURI());
                    // A non-200 status throws with the status code, where getFavouriteSites
                    // returns an empty list instead.
                    throw APIRequestException.createInstance(response.getStatusLine().getStatusCode(),
                            "could not get folder favorites");
                }
            } else
                throw new APIRequestException("could not get folder favorites");

            // Passes checkFavoritable as true, while the My Files and Shared Files paths pass
            // false.
            List<Subscription> folders = buildFolderInfoFromNodeRefs(folderNoderefs, true);

            if (logger.isDebugEnabled()) logger.debug("Extracted Fav. Folders: " + folders);
            return folders;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        }
    }

    /**
     * A null return makes getSharedFilesFolder return null without building a Subscription.
     */
    protected abstract String getSharedFilesNodeRef() throws APIRequestException;

    @Override
    synchronized public Subscription getSharedFilesFolder(Account account) throws APIRequestException {
        String sharedFilesNodeRef = getSharedFilesNodeRef();
        if (sharedFilesNodeRef == null)
            return null;
        return buildFolderInfoFromNodeRef(sharedFilesNodeRef, false);
    }

    /**
     * A null return makes getMyFilesFolder return null.
     */
    protected abstract String getMyFilesNodeRef(String user) throws APIRequestException;

    @Override
    synchronized public Subscription getMyFilesFolder(Account account) throws APIRequestException {
        String myFilesNodeRef = getMyFilesNodeRef(account.getUser());
        if (myFilesNodeRef == null)
            return null;
        return buildFolderInfoFromNodeRef(myFilesNodeRef, false);
    }

    /**
     * Expects a body shaped like {"list":{"entries":[{"entry":{"targetGuid":"g1"}}]}}, which
     * yields ["g1"]; a missing key makes the JSON getter throw JSONException.
     */
    private List<String> getTargetNodeRefsFromJSON(HttpGet httpget, HttpEntity entity) throws IOException,
            JSONException {
        List<String> nodeRefs = new ArrayList<String>();
        logger.debug("Reading response webscript: " + httpget.getURI());
        // try-with-resources closes the content stream once the body has been read.
        try (InputStream instream = entity.getContent()) {
            String result = IOUtils.toString(instream, "UTF-8");
            // A parse failure comes back as null and is rethrown below with the request URI added.
            JSONObject json = toJSONObject(result);
            if (json == null)
                throw new JSONException("Response is not a JSON object for webscript: " + httpget.getURI());
            JSONArray entries = json.getJSONObject("list").getJSONArray("entries");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject arrayItem = entries.getJSONObject(i);
                nodeRefs.add(arrayItem.getJSONObject("entry").getString("targetGuid"));
            }
        }
        return nodeRefs;
    }

    /**
     * Turns a parse failure into null so the caller can add the URI to the error.
     */
    private JSONObject toJSONObject(String jsonString) {
        JSONObject result = null;
        try {
            result = new JSONObject(jsonString);
        } catch (JSONException ignored) {
            // We just return null in this case
        }

        return result;
    }

    /**
     * The response must have the list/entries JSON shape that getTargetNodeRefsFromJSON reads.
     */
    protected abstract HttpGet getFavouriteSitesRequest(String user);

    protected abstract HttpGet getFavouriteFoldersRequest(String user);

    /**
     * checkFavoritable is true for favourite folders and false for My Files and Shared Files in
     * the callers here.
     */
    protected abstract Subscription buildFolderInfoFromNodeRef(String nodeRef, boolean checkFavoritable)
            throws APIRequestException;

    protected abstract List<Subscription> buildFolderInfoFromNodeRefs(List<String> nodeRefs, boolean checkFavoritable)
            throws APIRequestException;

    /**
     * The result of find() is not checked: with no match, group(1) throws IllegalStateException,
     * which is logged and rethrown unchanged.
     */
    protected String getPathFromXML(String xml) throws IOException {
        String path = "";
        try {
            Matcher m = pathPattern.matcher(xml);
            m.find();
            path = m.group(1);

        } catch (Exception e) {
            logger.error("Noderef path not found in response", e);
            throw e;
        }
        return path;
    }

    /**
     * Same match-and-rethrow flow as getPathFromXML; only the first match is used.
     */
    protected String getCreatorFromXML(String xml) throws IOException {
        String creator = "";
        try {
            Matcher m = creatorPattern.matcher(xml);
            m.find();
            creator = m.group(1);

        } catch (Exception e) {
            logger.error("Node creator not found in response", e);
            throw e;
        }
        return creator;
    }

    /**
     * Same flow as getPathFromXML, using the JSON-escaped siteNodePattern.
     */
    protected String getNodeSiteIdFromXML(String xml) throws IOException {
        String nodeId = "";
        try {
            Matcher m = siteNodePattern.matcher(xml);
            m.find();
            nodeId = m.group(1);

        } catch (Exception e) {
            logger.error("Noderef ID not found in response", e);
            throw e;
        }
        return nodeId;
    }

    /**
     * getNodeIdFromPath catches the IllegalStateException raised here when nothing matches and
     * wraps it.
     */
    protected String getNodeIdFromXML(String xml) throws IOException {
        String nodeId = "";
        try {
            Matcher m = nodeIdCmisPattern.matcher(xml);
            m.find();
            nodeId = m.group(1);

        } catch (Exception e) {
            logger.error("Noderef ID not found in response", e);
            throw e;
        }
        return nodeId;
    }

    @Override
    public Boolean hasWritePermissions(String nodeRefId) throws APIRequestException {
        // Stays false on a missing entity or a non-200 status, so those responses read as no
        // permission; only an IOException throws.
        Boolean result = false;
        HttpGet httpget = getAllowableActionsRequest(nodeRefId);
        try {
            logger.debug("Calling webscript: " + httpget.getURI());
            HttpResponse response = httpClient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    try (InputStream instream = entity.getContent()) {
                        logger.debug("Reading response webscript: " + httpget.getURI());
                        String xml = IOUtils.toString(instream, "UTF-8");
                        // Both markers are required: a node where only documents, or only folders,
                        // may be created returns false.
                        if (xml.contains(createDocumentPermCheck) && xml.contains(createFolderPermCheck))
                            result = true;
                    }
                } else {
                    EntityUtils.consume(entity);// Release resources
                    logger.error("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                            + httpget.getURI());
                }
            }
            return result;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        }
    }

    @Override
    public boolean renameResource(String nodePath, String name) {
        boolean result = false;
        try {
            // Null when the lookup gets a non-200 response or no entity.
            String nodeId = getNodeIdFromPath(nodePath);

            HttpPost httppost = getRenameRequest(nodeId);

            JSONObject json = new JSONObject();
            // The body becomes {"prop_cm_name":"<name>"}.
            json.put("prop_cm_name", name);
            StringEntity myEntity = new StringEntity(json.toString(), ContentType.create(JSON_MIMETYPE, "UTF-8"));
            httppost.setEntity(myEntity);

            try {
                logger.debug("Calling webscript: " + httppost.getURI());
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        result = true;
                        // The message for the next debug call is built before logging, so every
                        // successful rename sends a second path lookup for the parent of nodePath
                        // plus name; "/s/documentLibrary/a.txt" renamed to "b.txt" looks up
                        // "/s/documentLibrary/b.txt".
                        logger.debug("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                                + httppost.getURI());
                        // This was just for debugging purposes
                        logger.debug("Getting id from new path: "
                                + getNodeIdFromPath(nodePath.substring(0, nodePath.lastIndexOf("/")) + "/" + name));
                        logger.debug("Previous id: " + nodeId);
                    } else {
                        logger.error("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                                + httppost.getURI());
                    }
                    // Runs after both status branches.
                    EntityUtils.consume(entity);// Release resources
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                // Wrapped so that the outer catch logs it; the method then returns false instead
                // of throwing.
                throw new APIRequestException(e.getMessage());
            }

        } catch (APIRequestException | JSONException e) {
            logger.error("Error captured renaming the node with path: " + nodePath + " to " + name, e);
        }

        return result;
    }

    protected abstract HttpPost getRenameRequest(String nodeId);

    /**
     * Returns null for a missing entity or a non-200 status; an IOException, or a response without
     * the objectId match, becomes APIRequestException.
     */
    protected String getNodeIdFromPath(String path) throws APIRequestException {
        String nodeId = null;

        HttpGet httpget = getNodeIdFromPathRequest(path);

        try {
            logger.debug("Calling webscript: " + httpget.getURI());
            HttpResponse response = httpClient.execute(httpget);

            HttpEntity entity = response.getEntity();
            if (entity != null) {
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    try (InputStream instream = entity.getContent()) {
                        logger.debug("Reading response webscript: " + httpget.getURI());
                        String xml = IOUtils.toString(instream, "UTF-8");
                        nodeId = getNodeIdFromXML(xml);
                    }
                } else {
                    EntityUtils.consume(entity);// Release resources
                    logger.error("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                            + httpget.getURI());
                }
            }
            return nodeId;
        } catch (IOException | IllegalStateException e) {
            logger.error(e.getMessage(), e);
            throw new APIRequestException(e.getMessage());
        }
    }

    @Override
    public boolean addVersionableAspect(String nodePath) {
        boolean result = false;
        try {
            // A failed lookup throws APIRequestException, which the catch at the end handles, so
            // the result stays false.
            String nodeId = getNodeIdFromPath(nodePath);

            HttpPost httppost = getAspectRequest(nodeId);

            JSONObject json = new JSONObject();
            JSONArray addedAspects = new JSONArray();
            addedAspects.put(VERSIONABLE_ASPECT);
            // Builds {"added":["cm:versionable"],"removed":[]}.
            json.put("added", addedAspects);
            json.put("removed", new JSONArray());
            StringEntity myEntity = new StringEntity(json.toString(), ContentType.create(JSON_MIMETYPE, "UTF-8"));
            httppost.setEntity(myEntity);

            try {
                logger.debug("Calling webscript: " + httppost.getURI());
                HttpResponse response = httpClient.execute(httppost);
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        logger.debug("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                                + httppost.getURI());
                        // Reads the whole body; the check below is an exact substring match that
                        // includes the single space after the colon.
                        String responseString = EntityUtils.toString(entity, "UTF-8");
                        // Only sets if is successfully called
                        if (responseString.contains("\"overallSuccess\": true")) {
                            result = true;
                        }
                    } else {
                        logger.error("Status code: " + response.getStatusLine().getStatusCode() + " for webscript: "
                                + httppost.getURI());
                    }
                    EntityUtils.consume(entity);// Release resources
                }
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw new APIRequestException(e.getMessage());
            }

        } catch (APIRequestException | JSONException e) {
            logger.error("Error captured adding versionable aspect to node with path: " + nodePath, e);
        }

        return result;
    }

    /**
     * The response must be XML that contains the cmis:objectId property read by nodeIdCmisPattern.
     */
    protected abstract HttpGet getNodeIdFromPathRequest(String path);

    protected abstract HttpGet getSiteInfoRequest(String site);

    /**
     * hasWritePermissions scans this response for the two permission markers.
     */
    protected abstract HttpGet getAllowableActionsRequest(String nodeId);

    /**
     * Target of the aspect-change POST built in addVersionableAspect.
     */
    protected abstract HttpPost getAspectRequest(String nodeId);

}
