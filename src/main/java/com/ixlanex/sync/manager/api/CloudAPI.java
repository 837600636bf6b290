/*
 * Builds Cloud request URLs for the shared flow in AbstractAlfrescoAPI, each as legacyApiServer +
 * "/" + network + a service path, with the API key sent as a "key" header. The constructor logs
 * and throws UnsupportedOperationException, so no instance is ever completed. renameResource
 * reshapes a network-prefixed path into a site documentLibrary path before handing it to the
 * inherited rename flow. The other hooks and interface methods throw
 * UnsupportedOperationException.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.Subscription;

import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

/**
 * This is a class used for handling remote APIs on Alfresco Cloud.
 * Cloud Accounts are not supported; constructing it always fails.
 */
public class CloudAPI extends AbstractAlfrescoAPI {
    
    /**
     * Header name under which addAPIKey sends apiKey.
     */
    private static final String KEY = "key";
    private String apiKey = null;
    private String network = null;
    
    /**
     * Logs and throws before init, so no client is ever built.
     */
    public CloudAPI(CloudAccount account) {
        logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
        throw new UnsupportedOperationException("This client does not support Cloud Accounts");
    }

    /**
     * Called by each builder here that returns a request, so every such request carries the key
     * header.
     */
    private void addAPIKey(HttpRequestBase request) {
        request.addHeader(KEY, apiKey);
    }

    @Override
    protected HttpGet getFavouriteSitesRequest(String email) {
        // email is concatenated into the path without encoding.
        HttpGet httpget = new HttpGet(legacyApiServer + "/" + network + "/api/people/" + email
                + "/preferences?pf=org.alfresco.share.sites");
        addAPIKey(httpget);
        return httpget;
    }

    @Override
    public String getSitesFolderName() throws APIRequestException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected HttpGet getFavouriteFoldersRequest(String email) {
        HttpGet httpget = new HttpGet(legacyApiServer + "/" + network + "/api/people/" + email
                + "/preferences?pf=org.alfresco.share.folders.favourites");
        addAPIKey(httpget);
        return httpget;
    }

    @Override
    protected HttpGet getSiteInfoRequest(String site) {
        HttpGet httpget = new HttpGet(legacyApiServer + "/" + network + "/api/sites/" + site);
        addAPIKey(httpget);
        return httpget;
    }

    @Override
    protected HttpGet getAllowableActionsRequest(String id) {
        HttpGet httpget = new HttpGet(legacyApiServer + "/" + network + "/cmis/s/workspace:SpacesStore/i/" + id + "/allowableactions");
        addAPIKey(httpget);
        return httpget;
    }

    @Override
    protected HttpGet getNodeIdFromPathRequest(String path) {
        HttpGet httpget;
        try {
            // URIBuilder percent-encodes the path, so "/site 1/doc" becomes "/site%201/doc"; on
            // URISyntaxException the raw path is used instead.
            URIBuilder uribuilder = new URIBuilder();
            uribuilder.setPath(path);
            httpget = new HttpGet(legacyApiServer + "/" + network + "/api/path/workspace/SpacesStore/app:company_home/Sites" + uribuilder.build().toString());
        } catch (URISyntaxException e) {
            httpget = new HttpGet(legacyApiServer + "/" + network + "/api/path/workspace/SpacesStore/app:company_home/Sites" + path);
        }
        addAPIKey(httpget);
        return httpget;
    }

    @Override
    protected HttpPost getRenameRequest(String nodeId) {
        HttpPost httpPost = new HttpPost(legacyApiServer + "/" + network + "/api/node/workspace/SpacesStore/" + nodeId + "/formprocessor");
        addAPIKey(httpPost);
        return httpPost;
    }
    
    @Override
    public boolean renameResource(String nodePath, String name) {
        // replaceFirst treats network as a regex and removes its first occurrence: with network
        // "acme", "acme/site1/folder/a.txt" becomes "/site1/folder/a.txt", which splits into "",
        // "site1", "folder", "a.txt", so site is "site1".
        String customNodePath = nodePath.replaceFirst(network, "");
        String[] paths = customNodePath.split("/");
        // Needs at least two segments; otherwise the index throws ArrayIndexOutOfBoundsException.
        String site = paths[1];
        String customPath = new String();
        // rebuild the path, inserting documentLibrary after the site segment
        for (String path : paths) {
            // Skips empty segments from leading or doubled slashes; the example above yields
            // "/site1/documentLibrary/folder/a.txt".
            if(path != null && !path.isEmpty()){
                customPath = customPath + "/" + path;
                if(path.equals(site)){
                    customPath = customPath + "/documentLibrary";
                }
            }
        }
        
        return super.renameResource(customPath, name);
    }
    
    @Override
    protected HttpPost getAspectRequest(String nodeId) {
        // addVersionableAspect catches only APIRequestException and JSONException, so this
        // exception reaches its caller.
        throw new UnsupportedOperationException("Not needed to call this method for Cloud Accounts");
    }
    
    @Override
    protected String getSharedFilesNodeRef() throws APIRequestException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getMyFilesNodeRef(String user) throws APIRequestException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSitesContainerNodeRef() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Subscription buildSiteInfoFromNodeRef(String siteNodeRef) throws APIRequestException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected Subscription buildFolderInfoFromNodeRef(String nodeRef, boolean checkFavoritable) throws APIRequestException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<Subscription> buildFolderInfoFromNodeRefs(List<String> nodeRefs, boolean checkFavoritable) throws APIRequestException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPathFromFolderNodeRef(String nodeRef) {
        throw new UnsupportedOperationException();
    }
}
