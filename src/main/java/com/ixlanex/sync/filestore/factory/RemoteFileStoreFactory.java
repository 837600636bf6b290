package com.ixlanex.sync.filestore.factory;

import com.ixlanex.sync.exception.APIRequestException;
import com.ixlanex.sync.filestore.RemoteFileStore;
import com.ixlanex.sync.manager.api.APIFactory;
import com.ixlanex.sync.manager.api.AlfrescoAPI;
import com.ixlanex.sync.model.Account;
import com.ixlanex.sync.model.CloudAccount;
import com.ixlanex.sync.model.Subscription;

import org.alfresco.service.common.QNameFilter;
import org.alfresco.service.synchronization.api.SyncFilters;
import org.alfresco.service.synchronization.api.SyncServiceConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory provides the correct instance of <code>RemoteFileStore</code> for a give subscription
 */
public class RemoteFileStoreFactory
{
    private static final Logger logger = LoggerFactory.getLogger(RemoteFileStoreFactory.class);

    /**
     * WebDAV path prefix on private Alfresco servers
     */
    public static final String PRIVATE_ALFRESCO_WEBDAV_PREFIX = "webdav";

    /** The document library folder of a site */
    private static final String SITE_DOCUMENTLIBRARY = "/documentLibrary";
    
    private APIFactory apiFactory;
    
    public RemoteFileStoreFactory(APIFactory apiFactory)
    {
        this.apiFactory = apiFactory;
    }

    /**
     * Returns a new <code>RemoteFileStore</code> instance for the given <code>acc</code>,
     * <code>subscription</code>, and <code>syncServiceConfig</code>.
     * 
     * @param acc The account
     * @param subscription The sync subscription.
     * @param syncServiceConfig The sync service configuration providing the filters.
     * @return The remote temporary file store.
     */
    public RemoteFileStore createRemoteFileStore(final Account acc,
            Subscription subscription, SyncServiceConfiguration syncServiceConfig)
    {
        // Cloud accounts are rejected before any API object is built, so this throws
        // UnsupportedOperationException rather than returning null.
        if (acc instanceof CloudAccount)
        {
            logger.error("There has been a serious error in the client. This client does not support Cloud Accounts but has attempted to use one.");
            throw new UnsupportedOperationException("This client does not support Cloud Accounts");
        }
        
        AlfrescoAPI api = apiFactory.create(acc);
        RemoteFileStore tempRemoteFileStore = null;
        
        String subscriptionId = subscription.getSubscriptionId();
        
        SyncFilters syncFilters = syncServiceConfig.getFilters();
        
        // We initialize the filters in the default impl
        QNameFilter nodeTypesFilter = new QNameFilter(syncFilters.getFilteredNodeTypes());
        QNameFilter nodeAspectsFilter = new QNameFilter(syncFilters.getFilteredNodeAspects());

        // Create a different family of remote file stores for each type of subscription
        Subscription.SubscriptionLocation location = subscription.getSubscriptionLocation();
        // A null location makes this switch throw NullPointerException. Any location not listed
        // below falls through to default and the method returns null.
        switch (location)
        {
            case SITE:
            {
                String sitesPath = "";

                try
                {
                    // The sites folder name comes from the server, e.g. a name of "Sites" gives
                    // "webdav/Sites". If the lookup fails, the path falls back to "webdav/Sites".
                    sitesPath = PRIVATE_ALFRESCO_WEBDAV_PREFIX + "/" + api.getSitesFolderName();
                }
                catch (APIRequestException e)
                {
                    // Fall back to original Sites location
                    sitesPath = PRIVATE_ALFRESCO_WEBDAV_PREFIX + "/Sites";
                }

                // Site stores are rooted at the sites path. The folder path is "<subscription
                // name>/documentLibrary", plus the sub folder when one is set.
                tempRemoteFileStore = new RemoteFileStore(acc.getServer(), sitesPath,
                        getCloudFolderPath(subscription.getName() + SITE_DOCUMENTLIBRARY, subscription.getSubFolder()), 
                        subscriptionId, acc.getUser(), acc.getPassword(),
                        subscription, acc, nodeTypesFilter, nodeAspectsFilter);
                break;
            }

            case FOLDER:
                // FOLDER and OUTSIDE_SITES build the same store: rooted at the bare WebDAV prefix,
                // with the subscription name as the path.
                tempRemoteFileStore = new RemoteFileStore(acc.getServer(), PRIVATE_ALFRESCO_WEBDAV_PREFIX,
                        subscription.getName(), subscriptionId,
                        acc.getUser(), acc.getPassword(),
                        subscription, acc, nodeTypesFilter, nodeAspectsFilter);
                break;

            case OUTSIDE_SITES:
                tempRemoteFileStore = new RemoteFileStore(acc.getServer(), PRIVATE_ALFRESCO_WEBDAV_PREFIX,
                        subscription.getName(), subscriptionId,
                        acc.getUser(), acc.getPassword(),
                        subscription, acc, nodeTypesFilter, nodeAspectsFilter);
                break;

            default:
                break;
        }
        
        return tempRemoteFileStore;
        
    }

    /**
     * Cloud folder path is always relative to the "documentLibrary" node
     * 
     * Formats: SiteName/documentLibrary/subFolder or SiteName/documentLibrary
     * 
     * @param site
     *            site document library path
     * @param cloudFolder
     *            relative sub folder
     * @return sub folder path relative to the site path
     */
    private String getCloudFolderPath(String site, String cloudFolder)
    {
        String path = site;

        // A null, empty or "/" sub folder means the library root. For example,
        // "mysite/documentLibrary" with "docs" or "/docs" gives "mysite/documentLibrary/docs", and
        // with "/" stays "mysite/documentLibrary".
        if (cloudFolder != null && !cloudFolder.isEmpty() && !cloudFolder.equals("/"))
        {
            if (!cloudFolder.startsWith("/"))
            {
                // Path is relative to site, append "/"
                path += "/";
            }

            path += cloudFolder;
        }

        return path;
    }
}
