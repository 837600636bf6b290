/*
 * Connects a private-server account to the sync manager's API layer. Folder and site metadata come
 * through a CmisHelper and are turned into Subscription objects, while favourites, rename,
 * site-info, allowable-actions and aspect requests are built as URLs against two base addresses
 * derived from the account's server. Construction ends in init, which sets those addresses and the
 * site-path pattern. The shared-files and my-files folders are looked up by repository path and
 * kept in fields once found. Paths under a site's documentLibrary map to a site name plus
 * sub-folder, and other paths become OUTSIDE_SITES subscriptions.
 */
package com.ixlanex.sync.manager.api;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.AccountLabels;
import com.ixlanex.sync.model.PrivateAccount;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.util.Pair;

import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivateAPI2 extends AbstractAlfrescoAPI {
    private static final Logger logger = LoggerFactory.getLogger(PrivateAPI2.class);

    /**
     * Default helper, kept when the three-argument constructor is given null.
     */
    private CmisHelper cmisHelper = new DefaultCmisHelperImpl();
    private PrivateAccount account;
    /**
     * Cached by getMyFilesFolderData once a lookup returns non-null, and null until then.
     */
    private FolderData myFilesFolder;
    private FolderData sharedFilesFolder;
    /**
     * Built in init from the sites folder name, so it is null until init has run.
     */
    private Pattern folderPathPattern;

    public PrivateAPI2(PrivateAccount account) {
        this(account, null);
    }

    public PrivateAPI2(PrivateAccount account, HttpClientConfigurer httpClientConfigurer) {
        super(httpClientConfigurer);
        this.account = account;

        init();
    }

    public PrivateAPI2(PrivateAccount account, HttpClientConfigurer httpClientConfigurer, CmisHelper cmisHelper) {
        super(httpClientConfigurer);
        this.account = account;
        if (cmisHelper != null) {
            this.cmisHelper = cmisHelper;
        }

        init();
    }

    public void init() {
        init(account);

        cmisHelper.init(account);

        String serverBaseUrl = account.getServer();
        // Only one trailing slash is removed, so "host/alfresco/" becomes "host/alfresco" and
        // appending "/service" does not produce a double slash.
        if (serverBaseUrl.endsWith("/")) {
            serverBaseUrl = serverBaseUrl.substring(0, serverBaseUrl.length() - 1);
        }

        this.legacyApiServer = serverBaseUrl + "/service";
        this.publicApiServer = serverBaseUrl + "/api/-default-/public/alfresco/versions/1";

        // Depends on the helper's sites-folder lookup, which is why cmisHelper.init runs first.
        // With a sites folder named "Sites", "/Sites/marketing/documentLibrary/reports" gives site
        // "marketing" and sub-path "/reports".
        this.folderPathPattern = Pattern.compile("/" + getSitesFolderName() + "/(.+)/documentLibrary(.*)");

        if (logger.isTraceEnabled()) logger.trace("Successfully initialised " + PrivateAPI2.class.getSimpleName()
                + " for account on " + serverBaseUrl);
    }

    public void setCmisHelper(CmisHelper cmisHelper) {
        // Replacing the helper here does not call init on it and does not rebuild
        // folderPathPattern.
        this.cmisHelper = cmisHelper;
    }

    @Override
    public synchronized Subscription getSharedFilesFolder(Account account) throws APIRequestException {
        return convertToSubscription(getSharedFilesFolderData());
    }

    @Override
    public synchronized Subscription getMyFilesFolder(Account account) throws APIRequestException {
        return convertToSubscription(getMyFilesFolderData());
    }

    @Override
    public String getSitesFolderName() {
        // value2 of the pair is returned as the folder name, and value1 is returned as the
        // container node ref by getSitesContainerNodeRef.
        Pair<String, String> sitesFolderDetails = cmisHelper.getSitesFolderDetails();
        return sitesFolderDetails == null ? null : sitesFolderDetails.getValue2();
    }

    @Override
    public String getSitesContainerNodeRef() {
        Pair<String, String> sitesFolderDetails = cmisHelper.getSitesFolderDetails();
        return sitesFolderDetails == null ? null : sitesFolderDetails.getValue1();
    }

    @Override
    public String getPathFromFolderNodeRef(String nodeRef) {
        FolderData folderData = cmisHelper.loadFolderById(nodeRef);
        return folderData == null ? null : folderData.getPath();
    }

    @Override
    protected Subscription buildSiteInfoFromNodeRef(String siteNodeRef) throws APIRequestException {
        return convertToSubscription(cmisHelper.loadSiteById(siteNodeRef));
    }

    @Override
    protected List<Subscription> buildSiteInfoFromNodeRefs(List<String> siteNodeRefs) throws APIRequestException {
        // Output order follows the helper's list, and any null SiteData entry becomes a null
        // Subscription.
        List<SiteData> siteDataList = cmisHelper.loadSitesByIds(siteNodeRefs);
        List<Subscription> folders = new ArrayList<>(siteDataList.size());

        for (SiteData siteData : siteDataList) {
            folders.add(convertToSubscription(siteData));
        }

        return folders;
    }

    @Override
    protected String getSharedFilesNodeRef() throws APIRequestException {
        FolderData folderData = getSharedFilesFolderData();
        return folderData == null ? null : folderData.getId();
    }

    private FolderData getSharedFilesFolderData() {
        if (sharedFilesFolder == null) {
            // A null result is not cached, so every later call repeats the lookup until a folder
            // is found.
            sharedFilesFolder = cmisHelper.getFolderByPath("/app:company_home/app:shared");
        }

        return sharedFilesFolder;
    }

    @Override
    protected String getMyFilesNodeRef(String user) throws APIRequestException {
        FolderData folderData = getMyFilesFolderData();
        return folderData == null ? null : folderData.getId();
    }

    private FolderData getMyFilesFolderData() {
        if (myFilesFolder == null) {
            myFilesFolder = cmisHelper.getFolderByPath("/app:company_home/app:user_homes/cm:" + account.getUser());
        }

        return myFilesFolder;
    }

    // favouriting

    @Override
    protected HttpGet getFavouriteSitesRequest(String user) {
        // MessageFormat replaces {0} with the user. The where clause contains no braces, so {0} is
        // the only placeholder.
        return buildPublicApiGet("/people/{0}/favorites?where=(EXISTS(target/site))", user);
    }

    @Override
    protected HttpGet getFavouriteFoldersRequest(String user) {
        return buildPublicApiGet("/people/{0}/favorites?where=(EXISTS(target/folder))", user);
    }

    @Override
    protected Subscription buildFolderInfoFromNodeRef(String nodeRef, boolean checkFavoritable) throws APIRequestException {
        return convertToSubscription(cmisHelper.loadFolderById(nodeRef));
    }

    @Override
    protected List<Subscription> buildFolderInfoFromNodeRefs(List<String> nodeRefs, boolean checkFavoritable) throws APIRequestException {
        List<FolderData> folderDataList = cmisHelper.loadFoldersByIds(nodeRefs);
        List<Subscription> folders = new ArrayList<>(folderDataList.size());

        for (FolderData folderData : folderDataList) {
            folders.add(convertToSubscription(folderData));
        }

        return folders;
    }

    // renaming

    @Override
    protected HttpPost getRenameRequest(String nodeId) {
        return buildLegacyApiPost("/api/node/workspace/SpacesStore/{0}/formprocessor", nodeId);
    }

    @Override
    protected HttpGet getNodeIdFromPathRequest(String path) {
        try {
            // URIBuilder percent-encodes the path, so "/Sites/my site" is requested as
            // "/cmis/p/Sites/my%20site". If URISyntaxException is thrown, the raw path is used
            // unchanged.
            URIBuilder uribuilder = new URIBuilder();
            uribuilder.setPath(path);

            path = uribuilder.build().toString();
        } catch (URISyntaxException e) {
        }

        return buildLegacyApiGet("/cmis/p{0}", path);
    }

    @Override
    protected HttpGet getSiteInfoRequest(String site) {
        return buildLegacyApiGet("/api/sites/{0}", site);
    }

    @Override
    protected HttpGet getAllowableActionsRequest(String nodeRef) {
        return buildLegacyApiGet("/cmis/s/workspace:SpacesStore/i/{0}/allowableactions", nodeRef);
    }

    // aspect

    @Override
    protected HttpPost getAspectRequest(String nodeId) {
        return buildLegacyApiPost("/slingshot/doclib/action/aspects/node/workspace/SpacesStore/{0}", nodeId);
    }

    // helper methods

    private Subscription convertToSubscription(SiteData siteData) {
        // Null input yields null, which buildSiteInfoFromNodeRefs passes through into its list.
        if (siteData == null) {
            return null;
        }

        Subscription folder = new Subscription();
        folder.setCreator(siteData.getCreatedBy());
        folder.setSubFolder("/");
        // The GUID is the site's document library id rather than a site id, so it identifies the
        // library folder.
        folder.setGuid(siteData.getDoclibId());
        folder.setName(siteData.getName());
        folder.setTitle(siteData.getTitle());
        folder.setSelected(false);
        folder.setSubscriptionLocation(Subscription.SubscriptionLocation.SITE);

        folder.setHasPermissions(siteData.isWriteable());

        AccountLabels labels = account.getAccountLabels();

        String sites = labels.getSites();
        String doclib = labels.getDocumentLibrary();

        // Built from the account's labels: with labels "Sites" and "documentLibrary" and site
        // "marketing", the result is "/Sites/marketing/documentLibrary".
        folder.setSubFolderAbsolutePath("/" + sites + "/" + siteData.getName() + "/" + doclib);

        if (logger.isTraceEnabled()) {
            logger.trace("Converted " + SiteData.class.getSimpleName() + " to " + Subscription.class.getSimpleName());
            logger.trace(String.valueOf(siteData));
            logger.trace(" ->");
            logger.trace(String.valueOf(folder));
        }

        return folder;
    }

    private Subscription convertToSubscription(FolderData folderData) {
        if (folderData == null) {
            return null;
        }

        Subscription folder = new Subscription();
        folder.setCreator(folderData.getCreatedBy());
        // The sub-folder, name and title set here are provisional, because processFolderPath
        // overwrites them in both of its branches.
        folder.setSubFolder(folderData.getPath());
        folder.setGuid(folderData.getId());
        folder.setName(folderData.getName());
        folder.setTitle(folderData.getName());
        folder.setSelected(false);
        folder.setHasPermissions(folderData.isWriteable());

        processFolderPath(folder, folderData.getPath());

        if (logger.isTraceEnabled()) {
            logger.trace("Converted " + FolderData.class.getSimpleName() + " to " + Subscription.class.getSimpleName());
            logger.trace(String.valueOf(folderData));
            logger.trace(" ->");
            logger.trace(String.valueOf(folder));
        }

        return folder;
    }

    /**
     * Classifies a folder by its absolute path. A match on folderPathPattern yields a FOLDER
     * subscription named after the site. Any other path yields an OUTSIDE_SITES subscription named
     * after the path without its leading slash.
     */
    protected void processFolderPath(Subscription folder, String folderAbsolutePath) {
        Matcher matcher = folderPathPattern.matcher(folderAbsolutePath);
        if (matcher.matches()) {
            String siteName = matcher.group(1);
            String path = matcher.group(2);

            // Group 2 is empty when the path ends at documentLibrary itself, and that case is
            // stored as the root sub-folder "/".
            if (path == null || path.length() == 0) {
                path = "/";
            }

            folder.setName(siteName);

            folder.setSubFolder(path);

            // The title comes from a second lookup of the site by name, and the returned SiteData
            // is dereferenced without a null check.
            folder.setTitle(cmisHelper.getSiteByName(siteName).getTitle());
            folder.setSubscriptionLocation(Subscription.SubscriptionLocation.FOLDER);

        } else {
            // Only one leading slash is removed, so "/Shared" gives the name "Shared" and an empty
            // sub-folder.
            String name = (folderAbsolutePath.indexOf("/") == 0) ? folderAbsolutePath.substring(1) : folderAbsolutePath;

            folder.setSubscriptionLocation(Subscription.SubscriptionLocation.OUTSIDE_SITES);

            folder.setName(name);
            folder.setTitle(name);
            folder.setSubFolder("");
        }

        // Both branches store the unmodified input path as the absolute path.
        folder.setSubFolderAbsolutePath(folderAbsolutePath);
    }

    /**
     * Prefixes the public API base set in init, so these builders give usable URLs only after
     * init.
     */
    private HttpGet buildPublicApiGet(String queryFormat, Object... formatArgs) {
        return new HttpGet(publicApiServer + MessageFormat.format(queryFormat, formatArgs));
    }

    private HttpGet buildLegacyApiGet(String queryFormat, Object... formatArgs) {
        return new HttpGet(legacyApiServer + MessageFormat.format(queryFormat, formatArgs));
    }

    private HttpPost buildLegacyApiPost(String queryFormat, Object... formatArgs) {
        return new HttpPost(legacyApiServer + MessageFormat.format(queryFormat, formatArgs));
    }
}
