/*
 * Adapts a CMIS repository to the FileStore interface so the sync engine can list, read, write,
 * move and delete remote items below one subscribed folder. Sync-relative paths are turned into
 * repository paths by PathConvert, using the subscription and the account labels. Objects are then
 * fetched through one CMIS session with an operation context that limits which properties are
 * loaded. Repository objects come back as Resource objects carrying guids with the version suffix
 * stripped, parent guids, modification times and sizes. Writes return UpdatedProperties read from
 * the object after the change, and they return null without any remote call when the subscription
 * reports no permissions.
 */
package com.ixlanex.sync.filestore;

import com.ixlanex.sync.exception.InvalidNodeException;
import com.ixlanex.sync.exception.SyncException;
import com.ixlanex.sync.exception.io.FileExistsException;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.Resource;
import com.ixlanex.sync.model.Subscription;
import com.ixlanex.sync.syncservice.util.PathConvert;
import com.ixlanex.sync.util.CmisSessionUtil;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.alfresco.service.common.QNameFilter;
import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectId;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.SecondaryType;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.client.runtime.ObjectIdImpl;
import org.apache.chemistry.opencmis.client.runtime.OperationContextImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.http.client.utils.URIBuilder;
import org.apache.tika.Tika;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @package com.ixlanex.sync.filestore
 * <p>
 * Class that supports interaction with
 * the remote repository
 * using the CMIS API
 */
public class RemoteFileStore implements FileStore {
    /**
     * Secondary type id that putFile ensures on every document it creates or updates, through
     * ensureDeviceSyncedAspect.
     */
    private static final String DEVICE_SYNCED_ASPECT = "P:devicesync:deviceSynced";
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteFileStore.class);
    /**
     * Depth passed to getDescendants for deep listings, so items nested further below the listed
     * folder are not returned.
     */
    private static final int FOLDER_DEPTH = 7;
    private static final String PATH_SEPARATOR = "/";

    /**
     * A second logger in the same category as LOGGER; both write under this class's name.
     */
    private final static Logger logger = LoggerFactory.getLogger(RemoteFileStore.class);

    private static final String NAME = "Repository";
    /**
     * Protocol, host, port and root path are parsed from the server URL in the constructor and are
     * read only by getURI.
     */
    private final String protocol;
    private final String server;
    private final int port;
    private final String rootPath;

    /**
     * Set once in the constructor from CmisSessionUtil and used for every remote call; the
     * connection checks treat a null session as not connected.
     */
    private Session cmisSession;
    /**
     * Used only to guess a MIME type from the file name when putFile builds a content stream.
     */
    private Tika tika;
    private final Account account;
    private final Subscription folder;
    /**
     * Built once by getOperationContext and passed to most lookups so that only the listed
     * properties are fetched.
     */
    private OperationContext cmisContext;
    /**
     * Consulted only by processDescendants, so the type and aspect filters affect deep listings
     * only.
     */
    private QNameFilter filteredNodeTypes;
    private QNameFilter filteredNodeAspects;
    /**
     * Static, so setConnectionDisabled switches isValidConnection off for every instance at once.
     */
    private static boolean connectionDisabled = false;
    private String subscriptionId;

    /**
     * Constructs a new instance of this FileStore for the specified Subscription.
     * The host, port and scheme are taken from the <code>server</code> URL.
     * The remote FileStore is assumed to be on an Alfresco Server.
     *
     * @param server The root server URL in form scheme://host:port/alfresco
     * @param tenant The tenant name.
     * @param site   The site name.
     * @param subscriptionId The subscription id used to obtain the CMIS session.
     * @param username The username.
     * @param password The password.
     * @param folder   The Subscription representing the folder/directory.
     * @param acc      The account.
     * @param filteredNodeTypes   Node types excluded from listings.
     * @param filteredNodeAspects Node aspects excluded from listings.
     */
    public RemoteFileStore(String server, String tenant, String site, String subscriptionId, String username, String password, Subscription folder, Account acc, QNameFilter filteredNodeTypes, QNameFilter filteredNodeAspects) {
        int tmpPort = -1;
        String tmpRootPath = "";
        this.folder = folder;
        this.account = acc;
        // getOperationContext reads no instance fields, so it can run before the remaining fields
        // are assigned.
        this.cmisContext = getOperationContext();
        this.filteredNodeTypes = filteredNodeTypes;
        this.filteredNodeAspects = filteredNodeAspects;
        this.subscriptionId = subscriptionId;
        String tmpProtocol;
        String tmpServer;
        try {
            URL serverURL = new URL(server);
            tmpProtocol = serverURL.getProtocol();
            tmpServer = serverURL.getHost();
            // Without an explicit port the value stays -1, and getURI then leaves the port out.
            if (serverURL.getPort() != -1) {
                tmpPort = serverURL.getPort();
            }
            tmpRootPath = serverURL.getPath();
            if(tenant != null && !tenant.isEmpty()) {
                tmpRootPath = tmpRootPath + PATH_SEPARATOR + tenant;
                if(site != null && !site.isEmpty()) {
                    tmpRootPath = tmpRootPath + PATH_SEPARATOR + site;
                }
            }
        }
        catch (MalformedURLException e) {
            // Default to http
            tmpProtocol = "http";
            // On a malformed URL the whole string becomes the host, the port stays -1 and the root
            // path stays empty, so tenant and site are ignored.
            tmpServer = server;
        }

        LOGGER.debug("protocol " + tmpProtocol);
        LOGGER.debug("server   " + tmpServer);
        LOGGER.debug("port     " + tmpPort);
        LOGGER.debug("rootPath " + tmpRootPath);

        // The session is requested by account and subscription id whatever the URL parse produced;
        // the parsed parts feed getURI only.
        CmisSessionUtil cmisSessionUtil = CmisSessionUtil.getInstance();
            cmisSession = cmisSessionUtil.getSubscriptionSession(acc,subscriptionId);

        this.protocol = tmpProtocol;
        this.server = tmpServer;
        this.port = tmpPort;
        this.rootPath = tmpRootPath;
        this.tika = new Tika();
    }

    /**
     * @see FileStore#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * @see FileStore#getAccount()
     */
    @Override
    public Account getAccount() {
        return account;
    }

    /**
     * @see com.ixlanex.sync.filestore.FileStore#getFolder()
     */
    @Override
    public Subscription getFolder() {
        return folder;
    }

    /**
     * Not supported by the remote file store.
     */
    @Override
    public boolean isNew() {
        throw new UnsupportedOperationException();
    }

    /**
     * Not supported by the remote file store.
     */
    @Override
    public void setNew(boolean b) {
        throw new UnsupportedOperationException();
    }

    /**
     * @see FileStore#isLocal()
     */
    @Override
    public boolean isLocal() {
        return false;
    }

    /**
     * @see FileStore#isRemote()
     */
    @Override
    public boolean isRemote() {
        return true;
    }

    /**
     * @see FileStore#isCache()
     */
    @Override
    public boolean isCache() {
        return false;
    }

    /**
     * @see FileStore#isEmptyFileOrDirectory(String path)
     */
    @Override
    public boolean isEmptyFileOrDirectory(String path) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String moveToConflict(String resPath) throws SyncException {
        throw new UnsupportedOperationException();
    }

    /**
     * @see FileStore#getModified(Resource)
     */
    @Override
    public long getModified(Resource resource) {
        final Resource r = getResource(resource.getPath());
        return r == null ? 0L : r.getServerModified();
    }

    /**
     * @see FileStore#isDirectory(String)
     */
    @Override
    public boolean isDirectory(String path) {
        final Resource r = getResource(path);
        return r == null ? false : r.isDirectory();
    }

    /**
     * Checks whether the connection to the remote
     * file store is valid
     *
     * @return Whether the connection is valid.
     */
    @Override
    public boolean isValidConnection() {
        // The static flag short-circuits the check before any URI is built or any remote call is
        // made.
        if(connectionDisabled) {
            return false;
        }

        // Number of attempts made
        int tries = 0;

        // getURI returns null on a URI syntax error; for a CloudAccount it throws
        // UnsupportedOperationException, which is not caught here.
        String serverURI = getURI("/");
        if (serverURI == null) {
            return false;
        }

        // Check the cmis session
        if (cmisSession == null) {
            return false;
        }

        // Make a simple call on the session, up to 5 times, to validate the connection.
        while (tries < 5) {
            tries++;
            try {
                cmisSession.getLocale();
                break;
            } catch (Exception e) {
                if (tries == 5) {
                    LOGGER.error("Cannot connect to CMIS [" + getURI("/").toString() + "]");
                    LOGGER.error(e.toString());
                    return false;
                }
            }
        }

        // Connected ok.
        return true;
    }

    /**
     * Validates whether the connection to the remote
     * file store is valid, without retrying or logging.
     * An attempt to access the subscribed folder will be made.
     *
     * @return Whether the connection is valid.
     */
    public boolean canConnectNoRetryingNoLog() {
        // Unlike isValidConnection, this ignores the static disabled flag and probes by fetching
        // the subscribed folder once.
        String serverURI = getURI("/");
        if (serverURI == null) {
            return false;
        }

        // Check the cmis session
        if (cmisSession == null) {
            return false;
        }

        // Attempt to retrieve the subscribed folder. This will ensure we have a validated connection.
        try {
            // Any exception from path conversion or lookup, including a missing folder, counts as
            // no connection.
            String path = PathConvert.alfrescoPathFromSites(this.folder, account.getAccountLabels());
            this.cmisSession.getObjectByPath(path, this.cmisContext);
        } catch (Exception e) {
            return false;
        }

        // Connected ok.
        return true;
    }

    /**
     * @see FileStore resources from the specified path.
     */
    @Override
    public Map<String, Resource> getResources(String path, boolean deep) {
        // Make the request
        CmisObject cmisObject = null;
        String alfrescoPath = null;
        // A null or empty path lists the subscription's own folder, fetched by guid. alfrescoPath
        // is then the same null or empty value, which only reaches the log message in the helper.
        if (path != null && ! path.equals("")) {
            alfrescoPath = PathConvert.alfrescoPathFromSites(this.folder, path, account.getAccountLabels());
            LOGGER.debug("alfrscoPath " + alfrescoPath);
            cmisObject = this.cmisSession.getObjectByPath(alfrescoPath, this.cmisContext);
        } else {
            cmisObject = this.cmisSession.getObject(folder.getGuid(), this.cmisContext);
            alfrescoPath = path;
        }
        // A non-folder target yields null. Lookup exceptions in the branch above are not caught
        // here and reach the caller.
        if (cmisObject instanceof Folder) {
            Folder folder = (Folder)cmisObject;
            return getResources(path, alfrescoPath, folder, deep);
        }
        return null;
    }

    /**
     * Map key for listings. Example: parent path "/A/B" and child "c.txt" give "/A/B/c.txt", a
     * repository path rather than a sync-relative one.
     */
    private String getCombinedPath(Folder parent, CmisObject cmisObj) {
        StringBuilder sb = new StringBuilder(parent.getPath());
        sb.append(PATH_SEPARATOR);
        sb.append(cmisObj.getName());
        return sb.toString();
    }

    /**
     * Strips the leading prefix from ids with two colons. For example "D:cm:content" becomes
     * "cm:content", while "cmis:document" has one colon and is returned unchanged. An id with no
     * colon throws IllegalArgumentException.
     */
    private String getAlfrescoType(String cmisTypeId) {
        String alfrescoType = null;
        int idx1 = cmisTypeId.indexOf(":");
        int idx2 = cmisTypeId.lastIndexOf(":");
        if (idx1 == -1){
            throw new IllegalArgumentException("Invalid type Id " + cmisTypeId);
        }
        if (idx1 == idx2){
            alfrescoType = cmisTypeId;
        } else {
            alfrescoType = cmisTypeId.substring(idx1 + 1);
        }
        return alfrescoType;
    }

    /**
     * Walks the descendant tree depth-first and adds each kept object under its combined
     * repository path.
     */
    private void processDescendants(Map<String, Resource> resources, Folder parent, List<Tree<FileableCmisObject>> objects) {
        for (Tree<FileableCmisObject> d : objects) {
            // Get the properties
            FileableCmisObject cmisObject = d.getItem();
            String cmisTypeId = cmisObject.getType().getId();
            String typeId = getAlfrescoType(cmisTypeId);
            // The type filter tests the type id, and the aspect filter tests the object's applied
            // aspects. An excluded folder is skipped together with its whole subtree, because the
            // recursion happens only inside this branch.
            if (!filteredNodeTypes.isExcluded(typeId) && !hasExcludedAspect(cmisObject)){
                LOGGER.debug("processDescendants cmisObject " + cmisObject);
                Resource childRes = cmisObjectToResource(parent, cmisObject);
                // cmisObjectToResource returns null for non-fileable objects and working copies.
                // Such an object gets no entry, but if it is a folder its children are still
                // walked.
                if (childRes != null){
                    String combinedPath = getCombinedPath(parent, cmisObject);
                    LOGGER.debug("processDescendants combinedPath " + combinedPath);
                    resources.put(combinedPath, childRes);
                }

                // If the object is a folder, recursively process its descendants.
                if (cmisObject instanceof Folder) {
                    Folder folder = (Folder) cmisObject;
                    processDescendants(resources, folder, d.getChildren());
                }
            } else{
                LOGGER.debug("processDescendants filtered out cmisObject " + cmisObject);
            }
        }
    }

    /**
     * Each secondary type id is shortened like a type id when it has a colon, so "P:cm:titled" is
     * tested as "cm:titled". The first excluded aspect ends the scan with true.
     */
    private boolean hasExcludedAspect(CmisObject cmisObject) {
        List<SecondaryType> secondaryTypes = cmisObject.getSecondaryTypes();
        if (secondaryTypes != null) {
            for (SecondaryType secondaryType : secondaryTypes) {
                String aspectId = secondaryType.getId();
                if (aspectId.indexOf(":") != -1) {
                    aspectId = getAlfrescoType(aspectId);
                }
                if (filteredNodeAspects.isExcluded(aspectId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shallow listing: no type or aspect filter is applied here, and an object that
     * cmisObjectToResource rejects is stored with a null value.
     */
    private void processChildren(Map<String, Resource> resources, Folder parent, ItemIterable<CmisObject> objects) {
        for (CmisObject cmisObject : objects) {
            // Get the properties
            Resource childRes = cmisObjectToResource(parent, cmisObject);
            String combinedPath = getCombinedPath(parent, cmisObject);
            resources.put(combinedPath, childRes);
        }
    }

    /**
     * Results go into a TreeMap, so entries come back sorted by repository path. Any exception
     * during listing is logged and turned into null, as is a null descendant list.
     */
    private Map<String, Resource> getResources(String path, String alfrescoPath, Folder parent, boolean deep) {
        Map<String, Resource> resources = null;
        try {
            // Retrieve the children from CMIS
            if (!deep) {
                // getChildren is called without cmisContext, so the session's default context
                // decides which properties are loaded for shallow listings.
                ItemIterable<CmisObject> children = parent.getChildren();

                resources = new TreeMap<String, Resource>();
                processChildren(resources, parent, children);
            } else {
                List<Tree<FileableCmisObject>> descendants = parent.getDescendants(FOLDER_DEPTH, this.cmisContext);
                if (descendants != null) {
                    resources = new TreeMap<String, Resource>();
                    processDescendants(resources, parent, descendants);
                }
            }
        } catch (Exception e) {
            LOGGER.error("Failed in CMIS list: " + path);
            LOGGER.error(e.toString());
            return null;
        }
        return resources;
    }

    /**
     * Fetches the node by id with the restricted context, then resolves its parent as below.
     */
    public String getParentNodeId(String nodeId) {
        CmisObject cmisObject = this.cmisSession.getObject(nodeId, cmisContext);
        return getParentNodeId(cmisObject);
    }

    /**
     * Folders read the PARENT_ID property, which the context filter includes. Fileable documents
     * use their first parent only, with the version suffix stripped. Any other object yields null
     * with a warning.
     */
    private String getParentNodeId(CmisObject cmisObject) {
        String parentNodeId = null;
        if (cmisObject instanceof Folder) {
            Folder folder = (Folder)cmisObject;
            Property<String> parent = folder.getProperty(PropertyIds.PARENT_ID);
            parentNodeId = parent.getFirstValue();
        } else if (cmisObject instanceof FileableCmisObject) {
            FileableCmisObject fo = (FileableCmisObject)cmisObject;
            List<Folder> parents = fo.getParents();

            if (parents != null && parents.size() > 0) {
                Folder parent = fo.getParents().get(0);
                parentNodeId = stripVersion(parent.getId().toString());
            }
        } else {
            LOGGER.warn("Unable to find parent node id of node " + cmisObject);
        }
        return parentNodeId;
    }

    /**
     * With a parent, the path is the parent's path plus the name. Without one, a folder supplies
     * its own path and a document its first filed path; a document with no paths throws
     * InvalidNodeException, and other types give null.
     */
    private String getRepoPath(Folder parent, CmisObject cmisObject){
        String repoPath = null;

        // Convert it back to a path for now
        String name = cmisObject.getName();
        String parentPath = parent != null ? parent.getPath() : null;
        if (parentPath != null) {
            StringBuilder sb = new StringBuilder(parentPath);
            sb.append(PATH_SEPARATOR);
            sb.append(name);
            repoPath = sb.toString();
        } else {
            boolean isDirectory = cmisObject instanceof Folder;
            if (isDirectory) {
                Folder folder = (Folder) cmisObject;
                repoPath = folder.getPath();
            } else if (cmisObject instanceof Document) {
                Document document = (Document) cmisObject;
                List<String> paths = document.getPaths();
                if (paths.size() > 0) {
                    repoPath = paths.get(0);
                } else {
                    throw new InvalidNodeException(cmisObject, "Path is null");
                }
            }
        }
        return repoPath;
    }

    /**
     * Matches the exact id "P:cm:workingcopy" among the secondary types, which the context filter
     * asks to load.
     */
    private boolean isWorkingCopy(CmisObject cmisObject){
        boolean isWorkingCopy = false;
        List<SecondaryType> secondaryTypes = cmisObject.getSecondaryTypes();
        if (secondaryTypes != null){
            for (SecondaryType secondaryType : secondaryTypes){
                if (secondaryType.getId().equals("P:cm:workingcopy")){
                    isWorkingCopy = true;
                    break;
                }
            }
        }
        return isWorkingCopy;
    }

    /**
     * A missing checked-out property is treated as not checked out.
     */
    private boolean isCheckedOut(CmisObject cmisObject){
        boolean isCheckedOut = false;

        Property<Boolean> checkedOutByProperty = cmisObject.getProperty(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);
        isCheckedOut = checkedOutByProperty != null ? checkedOutByProperty.getFirstValue() : false;
        return isCheckedOut;
    }

    /**
     * Non-fileable objects and working copies give null, which callers treat as nothing to sync.
     */
    private Resource cmisObjectToResource(Folder parent, CmisObject cmisObject) {
        if(!(cmisObject instanceof FileableCmisObject)) {
            return null;
        }
        if(isWorkingCopy(cmisObject)) {
            return null;
        }

        // Get the properties
        int contentLength = 0;
        String name = cmisObject.getName();
        // The modification date is one of the properties the operation context loads.
        Long lastModified = cmisObject.getLastModificationDate().getTimeInMillis();
        boolean isDirectory = cmisObject instanceof Folder;
        String guid = stripVersion(cmisObject.getId().toString());
        // When no parent is passed, as from obtainResourceByGuid, the parent guid is looked up
        // from the object itself.
        String parentNodeId = parent == null ? null : stripVersion(parent.getId());
        if (parentNodeId == null) {
            parentNodeId = getParentNodeId(cmisObject);
       }

        String repoPath = getRepoPath(parent, cmisObject);

        // Only documents get a size; folders keep zero, and an unparseable length also leaves
        // zero.
        if (cmisObject instanceof Document) {
            Document document = (Document)cmisObject;
            try {
                Property<Object> contentStreamLengthProp = cmisObject.getProperty(PropertyIds.CONTENT_STREAM_LENGTH);
                contentLength = Integer.parseInt(contentStreamLengthProp.getValueAsString());
            } catch (NumberFormatException e) {
                if (logger.isDebugEnabled()) {
                    logger.warn("Unable to determine content length for " + document.getName());
                }
            }
        }

        // Resolve to relative path
        String path = PathConvert.resourcePathFromAlfrescoPath(this.folder, repoPath, this.account.getAccountLabels());
        // An empty relative path for a folder means the subscription root, which is reported as
        // "/".
        if(path.isEmpty() && isDirectory) {
            path = "/";
        }

        // Construct resource
        Resource res = new Resource(name, path, lastModified, isDirectory, contentLength);
        res.setGuid(guid);
        res.setParentGuid(parentNodeId);
        // A null sync type and toServer false mark the resource as read from the server rather
        // than queued for upload.
        res.setSyncType(null);
        res.setToServer(false);
        return res;
    }

    /**
     * @see FileStore#getFile(Resource)
     */
    @Override
    public InputStream getFile(Resource resource) {
        try {
            // Content is fetched by guid, not by path. The caller owns the returned stream, and a
            // CMIS failure gives null after logging.
            ObjectId objectId = new ObjectIdImpl(resource.getGuid());
            return this.cmisSession.getContentStream(objectId).getStream();
        } catch (CmisBaseException e) {
            LOGGER.error("Failed in CMIS get: " + resource.getPath());
            LOGGER.error(e.toString());
            return null;
        }
    }

    /**
     * Rewrites the full secondary type list with the aspect added and sends it in one property
     * update, and only when the aspect is not already present. The object returned by
     * updateProperties is not kept.
     */
    private void ensureDeviceSyncedAspect(Document targetDocument){
        Map<String, Object> properties = new HashMap<String, Object>();

        List<SecondaryType> currentSecondaryTypes = targetDocument.getSecondaryTypes();
        Set<String> secondaryTypes = new HashSet<String>();
        boolean hasDeviceSyncedAspect = false;
        if(currentSecondaryTypes != null && currentSecondaryTypes.size() > 0) {
            for(SecondaryType secondaryType : currentSecondaryTypes) {
                String typeId = secondaryType.getId();
                if(typeId.equals(DEVICE_SYNCED_ASPECT)) {
                    hasDeviceSyncedAspect = true;
                    break;
                }
                secondaryTypes.add(secondaryType.getId());
            }
        }
        if(!hasDeviceSyncedAspect) {
            secondaryTypes.add(DEVICE_SYNCED_ASPECT);
            properties.put(PropertyIds.SECONDARY_OBJECT_TYPE_IDS, new ArrayList(secondaryTypes));
            if (logger.isDebugEnabled()){
                logger.debug("Adding "+ DEVICE_SYNCED_ASPECT+ " aspect to "+ targetDocument);
            }
            targetDocument.updateProperties(properties);
        }
    }

    /**
     * @see FileStore#putFile(Resource, InputStream, boolean)
     */
    @Override
    public UpdatedProperties putFile(Resource resource, InputStream stream, boolean overwrite) throws SyncException {
        if (logger.isDebugEnabled()){
            logger.debug("Create File " + resource);
        }
        String name = resource.getName();
        BigInteger resSize = BigInteger.valueOf(resource.getSize());

        // The parent path is everything before the last separator. For example "/A/B/c.txt" gives
        // "/A/B".
        String path = PathConvert.alfrescoPathFromSites(this.folder, resource, this.account.getAccountLabels());
        int index = path.lastIndexOf(PATH_SEPARATOR);
        String parentPath = path.substring(0, index);
        // The permission check comes after path conversion but before any remote call.
        if (!this.folder.getHasPermissions()) {
            logger.debug("User does not have permissions to update Site or Folder content so ignoring put of  " + name);
            return null;
        }
        // A missing parent or a non-folder parent fails here, outside the try block, so that
        // exception is not wrapped in SyncException.
        CmisObject cmisObject = this.cmisSession.getObjectByPath(parentPath, this.cmisContext);

        boolean isFolder = cmisObject instanceof Folder;
        if (!isFolder) {
            throw new IllegalArgumentException("Expected Folder for path " + path);
        }
        Folder folder = (Folder) cmisObject;

        Map<String, Object> properties = new HashMap<String, Object>();
        Document targetDocument = null;
        try {
            ContentStream contentStream = null;
            try {
                // A permanent guid decides between updating an existing document and creating a
                // new one.
                boolean exists = resource.hasPermanentGuid();
                String nodeId = resource.getGuid();

                // This FileExistsException is caught by the final catch below and rethrown wrapped
                // in SyncException.
                if (exists && !overwrite) {
                    throw new FileExistsException("File exists, and overwrite is not permitted");
                }

                // The MIME type is guessed from the file name only, and the declared size comes
                // from the resource rather than from the stream.
                contentStream = new ContentStreamImpl(name, resSize, tika.detect(resource.getName()), stream);

                if (exists) {
                    // Use the resource guid to update the file.
                    targetDocument = (Document) this.cmisSession.getObject(nodeId, this.cmisContext);
                    boolean isCheckedOut = isCheckedOut(targetDocument);

                    // A checked-out document is left untouched with a warning, and the method
                    // still returns properties read from it.
                    if(isCheckedOut) {
                        LOGGER.warn("Unable to sync " + targetDocument + ", it is checked out in the repository");
                    } else {
                        targetDocument.setContentStream(contentStream, true);

                        // Latest version to get new objectId
                        targetDocument = (Document) targetDocument.getObjectOfLatestVersion(false);
                        ensureDeviceSyncedAspect(targetDocument);
                    }
                } else {
                    properties.put(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_DOCUMENT.value());
                    properties.put(PropertyIds.NAME, name);
                    // New files are created as a major version of the base document type under the
                    // parent folder.
                    targetDocument = (Document)folder.createDocument(properties, contentStream, VersioningState.MAJOR);
                    ensureDeviceSyncedAspect(targetDocument);
                }
            } finally {
                // The finally block closes the caller's input stream through the content stream,
                // whether the write succeeds or fails.
                if (contentStream != null)
                    contentStream.getStream().close();
            }
        } catch(CmisContentAlreadyExistsException e){
                // A duplicate name on create becomes FileExistsException. A permission error
                // returns null, like the permission check above. Any other failure is wrapped in
                // SyncException.
                throw new FileExistsException("File exists", e);
        } catch(CmisUnauthorizedException e){
                logger.debug("Put failed because of a permission issue");
                return null;
        } catch (Exception e){
            throw new SyncException("putFile "+ resource.getPath()+" caught", e);
        }
        logger.debug("Completed the file put");
        return getUpdatedProperties(targetDocument);
    }

    /**
     * @see FileStore#putDirectory(Resource)
     */
    @Override
    public UpdatedProperties putDirectory(Resource resource) throws SyncException {
        String path = PathConvert.alfrescoPathFromSites(this.folder, resource, this.account.getAccountLabels());
        if (logger.isDebugEnabled()) {
            logger.debug("Creating Remote Directory " + path);
        }
        if (!this.folder.getHasPermissions()) {
            logger.debug("User does not have permissions to update Site or Folder content so ignoring put of " + path);
            return null;
        }
        Folder parentFolder;
        String name;
        // The path is split at the last separator: "/A/B/new" gives parent "/A/B" and name "new".
        // A path with no separator creates the whole path as a name under the repository root.
        int idx = path.lastIndexOf(PATH_SEPARATOR);
        if (idx != -1) {
            String parentFolderPath = path.substring(0, idx);
            if (logger.isDebugEnabled()) {
                logger.debug("Found Parent Directory " + parentFolderPath);
            }
            // A missing parent makes this lookup throw, and that exception is not wrapped here.
            CmisObject parentObject = this.cmisSession.getObjectByPath(parentFolderPath, this.cmisContext);
            if (!(parentObject instanceof Folder)) {
                throw new IllegalStateException("Parent is not a Folder");
            }
            parentFolder = (Folder) parentObject;
            name = path.substring(idx + 1);
        } else {
            parentFolder = this.cmisSession.getRootFolder(this.cmisContext);
            name = path;
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, BaseTypeId.CMIS_FOLDER.value());
        properties.put(PropertyIds.NAME, name);

        // createFolder runs with no duplicate-name handling, so CMIS exceptions reach the caller
        // as they are.
        Folder newFolder = parentFolder.createFolder(properties);
        LOGGER.debug("Completed directory create");
        return getUpdatedProperties(newFolder);
    }

    /**
     * The guid has its version suffix stripped. The parent guid comes from the first parent only,
     * or stays null for unfiled or non-fileable objects.
     */
    private UpdatedProperties getUpdatedProperties(CmisObject cmisObject) {
        // Get the new guid.
        String guidFromCmis = stripVersion(cmisObject.getId().toString());

        // Get the latest modified timestamp
        Long newLastModified = cmisObject.getLastModificationDate().getTimeInMillis();


        // Handle updated parent guids
        String parentGuid = null;
        if (cmisObject instanceof FileableCmisObject) {
            FileableCmisObject fo = (FileableCmisObject) cmisObject;
            List<Folder> parents = fo.getParents();
            if (parents != null && parents.size() > 0) {
                Folder parent = fo.getParents().get(0);
                parentGuid = stripVersion(parent.getId().toString());
            }
        }

        return new UpdatedProperties()
                .setGuid(guidFromCmis)
                .setModified(newLastModified)
                .setParentGuid(parentGuid);
    }

    /**
     * Example: "abc;1.0" becomes "abc", and an id without a semicolon is returned unchanged.
     */
    private String stripVersion(String in) {
        int index = in.indexOf(";");
        return index < 0 ? in : in.substring(0, index);
    }

    /**
     * @see FileStore#moveResource(Resource, Resource)
     */
    @Override
    public UpdatedProperties moveResource(Resource source, Resource target) throws SyncException {
        // Like the other writes, this returns null without contacting the server when the
        // subscription lacks permissions.
        if (!this.folder.getHasPermissions()) {
            logger.debug("User does not have permissions to update Site or Folder content so ignoring move of " + source.getName());
            return null;
        }
        try {
            // A name change is done in place by guid, followed by a move if the folder also
            // changes. A same-name change is a move between folders, resolved by path.
            if (!source.getName().equals(target.getName())) {
                // The object is found by the source guid, so the rename does not depend on the old
                // path still resolving.
                CmisObject targetCmisObject = cmisSession.getObject(source.getGuid(), this.cmisContext);
                if (targetCmisObject instanceof FileableCmisObject) {
                    FileableCmisObject fo = (FileableCmisObject) targetCmisObject;
                    Map<String, String> properties = new HashMap<String, String>();
                    properties.put(PropertyIds.NAME, target.getName());
                    // updateProperties returns the updated object, which may carry a new id. It is
                    // kept so that a later move and the returned properties use it.
                    targetCmisObject = fo.updateProperties(properties);
                    String sourcePath = PathConvert.alfrescoPathFromSites(this.folder, source, this.account.getAccountLabels());
                    String targetPath = PathConvert.alfrescoPathFromSites(this.folder, target, account.getAccountLabels());
                    String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf(PATH_SEPARATOR));
                    String targetFolderPath = targetPath.substring(0, targetPath.lastIndexOf(PATH_SEPARATOR));
                    // Folder paths are compared after conversion. Example: "/A/x.txt" to
                    // "/B/y.txt" renames to "y.txt" and then moves from "/A" to "/B".
                    if (!sourceFolderPath.equals(targetFolderPath)) {
                        CmisObject sourceFolder = cmisSession.getObjectByPath(sourceFolderPath, this.cmisContext);
                        CmisObject targetFolder = cmisSession.getObjectByPath(targetFolderPath, this.cmisContext);
                        targetCmisObject = ((FileableCmisObject) targetCmisObject).move(sourceFolder, targetFolder);
                    }
                    return getUpdatedProperties(targetCmisObject);
                }
            } else {
                // Convert paths
                String sourcePath = PathConvert.alfrescoPathFromSites(this.folder, source, this.account.getAccountLabels());
                String targetPath = PathConvert.alfrescoPathFromSites(this.folder, target, account.getAccountLabels());

                String sourceFolderPath = sourcePath.substring(0, sourcePath.lastIndexOf(PATH_SEPARATOR));
                String targetFolderPath = targetPath.substring(0, targetPath.lastIndexOf(PATH_SEPARATOR));

                // A source that is not fileable gives null. Any lookup or move failure, including
                // a missing folder, is caught below and rethrown as SyncException.
                CmisObject sourceCmisObject = cmisSession.getObjectByPath(sourcePath, this.cmisContext);
                if (!(sourceCmisObject instanceof FileableCmisObject)) {
                    return null;
                }
                FileableCmisObject sourcefileableCmisObject = (FileableCmisObject) sourceCmisObject;

                CmisObject sourceFolder = cmisSession.getObjectByPath(sourceFolderPath, this.cmisContext);
                CmisObject targetFolder = cmisSession.getObjectByPath(targetFolderPath, this.cmisContext);
                FileableCmisObject result = sourcefileableCmisObject.move(sourceFolder, targetFolder);

                return getUpdatedProperties(result);
            }
        } catch (Exception e) {
            LOGGER.error("Failed CMIS move from : " + source.getPath() + " to : " + target.getPath());
            LOGGER.error(e.toString());
            throw new SyncException("Failed CMIS move from: " + source.getPath() + " to : " + target.getPath() + ". Exception: " + e);
        }
        // Reached only when the object found by guid for a rename is not fileable.
        return null;
    }

    /**
     * @see FileStore#deleteResource(Resource)
     */
    @Override
    public void deleteResource(Resource resource) throws SyncException {
        if (!this.folder.getHasPermissions()) {
            logger.debug("User does not have permissions to update Site or Folder content so ignoring delete of " + resource.getName());
            return;
        }
        try {
            // The target is found by path, so the resource path must still match the repository at
            // the time of the call.
            String path = PathConvert.alfrescoPathFromSites(this.folder, resource, account.getAccountLabels());
            CmisObject cmisObject = cmisSession.getObjectByPath(path, this.cmisContext);
            // deleteTree removes all versions, deletes filed objects and continues on failure.
            // Items that could not be deleted are returned and reported as SyncException. A directory
            // resource whose remote object is not a Folder fails the cast, and that is reported as
            // SyncException.
            if (resource.isDirectory()) {
                Folder cmisFolder = (Folder)cmisObject;
                List<String> failedIds = cmisFolder.deleteTree(true, UnfileObject.DELETE, true);
                if (failedIds != null && !failedIds.isEmpty()) {
                    throw new SyncException("Failed CMIS delete of " + failedIds.size() + " items");
                }
            } else {
                // Non-directory resources are removed with the session's delete call on the object
                // found by path.
                cmisSession.delete(cmisObject);
            }
        } catch (Exception e) {
            LOGGER.error("Failed CMIS delete: " + resource.getPath());
            LOGGER.error(e.toString());
            throw new SyncException("Failed CMIS delete: " + resource.getPath() + ". Exception: " + e);
        }
    }

    private String getURI(String path) {
        try {
            URIBuilder build = new URIBuilder();
            build.setScheme(this.protocol);
            build.setHost(this.server);
            if (this.port != -1) {
                build.setPort(this.port);
            }
            // A CloudAccount throws UnsupportedOperationException instead of building a URI, and
            // the catch below does not handle it.
            if ((this.account) instanceof CloudAccount){
                logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
                throw new UnsupportedOperationException("This client does not support Cloud Accounts");
            } else {
                build.setPath(this.rootPath + path);
            }
            return build.build().toString();
        } catch (URISyntaxException e) {
            LOGGER.error(e.toString());
            return null;
        }
    }

    /**
     * @see FileStore#obtainResourceByGuid(String)
     */
    @Override
    public Resource obtainResourceByGuid(String guid) {
        Resource res = null;
        CmisObject cmisObject;
        try {
            // refresh reloads the object from the server so a cached copy is not used. Any
            // failure, whether not found or a connection error, gives null.
            cmisObject = this.cmisSession.getObject(guid, this.cmisContext);
            cmisObject.refresh();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to locate resource for guid " + guid);
            }
            cmisObject = null;
        }
        if (cmisObject != null) {
            // With no parent given, cmisObjectToResource resolves both the parent guid and the
            // path from the object itself.
            res = cmisObjectToResource(null, cmisObject);
        }
        return res;
    }

    /**
     * @param path The resource path.
     * @return Return the representation of resource at path.
     */
    @Override
    public Resource getResource(String path) {
        Resource res = null;
        CmisObject cmisObject;
        try {
            // Any failure to convert or find the path is reported as null, the same as a missing
            // resource.
            String alfPath = PathConvert.alfrescoPathFromSites(this.folder, path, this.account.getAccountLabels());
            cmisObject = this.cmisSession.getObjectByPath(alfPath, this.cmisContext);
            cmisObject.refresh();
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.warn("Unable to locate resource for path " + path);
            }
            cmisObject = null;
        }
        // Unlike cmisObjectToResource, this keeps the caller's path, does not skip working copies
        // and leaves the checksum null.
        if (cmisObject != null) {
            Long modified = cmisObject.getLastModificationDate().getTimeInMillis();
            String name = cmisObject.getName();
            boolean isDirectory = cmisObject instanceof Folder;
            int contentLength = 0;
            if (!isDirectory) {
                // Only non-folders read the size; an unparseable length is reported as zero.
                Property<Object> contentStreamLengthProp = cmisObject.getProperty(PropertyIds.CONTENT_STREAM_LENGTH);
                try {
                    contentLength = Integer.parseInt(contentStreamLengthProp.getValueAsString());
                } catch (NumberFormatException e) {
                    contentLength = 0;
                }
            }

            //  Create the resource with the GUID.
            UpdatedProperties props = getUpdatedProperties(cmisObject);
            String guid = stripVersion(cmisObject.getId());

            String parentGuid = props.getParentGuid();
            long lastModified = props.getModified();

            Resource.SyncType type = null;
            String checksum = null;
            res = new Resource(name, path, lastModified, isDirectory, contentLength, type);
            res.setMd5(checksum);
            res.setGuid(guid);
            res.setParentGuid(parentGuid);
            res.setSyncType(null);
            res.setToServer(false);
        }
        return res;
    }

    @Override
    public boolean existsResource(String path) {
        // Any exception, including a connection failure, is reported as the resource not existing.
        try {
            String alfPath = PathConvert.alfrescoPathFromSites(this.folder, path, this.account.getAccountLabels());
            this.cmisSession.getObjectByPath(alfPath, this.cmisContext);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * The filter lists the properties the conversion and update methods read. Lookups made with
     * this context do not load other properties.
     */
    private OperationContext getOperationContext() {
        OperationContext context = new OperationContextImpl();

        Set<String> propertyFilter = new HashSet<String>();

        propertyFilter.add(PropertyIds.NAME);
        propertyFilter.add(PropertyIds.LAST_MODIFICATION_DATE);
        propertyFilter.add(PropertyIds.OBJECT_ID);
        propertyFilter.add(PropertyIds.PATH);
        propertyFilter.add(PropertyIds.CONTENT_STREAM_LENGTH);
        propertyFilter.add(PropertyIds.PARENT_ID);
        propertyFilter.add(PropertyIds.SECONDARY_OBJECT_TYPE_IDS);
        propertyFilter.add(PropertyIds.VERSION_SERIES_ID);
        propertyFilter.add(PropertyIds.VERSION_SERIES_CHECKED_OUT_BY);
        propertyFilter.add(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);

        context.setFilter(propertyFilter);
        return context;
    }

    /**
     * Static, so this affects every instance's isValidConnection but not
     * canConnectNoRetryingNoLog.
     */
    public static void setConnectionDisabled(boolean value) {
        connectionDisabled = value;
    }
}
